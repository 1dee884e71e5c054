/*
 * Eight input orientations numbered 0 to 7: four rotations, each with a mirrored variant.
 * CardRecognizerImageUtils maps each one to a clockwise angle and a horizontal flip.
 */
package com.obririx.cardrecognizer.common

enum class InputImageOrientation(val orientation: Int) {
    UP(0),
    UP_FLIPPED(1),
    DOWN(2),
    DOWN_FLIPPED(3),
    LEFT(4),
    LEFT_FLIPPED(5),
    RIGHT(6),
    RIGHT_FLIPPED(7);

    companion object {
        // Unknown values fall back to UP
        fun fromInt(index: Int): InputImageOrientation {
            var tmpOrientation: InputImageOrientation? = null
            // return@forEach only ends the current lambda call, so the scan visits all eight
            // entries; the values are unique, so at most one matches. For example, 5 yields
            // LEFT_FLIPPED and 9 yields UP.
            InputImageOrientation.values().forEach {
                if (it.orientation == index) {
                    tmpOrientation = it
                    return@forEach
                }
            }
            if (tmpOrientation == null) {
                tmpOrientation = UP
            }
            return tmpOrientation!!
        }
    }
}
