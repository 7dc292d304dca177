package com.ai.face.base.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;

/**
 * Conversions between CameraX YUV_420_888 frames, ARGB Bitmaps and NV21 bytes. Colour maths is
 * BT.601 full range (JFIF), the range Android cameras deliver YUV in.
 */
public final class DataConvertUtils {

    private DataConvertUtils() {
    }

    /**
     * YUV_420_888 帧转 ARGB_8888 Bitmap，顺时针旋转 rotationDegrees，flip 时水平镜像
     */
    public static Bitmap imageProxy2Bitmap(ImageProxy image, int rotationDegrees, boolean flip) {
        // Normalised to 0..359: -90 becomes 270 and 450 becomes 90. A value that is not a multiple
        // of 90 takes the default case and is not rotated.
        int degrees = ((rotationDegrees % 360) + 360) % 360;
        boolean swap = degrees == 90 || degrees == 270;
        int w = swap ? image.getHeight() : image.getWidth();
        int h = swap ? image.getWidth() : image.getHeight();
        // Example: a 640x480 frame at 90 degrees gives a 480x640 bitmap.
        return Bitmap.createBitmap(yuvToArgb(image, degrees, flip), w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Converts with the proxy's own rotation and draws into out; out is expected to have the
     * rotated size (width and height swapped for 90/270), otherwise the frame is scaled to fit.
     */
    public static void copyProxyToBitmap(ImageProxy image, Bitmap out) {
        Bitmap frame = imageProxy2Bitmap(image, image.getImageInfo().getRotationDegrees(), false);
        // When the sizes match, the pixels are copied as they are, with no scaling.
        if (frame.getWidth() == out.getWidth() && frame.getHeight() == out.getHeight()) {
            int[] pixels = new int[frame.getWidth() * frame.getHeight()];
            frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
            out.setPixels(pixels, 0, out.getWidth(), 0, 0, out.getWidth(), out.getHeight());
        } else {
            // Stretched to fill out; the aspect ratio is not kept.
            new Canvas(out).drawBitmap(frame, null, new Rect(0, 0, out.getWidth(), out.getHeight()), null);
        }
    }

    /**
     * Bitmap 转 NV21：先 Y 平面，再半分辨率交错的 V、U。尺寸不同时先缩放到 width x height。
     */
    public static byte[] bitmapToNv21(Bitmap bitmap, int width, int height) {
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            // Only the local reference changes; the caller's bitmap stays as it was.
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        // Rounded up so that an odd last column or row still gets a chroma pair. Example: 5x3
        // gives chromaWidth 3 and 15 + 2*3*2 = 27 bytes.
        int chromaWidth = (width + 1) / 2;
        byte[] nv21 = new byte[width * height + 2 * chromaWidth * ((height + 1) / 2)];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                nv21[y * width + x] = (byte) clamp(Math.round(0.299f * r + 0.587f * g + 0.114f * b));
                // One V,U pair per 2x2 block, taken from its top-left pixel.
                if ((x & 1) == 0 && (y & 1) == 0) {
                    // Example: 4x4, pixel (2,2): 16 + 1*2*2 + 2 = 22, so V goes to byte 22 and U
                    // to byte 23.
                    int i = width * height + (y / 2) * chromaWidth * 2 + x;
                    nv21[i] = (byte) clamp(Math.round(0.5f * r - 0.418688f * g - 0.081312f * b + 128));
                    nv21[i + 1] = (byte) clamp(Math.round(-0.168736f * r - 0.331264f * g + 0.5f * b + 128));
                }
            }
        }
        return nv21;
    }

    /**
     * The one YUV -> RGB conversion: reads the three planes with their own row and pixel strides
     * and writes each pixel at its rotated (clockwise) and optionally mirrored place.
     */
    private static int[] yuvToArgb(ImageProxy image, int degrees, boolean flip) {
        int w = image.getWidth(), h = image.getHeight();
        boolean swap = degrees == 90 || degrees == 270;
        int outW = swap ? h : w, outH = swap ? w : h;
        ImageProxy.PlaneProxy[] planes = image.getPlanes();
        ByteBuffer yBuf = planes[0].getBuffer(), uBuf = planes[1].getBuffer(), vBuf = planes[2].getBuffer();
        int yRow = planes[0].getRowStride(), yPixel = planes[0].getPixelStride();
        int uRow = planes[1].getRowStride(), uPixel = planes[1].getPixelStride();
        int vRow = planes[2].getRowStride(), vPixel = planes[2].getPixelStride();
        // w*h equals outW*outH for every rotation.
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Strides come from each plane, so both packed and interleaved chroma (pixel
                // stride 2) are read correctly.
                float lum = yBuf.get(y * yRow + x * yPixel) & 0xff;
                // One chroma sample covers a 2x2 block, hence y/2 and x/2.
                int u = (uBuf.get((y / 2) * uRow + (x / 2) * uPixel) & 0xff) - 128;
                int v = (vBuf.get((y / 2) * vRow + (x / 2) * vPixel) & 0xff) - 128;
                // The full-range inverse of the weights used in bitmapToNv21.
                int r = clamp(Math.round(lum + 1.402f * v));
                int g = clamp(Math.round(lum - 0.344136f * u - 0.714136f * v));
                int b = clamp(Math.round(lum + 1.772f * u));
                int dx, dy;
                switch (degrees) {
                    // Example: w=4, h=2 at 90 degrees: source (0,0) lands at (1,0), the top-right
                    // of the 2-wide output.
                    case 90: dx = h - 1 - y; dy = x; break;
                    case 180: dx = w - 1 - x; dy = h - 1 - y; break;
                    case 270: dx = y; dy = w - 1 - x; break;
                    default: dx = x; dy = y; break;
                }
                if (flip) {
                    // Mirroring is applied after rotation, in output coordinates.
                    dx = outW - 1 - dx;
                }
                out[dy * outW + dx] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return out;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 255);
    }
}
