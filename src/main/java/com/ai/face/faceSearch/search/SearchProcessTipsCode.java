/*
 * Groups the integer codes for search progress and problems. It holds only static constants and,
 * being abstract, cannot be instantiated directly.
 */
package com.ai.face.faceSearch.search;

public abstract class SearchProcessTipsCode {

    public final static int EMGINE_INITING = 0; // 引擎初始化中...
    public final static int SEARCH_PREPARED = 1; //引擎初始化完毕，可以开始进行人脸识别
    public final static int SEARCHING = 2;      // 正在 1:N 搜索人脸，并显示底库中的人脸编号

    public final static int NO_LIVE_FACE = 3; //画面中没有活体人脸，开启活体检测才会出现此状态
    public final static int MASK_DETECTION = 4; //开启面具检测

    public final static int THRESHOLD_ERROR = 5;  //人脸相似度阈值设置异常

    public final static int FACE_TOO_SMALL = 6; //人脸的像素尺寸太小
    public final static int TOO_MUCH_FACE = 7;  //同时只支持一张人脸

    public final static int IR_LIVE_ERROR = 8; //画面中没有活体人脸，开启活体检测才会出现此状态
    public final static int FACE_TOO_LARGE = 9; //人脸的像素尺寸太大
    public final static int FACE_SIZE_FIT = 10; //人脸的像素尺寸适中

    /**
     * Codes below zero report failures, while codes from zero up report states and face-size
     * checks, and the two sets never overlap.
     */
    public final static int FACE_DIR_EMPTY = -1; //人脸的底库目录为空
    public final static int NO_MATCHED = -2; //没有搜索匹配到底库人脸
    public final static int UN_SUPPORT_CAMERA = -3; //未支持的摄像头类型

}
