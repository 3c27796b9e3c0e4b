package com.talrerio.health.patient.base.image;

import android.graphics.Bitmap;

/**
 * 图片处理器
 */
public interface ImageHandler {

    /**
     *
     * 处理图片
     */
    Bitmap handle(Bitmap bm);

}
