/*
 * Prediction outcome codes: 0 for success, -1 for failure.
 */
package com.obririx.cardrecognizer.common

enum class PredictionResult(val ecode: Int) {
    PREDICTION_SUCCESS(0),
    PREDICTION_FAILURE(-1)
}
