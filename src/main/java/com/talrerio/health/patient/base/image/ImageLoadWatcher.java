package com.talrerio.health.patient.base.image;

/**
 * 图片加载监视器
 */
public interface ImageLoadWatcher {

    /**
     * 图片加载完成回调
     */
    void onLoadCompleted();

}
