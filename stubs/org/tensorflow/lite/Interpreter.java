// Stand-in for the TensorFlow Lite runtime's Interpreter (the served aar's native part is
// Android-only and can't load on the JVM). It runs no model: the one call the project makes,
// a [1][112][112][3] face crop -> [1][192] embedding, is computed directly from the input.
package org.tensorflow.lite;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class Interpreter implements AutoCloseable {
    private boolean closed;

    /** The model bytes are not read; IOException is declared as the callers expect. */
    public Interpreter(ByteBuffer model, Options options) throws IOException {
    }

    /**
     * Average-pools each channel of the crop into 8x8 cells of 14x14 pixels (8*8*3 = 192 values),
     * subtracts their mean and L2-normalises: the same crop gives the same vector, unlike crops
     * give distant ones.
     */
    public void run(Object input, Object output) {
        if (closed) {
            throw new IllegalStateException("Interpreter has been closed");
        }
        if (!(input instanceof float[][][][]) || !(output instanceof float[][])) {
            throw new IllegalArgumentException("expects float[1][112][112][3] -> float[1][192]");
        }
        float[][][][] in = (float[][][][]) input;
        float[][] out = (float[][]) output;
        if (in.length != 1 || in[0].length != 112 || in[0][0].length != 112 || in[0][0][0].length != 3
                || out.length != 1 || out[0].length != 192) {
            throw new IllegalArgumentException("expects float[1][112][112][3] -> float[1][192]");
        }
        float[] v = new float[192];
        for (int y = 0; y < 112; y++) {
            for (int x = 0; x < 112; x++) {
                int cell = ((y / 14) * 8 + x / 14) * 3;
                for (int c = 0; c < 3; c++) {
                    v[cell + c] += in[0][y][x][c] / 196f;
                }
            }
        }
        float mean = 0;
        for (float f : v) mean += f / 192f;
        float norm = 0;
        for (int i = 0; i < 192; i++) {
            v[i] -= mean;
            norm += v[i] * v[i];
        }
        norm = (float) Math.sqrt(norm);
        for (int i = 0; i < 192; i++) {
            out[0][i] = norm > 0 ? v[i] / norm : 0f;
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    public static class Options {
        public Options setNumThreads(int numThreads) {
            return this;
        }

        public Options setUseXNNPACK(boolean useXNNPACK) {
            return this;
        }

        public Options addDelegate(Delegate delegate) {
            return this;
        }
    }
}
