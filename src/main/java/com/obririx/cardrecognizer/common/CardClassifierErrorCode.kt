/*
 * Result codes for the card classifier, each carrying an integer ecode: 0 means success and each
 * failure kind has its own negative value.
 */
package com.obririx.cardrecognizer.common

enum class CardClassifierErrorCode(val ecode: Int) {
    CARD_CLASSIFIER_SUCCESS(0),
    CARD_CLASSIFIER_FAILURE(-1),
    CARD_CLASSIFIER_MISSING_MODEL_FILE(-2),
    CARD_CLASSIFIER_INVALID_MODEL_FILE(-3),
    CARD_CLASSIFIER_INVALID_PARAM(-4),
    CARD_CLASSIFIER_ILLEGAL_CALL(-5),
    CARD_CLASSIFIER_PREDICTION_REQUEST_BUSY(-6),
    CARD_CLASSIFIER_RESULT_BUFFER_SHORTAGE(-7),
    CARD_CLASSIFIER_RESULT_NONE(-8),
}
