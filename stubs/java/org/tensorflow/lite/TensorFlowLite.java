// Stand-in for TensorFlow Lite (see README).
package org.tensorflow.lite;

public final class TensorFlowLite {
    private TensorFlowLite() {
    }

    public static String runtimeVersion() {
        throw new UnsupportedOperationException("TODO");
    }
}
