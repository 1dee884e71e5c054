package com.obririx.cardrecognizer

import com.obririx.cardrecognizer.common.InputImageOrientation

/**
 * Wraps one classifier and one detector, each set up, used and finalized on its own. Every Int
 * result matches a CardRecognizerResult ecode.
 */
class CardRecognizer {

    private val logTag = CardRecognizer::class.java.simpleName

    private val classifier = CardClassifier()
    private val detector = CardDetector()

    /**
     * Classifier State
     */
    val classifierState: Int
        get() = classifier.state

    /**
     * Detector State
     */
    val detectorState: Int
        get() = detector.getState()

    /**
     * Classifier Predicted Class Result
     */
    val predictedClassResult: String
        get() = classifier.predictionResult

    /**
     * Classifier Predicted Class Result Size
     */
    val predictedClassResultSize: Long
        get() = classifier.predictionResultSize

    /**
     * Detector Predicted Coordinates Result
     */
    val predictedCoordResult: String
        get() = detector.getPredictionResult()

    /**
     * Detector Predicted Coordinates Result Size
     */
    val predictedCoordResultSize: Long
        get() = detector.getPredictionResultSize()


    /**
     * Zero is success and every failure is negative, so callers can test result < 0. These numbers
     * are the Int contract, so renumbering them changes what callers see.
     */
    enum class CardRecognizerResult(val ecode: Int) {
        CARD_RECOGNIZER_SUCCESS(0),
        CARD_RECOGNIZER_FAILURE(-1),
        CARD_RECOGNIZER_INVALID_PARAM(-2),
        CARD_RECOGNIZER_ILLEGAL_CALL(-3),
        CARD_RECOGNIZER_MISSING_MODEL_FILE(-4),
        CARD_RECOGNIZER_INVALID_MODEL_FILE(-5),
        CARD_RECOGNIZER_PREDICTION_REQUEST_BUSY(-6),
        CARD_RECOGNIZER_RESULT_FAILURE(-7),
        CARD_RECOGNIZER_RESULT_NONE(-8),
        CARD_RECOGNIZER_UNKNOWN(-99)
    }

    /**
     * Initialize Classifier
     * @param modelPath Model path for classifier
     * @return status code of type CardRecognizerResult
     */
    fun initializeClassifier(modelPath: String): Int {
        return classifier.initialize(modelPath)
    }

    /**
     * Initialize Classifier with ByteBuffer
     * @param modelBuf Model buffer
     * @param modelSize Model buffer size
     * @param labelBuf Label buffer
     * @param labelSize Label buffer size
     * @return status code of type CardRecognizerResult
     */
    fun initializeClassifierWithByteBuffer(modelBuf: ByteArray, modelSize: Int, labelBuf: ByteArray, labelSize: Int): Int {
        // Sizes are passed through alongside the arrays unchanged; this class does not check them
        // against the array lengths.
        return classifier.initializeWithByteBuffer(modelBuf, modelSize, labelBuf, labelSize)
    }

    /**
     * Predict Class with ByteBuffer
     * @param frame Raw ByteArray of image
     * @param width Image Width
     * @param height Image Height
     * @param channels Number of image channels
     * @param orientation Image rotation; actual rotation = (orientation mod 4) * 90 @ counter-clockwise
     * 0 -> 0 degrees
     * 1 -> 90 degrees
     * 2 -> 180 degrees
     * 3 -> 270 degrees
     * @return status code of type CardRecognizerResult
     */
    fun predictClassWithByteBuffer(frame: ByteArray, width: Int, height: Int, channels: Int, orientation: Int): Int {
        // Callers pass a plain Int here; it is converted to InputImageOrientation before the
        // classifier sees it.
        return classifier.predictWithByteBuffer(frame, width, height, channels, InputImageOrientation.fromInt(orientation))
    }

    /**
     * Finalize Classifier
     */
    fun finalizeClassifier() {
        // Only the classifier is released; the detector stays usable until finalizeDetector is
        // called.
        return classifier.finalize()
    }

    /**
     * Initialize Object Detection
     */
    fun initializeDetector(modelPath: String, maxBoundingBox: Int): Int {
        // maxBoundingBox is fixed at initialization and caps how many boxes one prediction
        // reports.
        return detector.initialize(modelPath, maxBoundingBox)
    }

    /**
     * Initialize Detection with ByteBuffer
     * @param modelBuf Model buffer
     * @param modelSize Model buffer size
     * @param labelBuf Label buffer
     * @param labelSize Label buffer size
     * @param maxBoundingBox Maximum number of bounding boxes
     * @return status code of type CardRecognizerResult
     */
    fun initializeDetectorWithByteBuffer(modelBuf: ByteArray, modelSize: Int, labelBuf: ByteArray, labelSize: Int, maxBoundingBox: Int): Int {
        return detector.initializeWithByteBuffer(modelBuf, modelSize, labelBuf, labelSize, maxBoundingBox)
    }

    /**
     * Predict Coordinates with ByteBuffer
     * @param frame Raw ByteArray of image
     * @param width Image Width
     * @param height Image Height
     * @param channels Number of image channels
     * @param orientation Image rotation; actual rotation = (orientation mod 4) * 90 @ counter-clockwise
     *  0 -> 0 degrees
     *  1 -> 90 degrees
     *  2 -> 180 degrees
     *  3 -> 270 degrees
     * @return status code of type CardRecognizerResult
     */
    fun predictCoordWithByteBuffer(frame: ByteArray, width: Int, height: Int, channels: Int, orientation: Int): Int {
        // Uses the same orientation conversion as predictClassWithByteBuffer, so both take
        // identical Int values.
        return detector.predictWithByteBuffer(frame, width, height, channels, InputImageOrientation.fromInt(orientation));
	}
	
    /**
     * Finalize Detector
     */
    fun finalizeDetector() {
        return detector.finalize()
    }
}
