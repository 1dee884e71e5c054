// Stand-in for TensorFlow Lite (see README): no GPU here.
package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

public class GpuDelegate implements Delegate, AutoCloseable {
    @Override
    public void close() {
    }
}
