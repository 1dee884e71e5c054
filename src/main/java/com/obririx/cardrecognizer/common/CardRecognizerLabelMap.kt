package com.obririx.cardrecognizer.common

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Protobuf-decodable holder for the label strings, which are read from field number 1.
 */
@Serializable
data class CardRecognizerLabelMap (
    @ProtoNumber(1)
    val labels: ArrayList<String>
)
