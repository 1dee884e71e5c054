/*
 * IOException subtype listed in loadModel's declared exceptions; a catch of IOException also
 * covers it.
 */
package com.obririx.cardrecognizer.common

import java.io.IOException

class ModelURLOpenException(message: String) : IOException(message)
