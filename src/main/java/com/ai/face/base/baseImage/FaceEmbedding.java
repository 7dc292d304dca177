/*
 * Saves a float vector in the app's private files directory as a length-prefixed binary record and
 * reads it back: an int count, followed by that many floats written with DataOutputStream. Saving
 * and loading must use the same fileName; load returns an empty array when the file is missing,
 * its count is 0, or reading fails.
 */
package com.ai.face.base.baseImage;

import app.diagnostics.EventLogger;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FaceEmbedding {

    /**
     * Each call overwrites any earlier file with the same name.
     */
    public static void saveEmbedding(Context context, String fileName, float[] embedding) {
        File file = new File(context.getFilesDir(), fileName);

        try (FileOutputStream fos = new FileOutputStream(file);
             DataOutputStream dos = new DataOutputStream(fos)) {
            if (embedding == null) {
                // A null vector is stored as count 0, which loadEmbedding reads back as an empty
                // array.
                dos.writeInt(0);
                return ;
            }

            dos.writeInt(embedding.length);

            for (float value : embedding) {
                dos.writeFloat(value);
            }

        } catch (IOException e) {
            EventLogger.logEvent("FaceEmbedding","saveEmbedding error: " + e.getMessage());
        }
    }

    public static float[] loadEmbedding(Context context,String fileName) {
        File file = new File(context.getFilesDir(), fileName);

        if (!file.exists()) return new float[0];

        try (FileInputStream fis = new FileInputStream(file);
             DataInputStream dis = new DataInputStream(fis)) {
            // If the file holds fewer floats than its count, readFloat throws EOFException, an
            // IOException, so an empty array is returned.
            int length = dis.readInt();
            if (length == 0) return new float[0];
            float[] embedding = new float[length];

            for (int i = 0; i < length; i++) {
                embedding[i] = dis.readFloat();
            }

            return embedding;

        } catch (IOException e) {
            EventLogger.logEvent("FaceEmbedding","loadEmbedding error: " + e.getMessage());
        }
        return new float[0];
    }
}
