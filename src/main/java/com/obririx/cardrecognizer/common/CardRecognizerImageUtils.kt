/*
 * Draws a source bitmap into a destination bitmap supplied by the caller, through a matrix built
 * by ImageUtils.getTransformationMatrix and then optionally mirrored. resizeCaptureImage derives
 * the rotation angle and a horizontal mirror from an InputImageOrientation, while
 * rotateCaptureImage takes the angle and both mirror flags directly. The flips are appended after
 * the base matrix, so they act on destination coordinates.
 */
package com.obririx.cardrecognizer.common

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import com.obririx.cardrecognizer.utils.ImageUtils

object CardRecognizerImageUtils {

    /**
     * Passes false as the last argument to getTransformationMatrix; a flipped orientation differs
     * from its plain counterpart only by a mirror applied after the rotation and scaling.
     */
    fun resizeCaptureImage(
        src: Bitmap,
        dst: Bitmap,
        srcWidth: Int,
        srcHeight: Int,
        dstWidth: Int,
        dstHeight: Int,
        orientation: InputImageOrientation = InputImageOrientation.UP
    ) {

        // LEFT maps to 90 and RIGHT to 270 degrees clockwise; each _FLIPPED variant keeps its base
        // angle.
        val degreeClockwise = when(orientation) {
            InputImageOrientation.UP -> 0
            InputImageOrientation.UP_FLIPPED -> 0
            InputImageOrientation.DOWN -> 180
            InputImageOrientation.DOWN_FLIPPED -> 180
            InputImageOrientation.LEFT -> 90
            InputImageOrientation.LEFT_FLIPPED -> 90
            InputImageOrientation.RIGHT -> 270
            InputImageOrientation.RIGHT_FLIPPED -> 270
        }

        val flipX = when(orientation) {
            InputImageOrientation.UP -> false
            InputImageOrientation.UP_FLIPPED -> true
            InputImageOrientation.DOWN -> false
            InputImageOrientation.DOWN_FLIPPED -> true
            InputImageOrientation.LEFT -> false
            InputImageOrientation.LEFT_FLIPPED -> true
            InputImageOrientation.RIGHT -> false
            InputImageOrientation.RIGHT_FLIPPED -> true
        }

        val transformationMatrix: Matrix = ImageUtils.getTransformationMatrix(
            srcWidth,
            srcHeight,
            dstWidth,
            dstHeight,
            degreeClockwise,
            false
        )

        // Translating and then scaling gives x' = dstWidth - x, which mirrors the image across the
        // destination width and keeps it inside; with dstWidth 224, x 24 lands at 200.
        if (flipX) {
            transformationMatrix.postTranslate(-dstWidth.toFloat(), 0F)
            transformationMatrix.postScale(-1F, 1F)
        }

        // Canvas needs a mutable dst, and nothing is cleared first, so destination pixels that the
        // matrix does not cover keep their previous content.
        val canvas = Canvas(dst)
        canvas.drawBitmap(src, transformationMatrix, null)
    }

    fun rotateCaptureImage(
        src: Bitmap,
        dst: Bitmap,
        srcWidth: Int,
        srcHeight: Int,
        dstWidth: Int,
        dstHeight: Int,
        rotate: Int = 0,
        horizontalFlip: Boolean = false,
        verticalFlip: Boolean = false
    ) {

        // Same as resizeCaptureImage, except that true is passed as the last argument to
        // getTransformationMatrix.
        val transformationMatrix: Matrix = ImageUtils.getTransformationMatrix(
            srcWidth,
            srcHeight,
            dstWidth,
            dstHeight,
            rotate,
            true
        )

        if (horizontalFlip) {
            transformationMatrix.postTranslate(-dstWidth.toFloat(), 0F)
            transformationMatrix.postScale(-1F, 1F)
        }

        // Applied after any horizontal flip, giving y' = dstHeight - y; setting both flags amounts
        // to a 180-degree turn within the destination.
        if (verticalFlip) {
            transformationMatrix.postTranslate(0F, -dstHeight.toFloat())
            transformationMatrix.postScale(1F, -1F)
        }

        val canvas = Canvas(dst)
        canvas.drawBitmap(src, transformationMatrix, null)
    }
}
