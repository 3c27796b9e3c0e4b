package com.talrerio.health.patient.constant;

/**
 * 变量键值
 */
public abstract class VariableKeys {

    /**
     * 手机号码
     */
    public static final String RECENT_MOBILE_KEY = "recentMobile";

    /**
     * TOKEN
     */
    public static final String TOKEN_KEY = "token";

    /**
     * 用户ID
     */
    public static final String USER_ID_KEY = "userId";

    /**
     * 公用缓存标签
     */
    public static final String COMMON_CACHE_TAG = "commonCacheTag";

    /**
     * 当前目标检查项目
     */
    public static final String CURRENT_TARGET_EXAM = "currentTargetExam";

    /**
     * 图片缓存标签
     */
    public static final String IMAGE_CACHE_TAG = "imageCacheTag";

    /**
     * 引导版本KEY
     */
    public static final String INTRODUCTION_SHOWED_VERSION_KEY = "introduction_showed";

}
