/*
 * Helpers for a model pipeline: they memory-map a model asset, crop and scale bitmaps, and turn
 * pixels into a height×width×3 float array scaled to about -1..1. bitmapToCroppedTensor crops and
 * resizes a face region, then passes the result to bitmapToFloatArray. The transpose helpers swap
 * the first two axes of one image, or the second and third axes of each image in a batch. Checked
 * exceptions from asset mapping are rethrown unchanged through sneakyThrow.
 */
package app.image;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import crop.FaceRegion;

public abstract class ImageUtils {
    public static MappedByteBuffer mapAssetFile(final AssetManager am, final String assetName) {
        // The mapping stays valid after the descriptor, stream and channel are closed.
        try (final AssetFileDescriptor fileDescriptor = am.openFd(assetName);
             final FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor())) {
            final FileChannel fileChannel = inputStream.getChannel();
            // An asset can sit at an offset inside the package file, so the mapping uses the
            // descriptor's start offset and declared length rather than the whole file.
            final long startOffset = fileDescriptor.getStartOffset();
            final long declaredLength = fileDescriptor.getDeclaredLength();

            return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw lets the method end without a return value
            // while the original exception, such as an IOException from openFd, propagates
            // unwrapped.
            throw sneakyThrow(thrown);
        }
    }



    public static float[][][] bitmapToFloatArray(Bitmap bitmap) {
        //RGB数组
        float[][][] floatValues = new float[bitmap.getHeight()][bitmap.getWidth()][3];

        int pixelsLength = bitmap.getWidth() * bitmap.getHeight();
        int[] pixels = new int[pixelsLength];
        // Pixels arrive as row-major ARGB ints with a stride equal to the width, so index i maps
        // to row i / width and column i % width; alpha is ignored.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0,
                bitmap.getWidth(), bitmap.getHeight());

        final float IMAGE_STD = 128.0f;
        final float IMAGE_MEAN = 127.5f;
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            // R —— 像素最高8bit
            float r = (((pixel >> 16) & 0xFF) - IMAGE_MEAN) / IMAGE_STD;
            // G —— 中间8bit
            float g = (((pixel >> 8) & 0xFF) - IMAGE_MEAN) / IMAGE_STD;
            // B —— 最低8bit
            float b = ((pixel & 0xFF) - IMAGE_MEAN) / IMAGE_STD;
            //将RGB放入数组，多维RGB数组
            floatValues[i / bitmap.getWidth()][i % bitmap.getWidth()][0] = r;
            floatValues[i / bitmap.getWidth()][i % bitmap.getWidth()][1] = g;
            floatValues[i / bitmap.getWidth()][i % bitmap.getWidth()][2] = b;
        }
        return floatValues;
    }



    /**
     * 缩放bitmap
     */
    public static Bitmap scaleBitmap(Bitmap bitmap,float n){

        Matrix matrix = new Matrix();

        float sx = n;
        float sy = n;
        // Both axes use the same factor with filtering on, e.g. a 200×100 bitmap with n = 0.5
        // becomes 100×50.
        matrix.postScale(sx, sy);

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }


    /**
     *  转置三维
     */
    public static float[][][] transposeMatrix3d(float[][][] inputs){
        // Turns shape [H][W][C] into [W][H][C]; the innermost channel arrays are assigned by
        // reference, so the result shares them with the input, and the input must be non-empty and
        // rectangular.
        float[][][] temp = new float[inputs[0].length][inputs.length][inputs[0][0].length];
        for(int i = 0;i<inputs.length;i++){
            for(int j = 0;j<inputs[0].length;j++) {
                temp[j][i] = inputs[i][j];
            }
        }
        return temp;
    }


    /**
     *  批量转置四维
     */
    public static float[][][][] transposeBatch4d(float[][][][] inputs){
        // Turns each batch item from [H][W][C] into [W][H][C], sharing the innermost channel
        // arrays with the input by reference.
        float[][][][] temp = new float[inputs.length][inputs[0][0].length][inputs[0].length][inputs[0][0][0].length];
        for(int i = 0;i<inputs.length;i++){
            for(int j = 0;j<inputs[0].length;j++) {
                for(int k = 0;k<inputs[0][0].length;k++) {
                    temp[i][k][j] = inputs[i][j][k];
                }
            }

        }
        return temp;
    }




    /**
     *  人脸bitmap转tensor
     */
    public static float[][][] bitmapToCroppedTensor(
            Bitmap crop, FaceRegion faceRegion, int input_image_size){

        Matrix matrix = new Matrix();
        // Scales the region to a square of input_image_size, e.g. a 160×200 region with size 112
        // gives factors 0.7 and 0.56.
        matrix.postScale(1.0f * input_image_size / faceRegion.getWidth(),
                1.0f * input_image_size / faceRegion.getHeight());

        Rect rect = faceRegion.toRect();
        // The region must lie inside the source bitmap, or createBitmap throws
        // IllegalArgumentException.
        Bitmap faceBmp = Bitmap.createBitmap(crop, rect.left, rect.top,
                faceRegion.getWidth(), faceRegion.getHeight(), matrix, true);

        return bitmapToFloatArray(faceBmp);
    }


    /**
     * 裁剪Bitmap
     */
    public static Bitmap cropBitmap(Bitmap bitmap, Rect rect){
        // Width and height come from the rect's edges; an empty rect or one outside the bitmap
        // makes createBitmap throw.
        return Bitmap.createBitmap(bitmap,rect.left,rect.top,rect.right - rect.left,rect.bottom - rect.top);
    }

    // 不声明受检异常而原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so any throwable passes through
        // unchanged; the RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

}
