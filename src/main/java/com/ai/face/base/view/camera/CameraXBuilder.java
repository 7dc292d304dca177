/*
 * Holds immutable camera settings built by the nested Builder. Each setter stores one value and
 * returns the builder for chaining. create() copies the four values into final fields. No value is
 * checked, so out-of-range lens, zoom or rotation values pass through unchanged.
 */
package com.ai.face.base.view.camera;

import android.view.Surface;

import androidx.camera.core.CameraSelector;

import com.ai.face.base.view.CameraXFragment;

/**
 * Camera settings for CameraXFragment.newInstance. Defaults match CameraXFragment's own fields:
 * front lens, linear zoom 0.01, Surface.ROTATION_0, SIZE.DEFAULT.
 */
public class CameraXBuilder {
    public final int cameraLensFacing;
    public final float linearZoom;
    public final int rotation;
    public final CameraXFragment.SIZE size;

    /**
     * Values are copied when the object is built, so later setter calls on the same builder do not
     * affect instances created earlier.
     */
    public CameraXBuilder(Builder builder) {
        this.cameraLensFacing = builder.cameraLensFacing;
        this.linearZoom = builder.linearZoom;
        this.rotation = builder.rotation;
        this.size = builder.size;
    }

    public int getCameraLensFacing() {
        return cameraLensFacing;
    }

    public float getLinearZoom() {
        return linearZoom;
    }

    public int getRotation() {
        return rotation;
    }

    public CameraXFragment.SIZE getSize() {
        return size;
    }

    public static class Builder {
        /**
         * Holds the defaults that apply when a setter is never called.
         */
        private int cameraLensFacing = CameraSelector.LENS_FACING_FRONT;
        private float linearZoom = 0.01f;
        private int rotation = Surface.ROTATION_0;
        private CameraXFragment.SIZE size = CameraXFragment.SIZE.DEFAULT;

        /**
         * @param lensFacing CameraSelector.LENS_FACING_FRONT (0) or LENS_FACING_BACK (1)
         */
        public Builder setCameraLensFacing(int lensFacing) {
            this.cameraLensFacing = lensFacing;
            return this;
        }

        /**
         * @param linearZoom 0 ~ 1
         */
        public Builder setLinearZoom(float linearZoom) {
            this.linearZoom = linearZoom;
            return this;
        }

        /**
         * @param rotation Surface.ROTATION_0 / 90 / 180 / 270 (0..3)
         */
        public Builder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public Builder setSize(CameraXFragment.SIZE size) {
            this.size = size;
            return this;
        }

        /**
         * May be called more than once; each call gives a separate instance with the builder's
         * current values.
         */
        public CameraXBuilder create() {
            return new CameraXBuilder(this);
        }
    }
}
