// Stand-in for TensorFlow Lite (see README): no NNAPI here.
package org.tensorflow.lite.nnapi;

import org.tensorflow.lite.Delegate;

public class NnApiDelegate implements Delegate, AutoCloseable {

    public static final class Options {
        public static final int EXECUTION_PREFERENCE_SUSTAINED_SPEED = 2;
        private int executionPreference;

        public int getExecutionPreference() {
            return executionPreference;
        }

        public Options setExecutionPreference(int preference) {
            executionPreference = preference;
            return this;
        }
    }

    /**
     * Ignores the options, which TensorFlow Lite passes to its NNAPI delegate.
     */
    public NnApiDelegate(Options options) {
    }

    @Override
    public void close() {
    }
}
