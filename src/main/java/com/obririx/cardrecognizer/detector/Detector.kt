package com.obririx.cardrecognizer.detector

import android.graphics.Bitmap
import android.graphics.RectF
import java.io.IOException
import java.nio.ByteBuffer
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.GpuDelegate

/**
 * Generic interface for interacting with different recognition engines.
 */
abstract class Detector(modelType: Model, device: Device, numThreads: Int) {

  /** A result returned by a Detector describing what was recognized.  */
  data class Recognition(
          /**
           * A unique identifier for what has been recognized. Specific to the class, not the instance of
           * the object.
           */
          val id: String?,
          /** Display name for the recognition.  */
          val title: String?,
          /**
           * A sortable score for how good the recognition is relative to others. Higher should be better.
           */
          val confidence: Float?,
          /** Optional location within the source image for the location of the recognized object.  */
          private var location: RectF?
  ) {
      /** Returns a copy of the location so callers cannot modify it.  */
      fun getLocation(): RectF = RectF(location)

      /**
       * Keeps the given RectF itself, unlike getLocation, which returns a copy.
       */
      fun setLocation(location: RectF) {
          this.location = location
      }

      override fun toString(): String {
          var resultString = ""
          if (id != null) {
              resultString += "[$id] "
          }

          if (title != null) {
              resultString += "$title "
          }

          if (confidence != null) {
              // Confidence is a 0–1 fraction shown as a percentage, so 0.873 prints as "(87.3%)".
              resultString += String.format("(%.1f%%) ", confidence * 100.0f)
          }

          if (location != null) {
              resultString += "$location "
          }

          // Drops the trailing space left by the last field; if all fields are null, the result is
          // an empty string.
          return resultString.trim { it <= ' ' }
      }
  }

 

  /**
   * Each detector instance gets its own interpreter options.
   */
  var tfliteOptions = Interpreter.Options()

  /** Initializes a native TensorFlow session for classifying images.  */
  @Throws(IOException::class)
  abstract fun initialize(
          modelPath: String?,
          modelBuf: ByteArray? = null,
          modelSize: Int = 0,
          labelBuf: ByteArray? = null,
          labelSize: Int = 0
      )

  /** Runs inference and returns the classification results.  */
  abstract fun recognizeImage(bitmap: Bitmap?): List<Recognition>

  /** Closes the interpreter and model to release resources.  */
  abstract fun finalize()

  /**
   * Get the image size along the x axis.
   */
  abstract val inputSize: Int

  /**
   * Get the name of the model file.
   */
  abstract val modelFilename: String

  /**
   * Get the name of the label file.
   */
  abstract val labelFilename: String

  /**
   * Get or set the number of bytes that is used to store a single color channel value.
   */
  abstract var numBytesPerChannel: Int

  /** An identifier for the model being used.  */
  enum class Model {
    FLOAT,
    QUANTIZED
  }

  /** Processor to run the Detector.  */
  enum class Device {
    CPU,
    NNAPI,
    GPU
    }

    /**
     * Taken from the constructor argument in init and can be reassigned afterwards.
     */
    var modelType : Model

    var labels:List<String> = ArrayList()
    var modelPath:String? = null

    init {
        this.modelType = modelType
    }

    abstract var tflite: Interpreter?
    abstract var gpuDelegate: GpuDelegate?
    var numThreads: Int = numThreads
    abstract var imgData: ByteBuffer?
    abstract var tfliteModel:ByteBuffer?
    var device:Device = device


    // Logging observer.
    abstract fun enableStatLogging(debug: Boolean)
    abstract fun getStatString(): String?

    companion object {
        fun create(modelType: Model, device: Device, numThreads: Int,
                   maxBoundingBox: Int
        ): Detector{
             // Every model type and device goes to the MobileNetV2 SSDLite detector, with
             // maxBoundingBox passed through unchanged.
             return DetectorMobileNetV2SSDLite.create(modelType,device,numThreads,maxBoundingBox)
        }
    }

}
