/*
 * Runs a TensorFlow Lite SSD-style card detector on 300×300 bitmaps and turns its four output
 * tensors into Recognition objects with a box, label and score. The static create sets the
 * detection count shared by all instances. Then initialize loads the model and labels from a path
 * or from byte buffers and calls setupDetector, which builds the Interpreter and allocates the
 * input buffer and output arrays. recognizeImage normalizes pixels into imgData, runs inference
 * into fresh output arrays, and maps each row to a Recognition. The Interpreter and delegates are
 * released together by closeResourcesWithoutModel, which both the CPU fallback and finalize use.
 */
package com.obririx.cardrecognizer.detector

import android.graphics.Bitmap
import android.graphics.RectF
import android.os.Trace
import com.obririx.cardrecognizer.common.CardRecognizerModelUtils
import com.obririx.cardrecognizer.common.ModelFileLoadException
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.GpuDelegate
import org.tensorflow.lite.nnapi.NnApiDelegate

class DetectorMobileNetV2SSDLite private constructor(
    modelType: Model,
    device: Device,
    numThreads: Int
) : Detector(modelType, device, numThreads) {
    private val logTag = "DetectorMobileNetV2SSDLite"

    /**
     * Backing field for the overridden gpuDelegate property; closeResourcesWithoutModel closes and
     * clears it through that property.
     */
    private var gpuDelegate0: GpuDelegate? = null
    private var nnApiDelegate: NnApiDelegate? = null

    // Config values.
    private lateinit var numDetections: FloatArray
    /**
     * Holds one ARGB int per pixel of the 300×300 input, filled by getPixels and read row-major in
     * recognizeImage.
     */
    private lateinit var intValues: IntArray

    // Pre-allocated buffers.
    private lateinit var outputLocations: Array<Array<FloatArray>>
    private lateinit var outputClasses: Array<FloatArray>
    private lateinit var outputScores: Array<FloatArray>

    companion object {
        // Sets the row count of the output arrays handed to the interpreter on each run.
        private const val MAX_DETECTIONS = 20
        // With mean and std both 128, a channel value of 255 maps to (255-128)/128 = 0.9921875 and
        // 0 maps to -1.0.
        private const val IMAGE_MEAN = 128.0f
        private const val IMAGE_STD = 128.0f
        fun create(
            modelType: Model,
            device: Device,
            numThreads: Int,
            maxBoundingBox: Int
        ): Detector {
            NUM_DETECTIONS = maxBoundingBox
            return DetectorMobileNetV2SSDLite(modelType, device, numThreads)
        }

        // Lives in the companion, so one value is shared by every instance and each create call
        // overwrites it; it sizes the buffers in setupDetector and the result loop in
        // recognizeImage.
        private var NUM_DETECTIONS = 15
    }

    override val inputSize: Int
        get() = 300

    override val modelFilename: String
        get() = "carddetector_mobilenetv2_ssdlite.tflite"
    override val labelFilename: String
        get() = "labelmap_detector.txt"

    override fun getStatString(): String = ""

    override var tfliteModel: ByteBuffer? = null
    override var tflite: Interpreter? = null
    override var numBytesPerChannel = 4
    override var imgData: ByteBuffer? = null
    override var gpuDelegate: GpuDelegate?
        get() = gpuDelegate0
        set(value) {
            gpuDelegate0 = value
        }

    /**
     * Keeps tfliteModel, so setupDetector can build a new interpreter from the same model bytes
     * after a failed attempt.
     */
    private fun closeResourcesWithoutModel() {
        if (tflite != null) {
            tflite!!.close()
            tflite = null
        }
        if (gpuDelegate != null) {
            gpuDelegate!!.close()
            gpuDelegate = null
        }
        if (nnApiDelegate != null) {
            nnApiDelegate!!.close()
            nnApiDelegate = null
        }
    }

    private fun nnApiDelegateOptions(): NnApiDelegate.Options {
        val options = NnApiDelegate.Options()
        options.executionPreference = NnApiDelegate.Options.EXECUTION_PREFERENCE_SUSTAINED_SPEED

        return options
    }

    override fun enableStatLogging(logStats: Boolean) {
        return
    }

    /**
     * modelType is set to FLOAT before the branch, so numBytesPerChannel ends up 4; that value
     * sizes imgData and selects the float path in recognizeImage.
     */
    private fun setupBytesPerChannel() {
        // Always use the float model
        modelType = Model.FLOAT

        when (modelType) {
            Model.QUANTIZED
            -> numBytesPerChannel = 1

            Model.FLOAT
            -> numBytesPerChannel = 4
        }
    }

    private fun setupDetector() {
        try {
            setupTfliteOptions()
            tflite = Interpreter(tfliteModel!!, tfliteOptions)
        } catch (e: Exception) {
            try {
                if (device == Device.CPU) {
                    throw RuntimeException(e)
                }

                closeResourcesWithoutModel()
                tfliteOptions = Interpreter.Options()
                device = Device.CPU

                setupTfliteOptions()
                tflite = Interpreter(tfliteModel!!, tfliteOptions)
            } catch (e: Exception) {
                throw RuntimeException(e)
            }
        }

        setupBytesPerChannel()

        // Pre-allocate buffers.
        imgData = ByteBuffer.allocateDirect(1 * inputSize * inputSize * 3 * numBytesPerChannel)
        imgData!!.order(ByteOrder.nativeOrder())

        intValues = IntArray(inputSize * inputSize)
        outputLocations = arrayOf(
            Array(NUM_DETECTIONS) {
                FloatArray(
                    4
                )
            }
        )
        outputClasses = arrayOf(FloatArray(NUM_DETECTIONS))
        outputScores = arrayOf(FloatArray(NUM_DETECTIONS))
        numDetections = FloatArray(1)
    }

    private fun setupTfliteOptions() {
        // Device is set to CPU before the branch, so no delegate is attached here and only the
        // thread count is applied.
        device = Device.CPU // force set device

        when (device) {
            Device.NNAPI -> {
                nnApiDelegate = NnApiDelegate(nnApiDelegateOptions())
                tfliteOptions.addDelegate(nnApiDelegate)
            }

            Device.GPU -> {
                gpuDelegate = GpuDelegate()
                tfliteOptions.addDelegate(gpuDelegate)
            }

            Device.CPU -> {
            }
        }

        tfliteOptions.setNumThreads(numThreads)
    }

    /**
     * Closes the native interpreter and delegates and drops the reference to the model buffer.
     */
    override fun finalize() {
        closeResourcesWithoutModel()
        if (tfliteModel != null) {
            tfliteModel = null
        }
    }

    @Throws(IOException::class)
    override fun initialize(
        modelPath: String?,
        modelBuf: ByteArray?,
        modelSize: Int,
        labelBuf: ByteArray?,
        labelSize: Int
    ) {
        // A model path takes priority over buffers, and the buffer route needs both model and
        // label bytes. Either route must yield a non-empty model and label list before
        // setupDetector runs, so recognizeImage needs a successful initialize first.
        if (modelPath != null) {
            this.modelPath = modelPath
            tfliteModel = CardRecognizerModelUtils.loadModel(this.modelPath!!, modelFilename)
            labels = CardRecognizerModelUtils.readLabels(modelPath, labelFilename)
        } else if (modelBuf != null && labelBuf != null) {
            tfliteModel = CardRecognizerModelUtils.loadModelWithByteBuffer(modelBuf, modelSize)
            labels = CardRecognizerModelUtils.readLabelsWithByteBuffer(labelBuf, labelSize)
        } else {
            throw ModelFileLoadException("Failed to load model and label file/buffer")
        }

        if (tfliteModel == null) throw ModelFileLoadException("Failed to load model file")
        if (tfliteModel!!.capacity() == 0) throw ModelFileLoadException("Failed to load the model file path=" + modelPath + "/" + modelFilename)
        if (labels.isEmpty()) throw ModelFileLoadException("Failed to load label file")

        setupDetector()
    }

    override fun recognizeImage(bitmap: Bitmap?): MutableList<Recognition> {
        Trace.beginSection("recognizeImage")

        Trace.beginSection("preprocessBitmap")
        // Copies pixels with row stride bitmap.width into intValues. The loop below indexes i *
        // inputSize + j, so the bitmap must be exactly 300×300 for the rows to line up and fit.
        bitmap!!.getPixels(
            intValues,
            0,
            bitmap.width,
            0,
            0,
            bitmap.width,
            bitmap.height
        )

        // Resets the position to 0 so each call overwrites the previous image instead of writing
        // past it.
        imgData!!.rewind()
        for (i in 0 until inputSize) {
            for (j in 0 until inputSize) {
                val pixelValue = intValues[i * inputSize + j]
                if (modelType == Model.QUANTIZED) {
                    // The quantized path writes one byte per channel in R, G, B order, matching
                    // numBytesPerChannel 1.
                    imgData!!.put((pixelValue shr 16 and 0xFF).toByte())
                    imgData!!.put((pixelValue shr 8 and 0xFF).toByte())
                    imgData!!.put((pixelValue and 0xFF).toByte())
                } else { // Float model
                    // Shifts by 16, 8 and 0 extract red, green and blue from the ARGB int; alpha
                    // is dropped.
                    imgData!!.putFloat(((pixelValue shr 16 and 0xFF) - IMAGE_MEAN) / IMAGE_STD)
                    imgData!!.putFloat(((pixelValue shr 8 and 0xFF) - IMAGE_MEAN) / IMAGE_STD)
                    imgData!!.putFloat(((pixelValue and 0xFF) - IMAGE_MEAN) / IMAGE_STD)
                }
            }
        }
        Trace.endSection()

        Trace.beginSection("feed")
        // Output arrays are recreated on every call with MAX_DETECTIONS rows, replacing the ones
        // setupDetector sized from NUM_DETECTIONS.
        outputLocations = arrayOf(
            Array(MAX_DETECTIONS) {
                FloatArray(
                    4
                )
            }
        )
        outputClasses = arrayOf(FloatArray(MAX_DETECTIONS))
        outputScores = arrayOf(FloatArray(MAX_DETECTIONS))
        numDetections = FloatArray(1)

        val inputArray = arrayOf<Any?>(imgData)
        val outputMap: MutableMap<Int, Any> = HashMap()
        // Keys are output tensor indices: 0 boxes, 1 class indices, 2 scores, 3 the detection
        // count.
        outputMap[0] = outputLocations
        outputMap[1] = outputClasses
        outputMap[2] = outputScores
        outputMap[3] = numDetections
        Trace.endSection()

        // Run the inference call.
        Trace.beginSection("run")
        tflite!!.runForMultipleInputsOutputs(inputArray, outputMap)
        Trace.endSection()

        val recognitions = ArrayList<Recognition>(NUM_DETECTIONS)
        var i = 0
        // Each index yields one Recognition regardless of its score, so callers get NUM_DETECTIONS
        // results (15 by default) and must filter by confidence themselves.
        while (i < NUM_DETECTIONS) {
            // The SSD model assumes class 0 is background class
            // in label file and class labels start from 1 to number_of_classes+1,
            // while outputClasses correspond to class index from 0 to number_of_classes
            val labelOffset = 1
            // Each box row is read as top, left, bottom, right and reordered into RectF's left,
            // top, right, bottom.
            val detection = RectF(
                outputLocations[0].get(i).get(1),
                outputLocations[0].get(i).get(0),
                outputLocations[0].get(i).get(3),
                outputLocations[0].get(i).get(2)
            )
            // The class value is truncated to Int and shifted by labelOffset, so class 0.0 picks
            // labels[1]; the id is the row index as a string.
            recognitions.add(
                Recognition(
                    "" + i,
                    labels[outputClasses[0][i].toInt() + labelOffset],
                    outputScores[0][i],
                    detection
                )
            )
            i++
        }
        Trace.endSection()

        return recognitions
    }
}
