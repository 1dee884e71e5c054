// Stand-in for TensorFlow Lite (see README): names the Arm NN runtime that runs the models.
package org.tensorflow.lite;

public final class TensorFlowLite {
    private TensorFlowLite() {
    }

    public static String runtimeVersion() {
        return Interpreter.version();
    }
}
