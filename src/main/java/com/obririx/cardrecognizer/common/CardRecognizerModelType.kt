/*
 * Integer tags that tell classifier models (0) from detector models (1).
 */
package com.obririx.cardrecognizer.common

enum class CardRecognizerModelType(val modelType: Int) {
    CLASSIFIER(0),
    DETECTOR(1)
}
