/*
 * IOException subtype thrown when the input stream of a model or label file cannot be obtained.
 */
package com.obririx.cardrecognizer.common

import java.io.IOException

class ModelInputStreamException(message: String) : IOException(message)
