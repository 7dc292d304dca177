// Stand-in for the TensorFlow Lite runtime's Interpreter (the served aar's native part is
// Android-only and can't load on the JVM). It runs no model: the one call the project makes,
// a [1][112][112][3] face crop -> [1][192] embedding, is computed directly from the input.
package org.tensorflow.lite;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class Interpreter implements AutoCloseable {
    /** How much of the face colour stays in the embedding beside the layout of its features. */
    private static final float COLOUR_WEIGHT = 0.25f;
    private boolean closed;

    /** The model bytes are not read; IOException is declared as the callers expect. */
    public Interpreter(ByteBuffer model, Options options) throws IOException {
    }

    /**
     * Average-pools each channel of the crop's central 64x64 pixels, where the aligned face lies,
     * into 8x8 cells of 8x8 pixels (8*8*3 = 192 values); the background at the crop's sides and
     * corners is left out. Each channel's mean over the cells is subtracted, leaving the layout of
     * eyes and mouth, and a quarter of the face colour (each channel's mean against their average)
     * is added back; then the vector is L2-normalised. The same face gives the same vector on any
     * background; faces that differ in colour or layout give distant ones.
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
        for (int y = 24; y < 88; y++) {
            for (int x = 24; x < 88; x++) {
                int cell = (((y - 24) / 8) * 8 + (x - 24) / 8) * 3;
                for (int c = 0; c < 3; c++) {
                    v[cell + c] += in[0][y][x][c] / 64f;
                }
            }
        }
        float[] channelMean = new float[3];
        for (int i = 0; i < 192; i++) channelMean[i % 3] += v[i] / 64f;
        float mean = (channelMean[0] + channelMean[1] + channelMean[2]) / 3f;
        float norm = 0;
        for (int i = 0; i < 192; i++) {
            v[i] -= channelMean[i % 3] - COLOUR_WEIGHT * (channelMean[i % 3] - mean);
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

    /**
     * Every setter ignores its argument here, unlike TensorFlow Lite, where each one configures
     * the interpreter.
     */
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
