/*
 * IOException subtype that loadModel throws when the model file yields zero bytes.
 */
package com.obririx.cardrecognizer.common

import java.io.IOException

class ModelFileLoadException(message: String) : IOException(message)
