package com.obririx.cardrecognizer.classifier

import android.graphics.Bitmap
import android.graphics.RectF
import android.os.Trace

import com.obririx.cardrecognizer.common.CardRecognizerModelUtils
import com.obririx.cardrecognizer.common.ModelFileLoadException

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.PriorityQueue

import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.TensorFlowLite
import org.tensorflow.lite.gpu.GpuDelegate
import org.tensorflow.lite.nnapi.NnApiDelegate

/** A classifier specialized to label images using TensorFlow Lite.  */
abstract class Classifier(modelType: Model, private var device: Device, private var numThreads: Int) {

    private val logTag = Classifier::class.java.simpleName

    /** The model type used for classification.  */
    enum class Model {
        /** Float model  */
        FLOAT,

        /** Quantized model.  */
        QUANTIZED
    }

    /** The runtime device type used for executing classification.  */
    enum class Device {
        CPU, NNAPI, GPU
    }

    private var modelPath: String? = null

    /** An instance of the driver class to run model inference with Tensorflow Lite.  */
    var tflite: Interpreter? = null

    /** Options for configuring the Interpreter.  */
    private var tfliteOptions = Interpreter.Options()

    /** Labels corresponding to the output of the vision model.  */
    private var labels: List<String> = ArrayList()

    /** Hardware acceleration delegates.  */
    private var gpuDelegate: GpuDelegate? = null
    private var nnApiDelegate: NnApiDelegate? = null

    private var tfliteModel: ByteBuffer? = null

    /** A ByteBuffer to hold image data, to be feed into Tensorflow Lite as inputs.  */
    var imgData: ByteBuffer? = null

    /** The model type used for classification.  */
    private var modelType : Model  = modelType

    /** Number of bytes required to store a single color channel value.  */
    abstract var numBytesPerChannel: Int

    /** Abstract methods.  */
    abstract val imageSizeX: Int
    abstract val imageSizeY: Int
    abstract fun addPixelValue(pixelValue: Int)
    abstract fun getProbability(labelIndex: Int): Float
    abstract fun setProbability(labelIndex: Int, value: Number)
    abstract fun getNormalizedProbability(labelIndex: Int): Float
    abstract fun runInference()
    abstract fun setLabelProbArray()

    abstract val modelFilename: String
    abstract val labelFilename: String

    /** An immutable result returned by a Classifier describing what was recognized.  */
    class Recognition(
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
            val confidence: Float?, locationIn: RectF?) {

        /** Optional location within the source image for the location of the recognized object.  */
        private var rawLocation: RectF? = locationIn

        /**
         * Reading returns a new RectF copied from the stored one, so editing it leaves this
         * Recognition unchanged. The setter stores the given object itself.
         */
        var location: RectF
            get() = RectF(rawLocation)
            /**
             * Set the location within the image
             *
             * @param location
             */
            set(location) {
                rawLocation = location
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
                resultString += String.format("(%.1f%%) ", confidence * 100.0f)
            }
            if (rawLocation != null) {
                resultString += "$rawLocation "
            }
            // Null fields are omitted. A confidence of 0.875 prints as "(87.5%)", and the trailing
            // space is trimmed.
            return resultString.trim { it <= ' ' }
        }

    }

    val numLabels: Int
        get() = labels.size


    @Throws(IOException::class)
    private fun loadModelFile(modelPath : String?) {
        tfliteModel = CardRecognizerModelUtils.loadModel(this.modelPath!!, modelFilename)
        labels = CardRecognizerModelUtils.readLabels(modelPath!!, labelFilename)
    }

    /**
     * A non-null modelPath wins even when buffers are also given. With neither,
     * ModelFileLoadException is thrown. Both model and labels must load before the interpreter is
     * built.
     */
    @Throws(IOException::class)
    fun initialize(modelPath: String? = null,
                   modelBuf:  ByteArray? = null, modelSize: Int = 0,
                   labelBuf:  ByteArray? = null, labelSize: Int = 0) {

        // Loads model and label file from path & buffers
        // Either by path or buffers

        TensorFlowLite.runtimeVersion()

        if (modelPath != null) {
            this.modelPath = modelPath
            tfliteModel = CardRecognizerModelUtils.loadModel(modelPath, modelFilename)
            labels = CardRecognizerModelUtils.readLabels(modelPath, labelFilename)
        } else if (modelBuf != null && labelBuf != null) {
            tfliteModel = CardRecognizerModelUtils.loadModelWithByteBuffer(modelBuf, modelSize)
            labels = CardRecognizerModelUtils.readLabelsWithByteBuffer(labelBuf, labelSize)
        } else {
            throw ModelFileLoadException("Failed to load model and label file/buffer")
        }

        // A null model and an empty model buffer are both rejected before any Interpreter is
        // created.
        if (tfliteModel == null) {
            throw ModelFileLoadException("Failed to load the model file path=" + modelPath + "/" + modelFilename)
        } else if (tfliteModel!!.capacity() == 0) {
            throw ModelFileLoadException("Failed to load the model file path=" + modelPath + "/" + modelFilename + " or buffer is zero")
        }

        // An empty label list is fatal because the output array and the result count are sized
        // from numLabels.
        if (labels.isEmpty()) {
            throw ModelFileLoadException("Failed to load label file")
        }

        // Create the Interpreter with the specified model buffer and options.
        setupClassifier()
    }

    /** Pixel values of the input bitmap. */
    private val intValues: IntArray = IntArray(imageSizeX * imageSizeY)

    /** recognizeImage */
    fun recognizeImage(bitmap: Bitmap): List<Recognition> {
        // Log this method so that it can be analyzed with systrace.
        Trace.beginSection("recognizeImage")

        Trace.beginSection("preprocessBitmap")
        convertBitmapToByteBuffer(bitmap)
        Trace.endSection()

        // Run the inference call.
        Trace.beginSection("runInference")
        runInference()
        Trace.endSection()

        // Find the best detections.
        val pq =
                PriorityQueue(
                        3,
                        Comparator<Recognition> {
                            o1, o2 ->
                            // Intentionally reversed to put high confidence at the head of the queue.
                            java.lang.Float.compare(o2.confidence!!, o1.confidence!!)
                        })

        for (i in labels.indices) {
            // The id is the label index as a string, so it maps straight back into labels.
            pq.add(Recognition("" + i, if (labels.size > i) labels[i] else "unknown", getNormalizedProbability(i), null))
        }

        val recognitions = ArrayList<Recognition>()
        // At most MAX_RESULTS entries are taken, fewer if there are fewer labels. For example, 10
        // labels give the top 3 in descending confidence.
        val recognitionsSize = Math.min(pq.size, MAX_RESULTS)
        for (i in 0 until recognitionsSize) {
            recognitions.add(pq.poll())
        }

        Trace.endSection() // "recognizeImage"
        return recognitions
    }

    /**
     * Drops the interpreter, the delegates and the model buffer. initialize has to run again
     * before recognizeImage can use tflite.
     */
    fun finalize() {
        closeResourcesWithoutModel()
        if (tfliteModel != null) {
            tfliteModel = null
        }
    }

    /** Closes tflite to release resources.  */
    private fun closeResourcesWithoutModel() {
        // Each resource is nulled after closing, so a second call closes nothing.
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

    /** Writes Image data into a {@code ByteBuffer}.  */
    private fun convertBitmapToByteBuffer(bitmap: Bitmap) {
        // Until setupClassifier has allocated imgData, nothing is written.
        if (imgData == null) {
            return
        }
        // Rewinding makes each frame overwrite the previous one from the start instead of
        // appending past the capacity.
        imgData!!.rewind()

        bitmap.getPixels(intValues, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // Convert the image to floating point.
        var pixel = 0
        // Exactly imageSizeX * imageSizeY pixels are consumed in array order, for example 128 *
        // 128 = 16,384.
        for (i in 0 until imageSizeX) {
            for (j in 0 until imageSizeY) {
                val pixelValue = intValues[pixel++]
                addPixelValue(pixelValue)
            }
        }
    }

    /**
     * modelType is forced to FLOAT whatever the constructor received, so numBytesPerChannel always
     * ends up 4.
     */
    private fun setupBytesPerChannel() {
        // The input is always written as floats.
        modelType = Model.FLOAT
        numBytesPerChannel = when (modelType) {
            Model.FLOAT -> 4 // size of a float in bytes
            else -> 1
        }
    }

    /**
     * Order matters. The interpreter is built first, then numBytesPerChannel is set, then the
     * output array is sized from the loaded labels. imgData is allocated last because its size
     * depends on numBytesPerChannel.
     */
    private fun setupClassifier() {
        // Create the Interpreter with the specified model buffer and options.
        try {
            setupTfliteOptions(device, numThreads)
            tflite = Interpreter(tfliteModel!!, tfliteOptions)
        } catch (e: Exception) {
            // If a GPU or NNAPI interpreter fails to build, the delegates are closed and one retry
            // runs on CPU with fresh options; device stays CPU afterwards. A CPU failure or a failed
            // retry is rethrown wrapped in RuntimeException.
            try {
                if (device != Classifier.Device.CPU) {
                    closeResourcesWithoutModel() // Disables Hardware Acceleration
                    tfliteOptions = Interpreter.Options()
                    device = Classifier.Device.CPU
                    setupTfliteOptions(device, numThreads)
                    tflite = Interpreter(tfliteModel!!, tfliteOptions)
                } else
                    throw RuntimeException(e)
            } catch (e: Exception) {
                throw RuntimeException(e)
            }
        }

        setupBytesPerChannel()

        // Set Array Size of Label
        setLabelProbArray()

        // Setup ByteBuffer for Image Data
        imgData = ByteBuffer.allocateDirect(DIM_BATCH_SIZE * imageSizeX * imageSizeY * DIM_PIXEL_SIZE * numBytesPerChannel)
        // Example size: 1 batch * 128 * 128 * 3 channels * 4 bytes = 196,608 bytes. Native byte
        // order is what TensorFlow Lite reads from direct buffers.
        imgData!!.order(ByteOrder.nativeOrder())
    }

    /** Creates the Interpreter.  */
    private fun setupTfliteOptions(device: Device, numThreads: Int) {
        // Initialize TFLite Interpreter Options
        when (device) {
            // Each delegate is kept in a field so closeResourcesWithoutModel can close it later.
            Classifier.Device.GPU -> {
                gpuDelegate = GpuDelegate()
                tfliteOptions.addDelegate(gpuDelegate!!)
            }
            Classifier.Device.NNAPI -> {
                nnApiDelegate = NnApiDelegate(nnApiDelegateOptions())
                tfliteOptions.addDelegate(nnApiDelegate!!)
            }
            Classifier.Device.CPU -> {}
        }

        // Set number of threads
        tfliteOptions.setNumThreads(numThreads)
    }

    /**
     * NNAPI is asked to prefer sustained speed over single fast answers.
     */
    private fun nnApiDelegateOptions(): NnApiDelegate.Options {
        val options = NnApiDelegate.Options()
        options.setExecutionPreference(NnApiDelegate.Options.EXECUTION_PREFERENCE_SUSTAINED_SPEED)
        return options
    }

    companion object {
        /** Dimensions of input image  */
        private const val MAX_RESULTS = 3 // Max output results
        private const val DIM_BATCH_SIZE = 1
        private const val DIM_PIXEL_SIZE = 3 // RGB

        /**
         * Create ClassifierVgg16 instance
         *
         * @param modelType
         * @param device
         * @param numThreads
         * @return
         */
        fun create(modelType: Model, device: Device, numThreads: Int): Classifier {
            // Always returns ClassifierVGG16, whatever modelType is passed.
            return ClassifierVGG16(modelType, device, numThreads);
        }
    }
}
