/*
 * Mutable holder for an integer code and a list of string-keyed result maps.
 */
package com.obririx.cardrecognizer.common

class PredictionResultMessage {
    var ecode: Int = 0
    var results = ArrayList<HashMap<String, Any>>()
}
