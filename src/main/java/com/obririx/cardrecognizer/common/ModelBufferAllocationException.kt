/*
 * Unchecked exception that carries only a message; as an IllegalArgumentException it needs no
 * throws declaration.
 */
package com.obririx.cardrecognizer.common

class ModelBufferAllocationException(message: String) : IllegalArgumentException(message)
