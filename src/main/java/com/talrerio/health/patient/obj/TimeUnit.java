package com.talrerio.health.patient.obj;

/**
 * Ordinals follow declaration order, from Year as 0 to MilliSecond as 8.
 */
public enum TimeUnit {

    /**
     * 年
     */
    Year,

    /**
     * 月
     */
    Month,

    /**
     * 周
     */
    Week,

    /**
     * 天
     */
    Day,

    DayOfWeek,

    /**
     * 小时
     */
    Hour,

    /**
     * 分钟
     */
    Minute,

    /**
     * 秒
     */
    Second,

    /**
     * 毫秒
     */
    MilliSecond

}
