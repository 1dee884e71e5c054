// Stand-in for TensorFlow Lite (see README): runs the .tflite model on Debian's Arm NN (CpuRef backend)
// through the JNI library built from stubs/native/tflite_armnn.cpp. Float32 tensors only; inputs are
// ByteBuffers, outputs float arrays of the output's shape, filled in place.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Map;

public final class Interpreter implements AutoCloseable {
    static {
        System.loadLibrary("tflite_armnn");
    }

    /** Delegates and thread counts make no difference to Arm NN's CpuRef backend. */
    public static class Options {
        public Options addDelegate(Delegate delegate) {
            return this;
        }

        public Options setNumThreads(int numThreads) {
            return this;
        }
    }

    private long handle;

    public Interpreter(ByteBuffer model, Options options) {
        ByteBuffer bytes = model.duplicate();
        bytes.rewind();
        byte[] content = new byte[bytes.remaining()];
        bytes.get(content);
        handle = create(content);
    }

    public void run(Object input, Object output) {
        runForMultipleInputsOutputs(new Object[] {input}, Map.of(0, output));
    }

    public synchronized void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        if (handle == 0) {
            throw new IllegalStateException("The interpreter is closed");
        }
        float[][] in = new float[inputs.length][];
        for (int i = 0; i < inputs.length; i++) {
            ByteBuffer input = (ByteBuffer) inputs[i];
            FloatBuffer floats = input.duplicate().order(input.order()).rewind().asFloatBuffer();
            in[i] = new float[floats.remaining()];
            floats.get(in[i]);
        }
        float[][] out = invoke(handle, in);
        for (Map.Entry<Integer, Object> output : outputs.entrySet()) {
            int index = output.getKey();
            if (index < 0 || index >= out.length || fill(output.getValue(), out[index], 0) != out[index].length) {
                throw new IllegalArgumentException("Output " + index + " does not match the model's outputs");
            }
        }
    }

    /** Copies values into a float array of any rank from position at; returns the position after it. */
    private static int fill(Object array, float[] values, int at) {
        if (array instanceof float[]) {
            float[] row = (float[]) array;
            if (at + row.length > values.length) {
                throw new IllegalArgumentException("Output array is larger than the model's output");
            }
            System.arraycopy(values, at, row, 0, row.length);
            return at + row.length;
        }
        for (Object part : (Object[]) array) {
            at = fill(part, values, at);
        }
        return at;
    }

    @Override
    public synchronized void close() {
        if (handle != 0) {
            release(handle);
            handle = 0;
        }
    }

    static native String version();

    private static native long create(byte[] model);

    private static native float[][] invoke(long handle, float[][] inputs);

    private static native void release(long handle);
}
