package com.obririx.cardrecognizer.classifier

import java.nio.BufferOverflowException

class ClassifierVGG16(modelType: Classifier.Model, device: Classifier.Device, numThreads: Int) : Classifier(modelType, device, numThreads) {
    
    private val logTag = "ClassifierVgg16"

    // ImageNet mean pixel values
    private val IMAGE_MEAN_R = 123.68f 	// <- red 	(r) [0]
    private val IMAGE_MEAN_G = 116.779f	// <- green	(g) [1]
    private val IMAGE_MEAN_B = 103.939f	// <- blue 	(b) [2]
    /** Number of bytes required to store a single color channel value.  */
    override var numBytesPerChannel: Int = 4
   /** An array to hold inference results, to be feed into Tensorflow Lite as outputs.
    * This isn't part of the super class, because we need a primitive array here.
    */
    private var labelProbArray: Array<FloatArray>? = arrayOf(FloatArray(numLabels))

    /** Abstract methods' implementation  */
    override fun addPixelValue(pixelValue: Int) {
	// The int is ARGB, so the low byte is blue. Channels are written B, G, R, each minus its mean:
	// blue 200 becomes 96.061. Three floats take 12 bytes per pixel.
	try{
	  imgData!!.putFloat(((pixelValue and 0xFF) - IMAGE_MEAN_B)) // <- blue 	(b) [2]
	  imgData!!.putFloat((((pixelValue shr 8) and 0xFF) - IMAGE_MEAN_G)) // <- green	(g) [1]
	  imgData!!.putFloat((((pixelValue shr 16) and 0xFF) -IMAGE_MEAN_R))  // <- red 	(r) [0]
	} catch (e:BufferOverflowException) {
	}
    }
    
    override fun getProbability(labelIndex: Int): Float {
	return labelProbArray!![0][labelIndex]
    }

    override fun setProbability(labelIndex: Int, value: Number) {
	labelProbArray!![0][labelIndex] = value.toFloat()
    }

    override fun getNormalizedProbability(labelIndex: Int): Float {
	// Returns the stored output value as is, the same as getProbability.
	return labelProbArray!![0][labelIndex]
    }

    override fun runInference() {
	// Fills labelProbArray[0] in place from imgData.
	tflite!!.run(imgData, labelProbArray)
    }

    /**
     * Both sizes return constants because the base class reads them to size intValues while it is
     * still being constructed.
     */
    override val imageSizeX: Int
	get() = 128

    override val imageSizeY: Int
	get() = 128

    override val modelFilename: String
	get() = "cardclassifier_mobilenetv2.tflite"

    override val labelFilename: String
	get() = "labelmap_classifier.txt"

    override fun setLabelProbArray() {
	// Called only after labels have loaded. The array built at construction has length 0 because
	// no labels exist yet. The output shape is [1][numLabels].
	labelProbArray = Array(1) { FloatArray(numLabels) }
    }
}
