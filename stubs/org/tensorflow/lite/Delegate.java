// Stand-in for TensorFlow Lite's Delegate interface (the served aar's native part is Android-only
// and can't load on the JVM): only the type Interpreter.Options.addDelegate takes.
package org.tensorflow.lite;

/**
 * Declares no getNativeHandle, unlike TensorFlow Lite's Delegate.
 */
public interface Delegate {
}
