/*
 * Card detector result codes that match the classifier's, except that RESULT_BUFFER_SHORTAGE is -6
 * and PREDICTION_REQUEST_BUSY is -7, the reverse of the classifier's numbering.
 */
package com.obririx.cardrecognizer.common

enum class CardDetectorErrorCode(val ecode: Int) {
    CARD_DETECTOR_SUCCESS(0),
    CARD_DETECTOR_FAILURE(-1),
    CARD_DETECTOR_MISSING_MODEL_FILE(-2),
    CARD_DETECTOR_INVALID_MODEL_FILE(-3),
    CARD_DETECTOR_INVALID_PARAM(-4),
    CARD_DETECTOR_ILLEGAL_CALL(-5),
    CARD_DETECTOR_RESULT_BUFFER_SHORTAGE(-6),
    CARD_DETECTOR_PREDICTION_REQUEST_BUSY(-7),
    CARD_DETECTOR_RESULT_NONE(-8),
}
