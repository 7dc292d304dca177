/*
 * Receives progress from the verify process; only onProcessTips must be implemented, while the
 * countdown, liveness, match and failure hooks do nothing unless overridden.
 */
package com.ai.face.faceVerify.verify;

import android.graphics.Bitmap;

public abstract class ProcessCallBack {

    public abstract void onProcessTips(int actionCode);
    public void onTimeCountDown(float progress){}
    @Deprecated
    public void onMotionAliveCheckPass(boolean success,Bitmap lastBitmap){}
    public void onLivenessDetected(float score,Bitmap lastBitmap){}
    public void onVerifyMatched(boolean matched,float matchValue,float threshold,Bitmap lastBitmap){}
    public void onFailed(int code,String msg){
    }

}
