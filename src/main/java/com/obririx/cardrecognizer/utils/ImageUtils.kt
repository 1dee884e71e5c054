package com.obririx.cardrecognizer.utils

import android.graphics.Matrix

object ImageUtils {

    /**
     * Maps a srcWidth x srcHeight frame onto a dstWidth x dstHeight one: rotated clockwise by
     * rotation degrees (a multiple of 90) about the frame's centre, then scaled to fill the
     * destination. With maintainAspectRatio both axes take the larger scale factor.
     */
    fun getTransformationMatrix(
        srcWidth: Int,
        srcHeight: Int,
        dstWidth: Int,
        dstHeight: Int,
        rotation: Int,
        maintainAspectRatio: Boolean
    ): Matrix {
        val matrix = Matrix()
        // Centre the source on the origin so the rotation turns it in place.
        matrix.postTranslate(-srcWidth / 2.0f, -srcHeight / 2.0f)
        if (rotation % 360 != 0) {
            matrix.postRotate(rotation.toFloat())
        }

        // A quarter turn swaps the width and height that have to be scaled.
        val transpose = (Math.abs(rotation) + 90) % 180 == 0
        val inWidth = if (transpose) srcHeight else srcWidth
        val inHeight = if (transpose) srcWidth else srcHeight
        val scaleX = dstWidth / inWidth.toFloat()
        val scaleY = dstHeight / inHeight.toFloat()
        if (maintainAspectRatio) {
            val scale = Math.max(scaleX, scaleY)
            matrix.postScale(scale, scale)
        } else {
            matrix.postScale(scaleX, scaleY)
        }

        matrix.postTranslate(dstWidth / 2.0f, dstHeight / 2.0f)
        return matrix
    }
}
