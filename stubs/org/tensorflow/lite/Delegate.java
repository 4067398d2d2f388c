// Stand-in for TensorFlow Lite (org.tensorflow:tensorflow-lite; its native library does not load
// on a desktop JVM).
package org.tensorflow.lite;

/** Hardware an interpreter may hand work to. The stand-in runs everything in Java. */
public interface Delegate extends AutoCloseable {
    @Override
    void close();
}
