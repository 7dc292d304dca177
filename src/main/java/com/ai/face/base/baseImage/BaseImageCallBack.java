/*
 * Abstract callback that receives progress tip codes during enrollment and, at the end, the
 * cropped face bitmap with its best liveness score.
 */
package com.ai.face.base.baseImage;

import android.graphics.Bitmap;

/**
 * 底库初始图像的处理结果回调
 *
 * onProcessTips 处理进度提示
 * onCompleted 处理结果
 *
 */

public abstract class BaseImageCallBack {

    public abstract void onCompleted(final Bitmap mFaceBmp, float mMaxLiveScore);

    public abstract void onProcessTips(int code);
}
