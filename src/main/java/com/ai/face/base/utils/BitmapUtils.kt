/*
 * Static bitmap helpers for the face pipeline: building an ARGB_8888 bitmap from raw RGBA bytes,
 * decoding an asset image, padding a bitmap into a white-bordered square and writing a bitmap as
 * JPEG. They live in the companion object of an abstract class, so they are called as
 * BitmapUtils.name without an instance.
 */
package com.ai.face.base.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

abstract class BitmapUtils {
    companion object{
        //将RGBA字节数组转换为bitmap
        fun createBitmapFromBytes(
            width: Int,
            height: Int,
            bytes: ByteArray
        ): Bitmap {
            //首先创建一个bitmap
            val bitmap = Bitmap.createBitmap(
                width, height,
                Bitmap.Config.ARGB_8888
            )
            // Holds one int per four bytes. setPixels reads width*height entries, so bytes must
            // hold at least width*height*4; for example, 640x480 needs 1,228,800 bytes.
            val pixels = IntArray(bytes.size / 4)

            bytes.convertBytesToPixels(pixels)
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
            return bitmap
        }

        /**
         * Returns null when the asset cannot be opened (the IOException is caught) or when
         * decodeStream cannot decode it.
         */
        fun getBitmapFromAssert(thisContext: Context, name: String): Bitmap? {
            var stream: InputStream? = null
            var bitmap: Bitmap? = null
            try {
                stream = thisContext.getAssets().open(name)
                bitmap = BitmapFactory.decodeStream(stream)
                stream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return bitmap
        }

        //将bitmap填充为正方形，四周各留10像素
        fun padToSquare(croppedBitmap: Bitmap): Bitmap {
            //扩展10像素框
            val padding = 10
            // Takes the longer side. For 150x100 this gives 150, so newSize is 170, and the
            // offsets of 10 and 35 center the image.
            val maxSize = if (croppedBitmap.getWidth() > croppedBitmap.getHeight()) croppedBitmap.getWidth() else croppedBitmap.getHeight()
            val newSize = maxSize + 2 * padding
            val paddedBitmap = Bitmap.createBitmap(newSize, newSize, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(paddedBitmap)
            //  透明处填充白色底
            val paint = Paint()
            paint.setAntiAlias(true)
            val xOffset = (newSize - croppedBitmap.getWidth()) / 2
            val yOffset = (newSize - croppedBitmap.getHeight()) / 2

            // Starts from a fully transparent canvas, so everything outside the drawn image is
            // transparent until the white fill.
            canvas.drawARGB(0, 0, 0, 0)
            paint.setColor(Color.WHITE)

            canvas.drawBitmap(croppedBitmap, xOffset.toFloat(), yOffset.toFloat(), paint)
            // DST_ATOP with an opaque white rectangle keeps the existing pixels and paints
            // transparent ones white. The border and any transparent source pixels therefore end
            // up opaque white.
            paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.DST_ATOP))
            canvas.drawRect(0f, 0f, newSize.toFloat(), newSize.toFloat(), paint)

            // 返回填充后的bitmap
            return paddedBitmap
        }

        //保存图像为JPEG文件
        fun saveBitmap(mBitmap: Bitmap, filePathName: String) {
            // Every error is only logged, so the caller cannot tell whether the file was written.
            try {
                val saveFile = File(filePathName)
                if(!saveFile.exists()){
                    saveFile.delete();
                }
                // use closes the stream even if compress throws. The output is quality 100 JPEG,
                // which drops the alpha channel.
                FileOutputStream(saveFile).use { fos ->
                    mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                    fos.flush()
                }
            } catch (e: Exception) {
                Log.e("Save Base Image", "保存图片错误，Save Error： $e")
            }
        }


        /**
         * Reads bytes i*4 through i*4+3 as R, G, B, A and packs them into an Android ARGB int. For
         * example, bytes 0x10, 0x20, 0x30, 0xFF become 0xFF102030.
         */
        fun ByteArray.convertBytesToPixels(dest: IntArray) {
            val chunkSize = 1024 // 适当的块大小，可以根据实际情况调整
            // Gives the start index of each chunk. For 1,000,000 pixels that is 977 chunks, and
            // the last covers 576 pixels.
            val startIndices = dest.indices.step(chunkSize).toList()
            // Blocks the caller until all chunks finish. Each chunk writes its own range of dest,
            // so no locking is needed.
            runBlocking(Dispatchers.Default) {
                startIndices.map { startIndex ->
                    async {
                        for (i in startIndex until minOf(startIndex + chunkSize, dest.size)) {
                            val byteIndex = i * 4
                            // The and 0xFF mask is applied before each shift, which stops negative
                            // bytes from sign-extending into the higher channels.
                            dest[i] = (this@convertBytesToPixels[byteIndex + 3].toInt() and 0xFF shl 24) or
                                    (this@convertBytesToPixels[byteIndex].toInt() and 0xFF shl 16) or
                                    (this@convertBytesToPixels[byteIndex + 1].toInt() and 0xFF shl 8) or
                                    (this@convertBytesToPixels[byteIndex + 2].toInt() and 0xFF)
                        }
                    }
                }.forEach { it.await() }
            }
        }

    }

}
