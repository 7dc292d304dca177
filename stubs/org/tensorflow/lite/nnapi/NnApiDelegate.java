// Stand-in for TensorFlow Lite's NNAPI delegate (the served aar's native part is Android-only and
// can't load on the JVM). The stand-in Interpreter computes on the CPU, so it accelerates nothing.
package org.tensorflow.lite.nnapi;

import org.tensorflow.lite.Delegate;

/**
 * This stub creates and frees no native delegate, unlike TensorFlow Lite's.
 */
public class NnApiDelegate implements Delegate, AutoCloseable {

    public NnApiDelegate() {
    }

    @Override
    public void close() {
    }
}
