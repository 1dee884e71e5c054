/*
 * Result status codes: 0 for success, -1 for failure, -2 for an empty buffer and -3 for a full
 * buffer.
 */
package com.obririx.cardrecognizer.common

enum class PredictionResultStatus(val ecode: Int) {
    PREDICTION_RESULT_SUCCESS(0),
    PREDICTION_RESULT_FAILURE(-1),
    PREDICTION_RESULT_BUFFER_IS_EMPTY(-2),
    PREDICTION_RESULT_BUFFER_IS_FULL(-3)
}
