/*
 * Holds shared constants: the OS name, the set of examination targets, pixel sizes for header and
 * gallery preview images, and the line chart height in dp.
 */
package com.talrerio.health.patient.constant;

/**
 * 公用常数
 */
public abstract class CommonValues {

    /**
     * OS
     */
    public static final String OS = "Android";

    /**
     * 目标检查枚举
     */
    public static enum ExaminationTarget {
        ECG,
        HR,
        BP,
        BS,
        BO,
        BMI;
    }

    /**
     * 主界面图片虚拟宽度
     */
    public static final int HEADER_IMAGE_WIDTH = 240;

    /**
     * 主界面图片虚拟高度
     */
    public static final int HEADER_IMAGE_HEIGHT = 240;

    /**
     * 图库预览图片宽度
     */
    public static final int GALLARY_IMAGE_DISPLAY_WIDTH = 340;

    /**
     * 图库预览图片高度
     */
    public static final int GALLARY_IMAGE_DISPLAY_HEIGHT = 320;

    /**
     * 图表高度,单位:dp
     */
    public static final float LINE_CHART_HEIGHT_DP = 200f;

}
