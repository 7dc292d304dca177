/*
 * Holds one immutable set of face search settings built through the nested Builder. Callers chain
 * setters, then create() copies every builder field into the final fields of a new
 * SearchProcessBuilder. Values that were never set keep the Builder defaults, and the snapshot's
 * fields stay fixed if the Builder is changed afterwards.
 */
package com.ai.face.faceSearch.search;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

public class SearchProcessBuilder {
    public final Context context;
    public final float threshold;
    public final boolean needNirLiveness;
    public final boolean needRGBLiveness;
    public final boolean isImageFlipped;
    public final boolean isMirror;
    /**
     * Boxed, so it has three states: null when setDetectionMask was never called, otherwise true
     * or false.
     */
    public final Boolean detectionMask;  //是否启用口罩检测模型
    public final String licenceKey;
    public final String faceLibFolder;   //用户注册到本地的人脸库的文件夹名称
    public final LifecycleOwner owner;
    public final SearchType searchType;  //人脸搜索是否支持多张人脸 N-Search

    public final CameraType cameraType;

    public final SearchProcessCallBack processCallBack;

    public final boolean callBackAllMatch;

    /**
     * Copies fields with no checks, so a null context, callback, folder or licence key passes
     * through unchanged.
     */
    public SearchProcessBuilder(Builder builder) {
        this.context = builder.context;
        this.processCallBack = builder.processCallBack;
        this.threshold = builder.threshold;
        this.faceLibFolder = builder.faceLibFolder;
        this.licenceKey = builder.licenceKey;
        this.owner = builder.owner;
        this.detectionMask = builder.detectionMask;
        this.searchType = builder.searchType;
        this.cameraType = builder.cameraType;
        this.isImageFlipped = builder.isImageFlipped;
        this.isMirror = builder.isMirror;
        this.needNirLiveness = builder.needNirLiveness;
        this.needRGBLiveness = builder.needRGBLiveness;
        this.callBackAllMatch = builder.callBackAllMatch;
    }

    /**
     * There are no getters for needRGBLiveness or detectionMask, so those are read through the
     * public final fields.
     */
    public boolean getNeedNirLiveness() {
        return needNirLiveness;
    }

    public SearchType getSearchType() {
        return searchType;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public boolean isImageFlipped() {
        return isImageFlipped;
    }

    public boolean isMirror() {
        return isMirror;
    }

    public boolean isCallBackAllMatch() {
        return callBackAllMatch;
    }

    public LifecycleOwner getLifecycleOwner() {
        return owner;
    }

    public String getLicenceKey() {
        return licenceKey;
    }

    public Context getContext() {
        return context;
    }

    public float getThreshold() {
        return threshold;
    }

    public String getFaceLibFolder() {
        return faceLibFolder;
    }

    public SearchProcessCallBack getProcessCallBack() {
        return processCallBack;
    }

    public enum SearchType {N_SEARCH_1, N_SEARCH_M,}

    /**
     * ModelLoader.checkAuthorization also checks a CameraType, and for one listed package any
     * value other than SYS_CAMERA leads to showExpiryTips.
     */
    public enum CameraType {SYS_CAMERA, UVC_CAMERA,}


    /**
     * Only context is needed at construction. Every other field keeps its default until its setter
     * runs, and each setter returns this for chaining.
     */
    public static class Builder {
        private final Context context;

        private SearchProcessCallBack processCallBack;
        /**
         * Neither the setter nor create() checks the range, so any float, including negatives or
         * NaN, is stored as given.
         */
        private float threshold = 0.85f;  //人脸识别阈值
        private String faceLibFolder;    //底库人脸文件夹，注册人脸文件夹名称
        /**
         * Both liveness flags are plain booleans, so they default to false when not set.
         */
        private boolean needNirLiveness; //是否需要红外活体检测
        private boolean needRGBLiveness; //是否需要RGB活体检测
        private String licenceKey;
        private LifecycleOwner owner; //生命周期，可传入Activity，也可以传入Fragment
        private Boolean detectionMask = null;  //是否检测口罩
        private CameraType cameraType = CameraType.SYS_CAMERA; //人脸搜索输入视频源类型
        private SearchType searchType = SearchType.N_SEARCH_1; //是 N to 1 还是1 to N

        private boolean callBackAllMatch;  //返回所有人脸的识别结果 还是只返回最像的一张

        @Deprecated
        private boolean isImageFlipped = false;

        private boolean isMirror = false;  //显示的预览是否需要镜像


        public Builder(Context context) {
            this.context = context;
        }

        public Builder setNeedRGBLiveness(boolean need) {
            this.needRGBLiveness = need;
            return this;
        }

        public Builder setNeedNirLiveness(boolean need) {
            this.needNirLiveness = need;
            return this;
        }

        public Builder setMirror(boolean isMirror) {
            this.isMirror = isMirror;
            return this;
        }


        public Builder setSearchType(SearchType searchType) {
            this.searchType = searchType;
            return this;
        }

        public Builder setCameraType(CameraType cameraType) {
            this.cameraType = cameraType;
            return this;
        }

        public Builder setCallBackAllMatch(boolean callBackAllMatch) {
            this.callBackAllMatch = callBackAllMatch;
            return this;
        }

        /**
         * 是否需要对图片进行镜像翻转
         */
        @Deprecated
        public Builder setImageFlipped(Boolean isImageFlipped) {
            // The Boolean is auto-unboxed, so passing null throws NullPointerException.
            this.isImageFlipped = isImageFlipped;
            return this;
        }

        public Builder setLicenceKey(String licenceKey) {
            this.licenceKey = licenceKey;
            return this;
        }

        /**
         * The primitive is boxed, so after this call detectionMask can no longer be null.
         */
        public Builder setDetectionMask(boolean detectionMask) {
            this.detectionMask = detectionMask;
            return this;
        }

        public Builder setLifecycleOwner(LifecycleOwner owner) {
            this.owner = owner;
            return this;
        }

        public Builder setProcessCallBack(SearchProcessCallBack processCallBack) {
            this.processCallBack = processCallBack;
            return this;
        }

        public Builder setFaceLibFolder(String faceLibFolder) {
            this.faceLibFolder = faceLibFolder;
            return this;
        }

        public Builder setThreshold(float threshold) {
            this.threshold = threshold;
            return this;
        }

        /**
         * May be called more than once, and each call makes a separate snapshot of the builder's
         * current state.
         */
        public SearchProcessBuilder create() {
            return new SearchProcessBuilder(this);
        }
    }

}
