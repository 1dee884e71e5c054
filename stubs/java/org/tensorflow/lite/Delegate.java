// Stand-in for TensorFlow Lite (see README): a hardware delegate handed to Interpreter.Options.
package org.tensorflow.lite;

public interface Delegate {
}
