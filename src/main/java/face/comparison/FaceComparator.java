package face.comparison;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.MappedByteBuffer;

import app.image.ImageUtils;
import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.nnapi.NnApiDelegate;

public final class FaceComparator {
    public Interpreter interpreter;
    public Interpreter.Options options = new Interpreter.Options();
    public NnApiDelegate nnApiDelegate;

    public FaceComparator(AssetManager assetManager) {
        // Options are set before the interpreter is built, since the interpreter takes them only
        // at construction.
        options.setNumThreads(4);// 可自行调整
        options.setUseXNNPACK(true);// 使用xnnpack加速

        // The NNAPI delegate is added only on Android 9 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            nnApiDelegate = new NnApiDelegate();
            options.addDelegate(nnApiDelegate); // 仅在 Android 9+ 上设置
        }
        String mobileFaceNetModel = "v3.tflite";
        try {
            MappedByteBuffer tfLiteModel = ImageUtils.mapAssetFile(assetManager, mobileFaceNetModel);
            interpreter = new Interpreter(tfLiteModel, options);
        } catch (IOException e) {
            Log.e("open", "loadModelFile Failed:" + e.toString());
            e.printStackTrace();
            close();
            // Without its model the comparator can't work: the caller learns it here, not at the
            // first compare.
            throw new IllegalStateException("loadModelFile Failed: " + mobileFaceNetModel, e);
        }
    }

    // 释放 Interpreter 及其 NNAPI delegate
    public void close() {
        // Setting both to null makes repeated close calls do nothing.
        if (interpreter != null) {
            interpreter.close(); // 释放资源
            interpreter = null;
        }
        if (nnApiDelegate != null) {
            nnApiDelegate.close();
            nnApiDelegate = null;
        }
    }


    /*** 计算两张照片人脸相似度 float[0-1]*/
    public float compare(Bitmap bitmapA, Bitmap bitmapB) {

        // 调整尺寸
        if (bitmapA.getWidth() != 112 || bitmapA.getHeight() != 112) {
            // createScaledBitmap returns a new bitmap, so the caller's bitmaps are left unchanged.
            bitmapA = Bitmap.createScaledBitmap(bitmapA, 112, 112, true);
        }
        if (bitmapB.getWidth() != 112 || bitmapB.getHeight() != 112) {
            bitmapB = Bitmap.createScaledBitmap(bitmapB, 112, 112, true);
        }

        // Each row is replaced by the array that extractFeature returns, so the allocated rows are
        // never filled.
        float[][] embeddings = new float[2][192]; // 两个 embedding

        // 提取特征向量
        embeddings[0] = extractFeature(bitmapA);
        embeddings[1] = extractFeature(bitmapB);

        // 计算相似度，基于欧式距离的平方
        return similarity(embeddings[0], embeddings[1]);
    }


    /***
     * 使用欧式距离的平方计算两个人脸特征向量的相似度。
     *
     * @param emb1 第一个人脸的特征向量
     * @param emb2 第二个人脸的特征向量
     */
    public float similarity(float[] emb1, float[] emb2) {

        float squaredDistance = 0.0f;

        // 192 is divisible by 4, so the unrolled loop covers every element and needs no remainder
        // loop.
        int unrolledLimit = 192 - (192 % 4);// 每次处理四个元素,如果 L2 < 0.01，说明两个向量非常接近 ，说明这两人脸是同一个人

        for (int i = 0; i < unrolledLimit; i += 4) {
            float d0 = emb1[i] - emb2[i];// emb1， emb2是人脸特征的嵌入向量
            float d1 = emb1[i + 1] - emb2[i + 1];
            float d2 = emb1[i + 2] - emb2[i + 2];
            float d3 = emb1[i + 3] - emb2[i + 3];
            squaredDistance += d0 * d0 + d1 * d1 + d2 * d2 + d3 * d3;
        }

        float similarity;
        final float THRESHOLD = 4.0f;  // 判定不是同一张人脸
        // Squared distances of 4 or more map to 0, and those of 0.01 or less map to 1.
        if (squaredDistance >= THRESHOLD) {
            similarity = 0.0f;
        } else if (squaredDistance <= 0.01f) {
            similarity = 1.0f;
        } else {
            // Between those bounds the score falls linearly, for example a distance of 1.5 gives
            // (400 - 150) * 0.0025 = 0.625.
            similarity = Math.min(400, 400 - (int) (squaredDistance * 100)) * 0.0025f;
        }
        // The result is rounded to three decimal places.
        return (float) Math.round(similarity * 1000) / 1000f;
    }


    /*** 输入 Bitmap 并将其转换为 float[192]*/
    public float[] extractFeature(Bitmap bitmap) {

        // The model input is 112x112, so extractFeature can also be called directly with any size.
        if (bitmap.getWidth() != 112 || bitmap.getHeight() != 112) {
            bitmap = Bitmap.createScaledBitmap(bitmap, 112, 112, true);
        }

        // 转换为模型的输入格式
        float[][][][] input = toTensor(bitmap);// 将 Bitmap 转换为输入张量 112 112 3 // 转为模型输入格式 [1, H, W, 3]
        float[][] output = new float[1][192];// 输出设为 [1][192], 特征向量大小为 192  输出 embedding 为 FloatArray(192）

        // 运行模型
        interpreter.run(input, output);

        // Returns the single row of the batch of one, a 192-float embedding.
        return output[0];
    }

    public final float[][][][] toTensor(Bitmap bitmap) {
        // 创建一个 4D 的输入张量 [1, 112, 112, 3]  1 表示 batch size（一次推理一张图），112x112 是图像大小，3 是 RGB 通道数。
        float[][][][] input = new float[1][112][112][3];

        float[][][] imgData = ImageUtils.bitmapToFloatArray(bitmap); // [112][112][3]

        // The whole batch slot is replaced by the array from bitmapToFloatArray, which must be
        // [112][112][3].
        input[0] = imgData; // 把 imgData 赋值给 input 的第一个元素
        return input;
    }

}
