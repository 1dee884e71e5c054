package com.obririx.cardrecognizer

import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.google.gson.Gson
import com.obririx.cardrecognizer.CardRecognizer.CardRecognizerResult
import com.obririx.cardrecognizer.common.CardRecognizerImageUtils
import com.obririx.cardrecognizer.common.InputImageOrientation
import com.obririx.cardrecognizer.common.ModelBufferAllocationException
import com.obririx.cardrecognizer.common.ModelFileLoadException
import com.obririx.cardrecognizer.common.ModelInputStreamException
import com.obririx.cardrecognizer.common.ModelURLOpenException
import com.obririx.cardrecognizer.common.ModelURLParseException
import com.obririx.cardrecognizer.common.PredictionIoQueue
import com.obririx.cardrecognizer.common.PredictionResult
import com.obririx.cardrecognizer.common.PredictionResultMessage
import com.obririx.cardrecognizer.common.StateManager
import com.obririx.cardrecognizer.detector.Detector
import java.io.IOException
import java.nio.ByteBuffer
import java.util.HashMap
import java.util.concurrent.Semaphore
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CardDetector : CoroutineScope {
    private val TAG = "CardDetector"

    // MODEL
    private val device = Detector.Device.CPU
    private val modelType = Detector.Model.FLOAT
    private val MINIMUM_CARDS_CONFIDENCE = 0.5f
    private val numThreads = 4
    private var inputWidth = 300
    private var inputHeight = 300

    private val mutex = Mutex()
    private val job = Job()
    override val coroutineContext: CoroutineContext
        get() = (Dispatchers.Main + job)
    /**
     * Coroutines launched from scope are not children of job, so job.cancel() in finalize does not
     * cancel them.
     */
    private val scope = CoroutineScope(Dispatchers.Default)


    // PREDICT
    private var detector: Detector? = null
    private val queueInput = PredictionIoQueue<Bitmap>()
    private val queueOutput = PredictionIoQueue<String>()
    private var captureInput: Bitmap? = null
    private lateinit var cropToFrameRotateTransform: Matrix
    private var stateManager = StateManager()
    private val MAX_AVAILABLE_REQUEST_QUEUE_SIZE = 2
    private val MAX_AVAILABLE_BACKGROUND_THREADS = 3
    /**
     * Fair semaphore with three permits. Runnables that find no permit return at once instead of
     * waiting.
     */
    private val semaphore = Semaphore(MAX_AVAILABLE_BACKGROUND_THREADS, true)

    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null

    private var isInitialized = false

    /**
     * Stops the inference thread and waits for the launched predictions, then releases the
     * detector, the capture bitmap and every queued input bitmap and cancels job. After this the
     * predict calls return ILLEGAL_CALL until initialize succeeds again.
     */
    fun finalize() {
        stopBackgroundThread()
        runBlocking { scope.coroutineContext[Job]!!.children.forEach { it.join() } }

        // Releasing detector
        detector?.finalize()
        detector = null

        captureInput?.recycle()
        captureInput = null

        // Releasing queued inputs
        while(!queueInput.isEmpty()) {
            val value = queueInput.take()
            value?.recycle()
        }

        isInitialized = false

        // release coroutineScope
        job.cancel()
    }

    // PUBLIC FUNCTIONS
    /**
     * Initialize CardDetector within specific pre built-in model package.
     */
    fun initialize(modelPath: String, maxBoundingBox:Int): Int {
        return initializeModel(modelPath = modelPath, maxBoundingBox = maxBoundingBox)
    }

    fun initializeWithByteBuffer(modelBuf: ByteArray, modelSize:Int, labelBuf: ByteArray, labelSize:Int, maxBoundingBox: Int): Int {
        return initializeModel(modelBuf = modelBuf, modelSize = modelSize, labelBuf = labelBuf, labelSize = labelSize, maxBoundingBox = maxBoundingBox)
    }


    /**
     * Initialize CardDetector Model
     */
    fun initializeModel(modelPath:String? = null, modelBuf:ByteArray? = null, modelSize:Int = 0, labelBuf:ByteArray? = null, labelSize:Int = 0, maxBoundingBox:Int): Int {

        // Re-initializing stops the inference thread and releases the previous detector before a new
        // one is created; predict calls return ILLEGAL_CALL until the new one is ready.
        if (detector != null) {
            isInitialized = false
            stopBackgroundThread()
            detector?.finalize()
            detector = null
        }


        Log.i(TAG,"Prepare Detector[${device}, ${modelType}, numThreads=${numThreads}]")
        detector = Detector.create(modelType, device, numThreads, maxBoundingBox)

        // Stays FAILURE when Detector.create returns null.
        var ret_code = CardRecognizerResult.CARD_RECOGNIZER_FAILURE.ecode
        if (detector != null) {
            try {
                detector?.initialize(modelPath,modelBuf,modelSize, labelBuf, labelSize)
                // The model input is square, so both sides take inputSize.
                inputWidth = detector?.inputSize!!
                inputHeight = detector?.inputSize!!

                // Rotate capture image to align with Tensor Image
                cropToFrameRotateTransform = Matrix()
                // Flips the y axis as y' = 1 - y and leaves x unchanged. mapRect keeps edges
                // ordered, so a box with top 0.2 and bottom 0.5 becomes top 0.5, bottom 0.8. The
                // +1 shift only fits coordinates in the 0..1 range.
                cropToFrameRotateTransform.postScale(1.0f, -1.0f)
                cropToFrameRotateTransform.postTranslate(0.0f,+1.0f)

                startBackgroundThread()

                // Set only after the detector and thread are ready. The predict calls return
                // ILLEGAL_CALL until then.
                isInitialized = true

                ret_code = CardRecognizerResult.CARD_RECOGNIZER_SUCCESS.ecode
            } catch (e:ModelURLParseException) {
                ret_code = CardRecognizerResult.CARD_RECOGNIZER_INVALID_PARAM.ecode
                Log.e(TAG, e.message.toString(), e)
            } catch (e:ModelURLOpenException) {
                ret_code = CardRecognizerResult.CARD_RECOGNIZER_MISSING_MODEL_FILE.ecode
                Log.e(TAG, e.message.toString(), e)
            } catch (e:ModelInputStreamException) {
                ret_code = CardRecognizerResult.CARD_RECOGNIZER_INVALID_MODEL_FILE.ecode
                Log.e(TAG, e.message.toString(), e)
            } catch (e:ModelFileLoadException) {
                ret_code = CardRecognizerResult.CARD_RECOGNIZER_INVALID_MODEL_FILE.ecode
                Log.e(TAG, e.message.toString(), e)
            } catch (e:ModelBufferAllocationException) {
                ret_code = CardRecognizerResult.CARD_RECOGNIZER_FAILURE.ecode
                Log.e(TAG, e.message.toString(), e)
            } catch (e:IOException) {
                ret_code = CardRecognizerResult.CARD_RECOGNIZER_FAILURE.ecode
                Log.e(TAG, e.message.toString(), e)
            }
        }

        return ret_code
    }

    /**
     * Start predict
     */
    fun predictWithByteBuffer(frame: ByteArray, width: Int, height: Int, channels:Int, screenOrientation: InputImageOrientation): Int {

        if (isInitialized == false)
            return CardRecognizerResult.CARD_RECOGNIZER_ILLEGAL_CALL.ecode

        // Allocated for the frame size and reused while it stays the same; released in finalize.
        if (captureInput == null || captureInput!!.width != width || captureInput!!.height != height) {
            captureInput = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        }

        // ready to predict?
        if (queueInput.size() <= MAX_AVAILABLE_REQUEST_QUEUE_SIZE) {
            // captureInput has the frame's size. For ARGB_8888 the frame needs width
            // * height * 4 bytes (640x480 needs 1,228,800), or copyPixelsFromBuffer throws.
            captureInput!!.copyPixelsFromBuffer(ByteBuffer.wrap(frame))

            // Create model input buffer
            val bmp = Bitmap.createBitmap(inputWidth, inputHeight, Bitmap.Config.ARGB_8888)

            CardRecognizerImageUtils.resizeCaptureImage(captureInput!!, bmp,
                    width,
                    height,
                    bmp.width,
                    bmp.height,
                    screenOrientation
            )

            queueInput.put(bmp)

            stateManager.processingTask()


            runInferenceAsync()
        } else {
            Log.i(TAG, "Request queue busy: ${queueInput.size()}")
            return CardRecognizerResult.CARD_RECOGNIZER_PREDICTION_REQUEST_BUSY.ecode
        }

        return CardRecognizerResult.CARD_RECOGNIZER_SUCCESS.ecode
    }

    /**
     * Start predict
     */
    fun predictWithByteBufferCoroutine(frame: ByteArray, width: Int, height: Int, channels:Int, screenOrientation: InputImageOrientation): Int {

        if (isInitialized == false)
            return CardRecognizerResult.CARD_RECOGNIZER_ILLEGAL_CALL.ecode

        if (captureInput == null || captureInput!!.width != width || captureInput!!.height != height) {
            captureInput = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        }

        // ready to predict?
        if (queueInput.size() <= MAX_AVAILABLE_REQUEST_QUEUE_SIZE) {
            captureInput!!.copyPixelsFromBuffer(ByteBuffer.wrap(frame))

            // Create model input buffer
            val bmp = Bitmap.createBitmap(inputWidth, inputHeight, Bitmap.Config.ARGB_8888)

            CardRecognizerImageUtils.resizeCaptureImage(captureInput!!, bmp,
                    width,
                    height,
                    bmp.width,
                    bmp.height,
                    screenOrientation
            )

            queueInput.put(bmp)

            stateManager.processingTask()

            scope.launch {
                // Wait on background data process
                var localBmp = queueInput.take()

                // Choke point
                val results = mutex.withLock {
                    detector?.recognizeImage(localBmp!!)
                }

                if (results != null) {
                    Log.i(
                            TAG,
                            "${results[0].title}, score: ${results[0].confidence}"
                    )
                    processResults(results)
                    stateManager.completedTask()
                }

                if (results == null) {
                    Log.i(TAG, "predict failed...")
                    queueOutput.put("{\"ecode\":\"PREDICTION_FAILURE\"}")
                }

                localBmp?.recycle()
                localBmp = null
            }
        } else {
            Log.i(TAG, "Request queue busy: ${queueInput.size()}")
            return CardRecognizerResult.CARD_RECOGNIZER_PREDICTION_REQUEST_BUSY.ecode
        }

        return CardRecognizerResult.CARD_RECOGNIZER_SUCCESS.ecode
    }
    /**
     * Check the length of the next predicted result string of the current request queue if exists.
     * @return The length of the predicted result string, otherwise zero.
     */
    fun getPredictionResultSize(): Long {
        if (queueOutput.isEmpty()) {
            return 0
        }

        val f = queueOutput.front()
        if ( f  != null ) {
            return f!!.length.toLong()
        }

        return 0
    }

    /**
     * Copy the UTF-8 encoded predicted result of the current request queue into [buf] if exists.
     * @return A result code of the copy.
     */
    fun getPredictionResultWithByteBuffer(buf: ByteArray?, size:Int): Int {
        if (queueOutput.isEmpty()) {
            return CardRecognizerResult.CARD_RECOGNIZER_RESULT_NONE.ecode
        }

        // The result is only looked at here and is removed once the buffer has passed the checks.
        var v = queueOutput.front()
        if ( v  != null ) {
            // Validate buffer
            if(buf == null )
                return CardRecognizerResult.CARD_RECOGNIZER_INVALID_PARAM.ecode
            if (buf.size < size) {
                return CardRecognizerResult.CARD_RECOGNIZER_INVALID_PARAM.ecode
            }
            queueOutput.take()
            val ubytearray = v!!.toByteArray()
            // Copies the first size bytes of the UTF-8 encoding; copyInto throws if size is larger
            // than that encoding.
            ubytearray.copyInto(buf, endIndex = size)
            return CardRecognizerResult.CARD_RECOGNIZER_SUCCESS.ecode
        }

        return CardRecognizerResult.CARD_RECOGNIZER_RESULT_NONE.ecode
    }

    /**
     * Retrieve the UTF-8 encoded predicated result of the current request queue if exists.
     * @return The result of prediction as UTF-8 String, otherwise a failure message.
     */
    fun getPredictionResult(): String {
        if (!queueOutput.isEmpty()) {
            val v = queueOutput.take()
            if ( v  != null ) {
                // Of the result getters, only this one reports doneTask to the state manager.
                stateManager.doneTask()
                return v
            }
        }

        // An empty queue gives the same JSON that a failed prediction queues.
        return "{\"ecode\":\"PREDICTION_FAILURE\"}"
    }



    /**
     * Retrieve specific state of CardDetector.
     * @return A state code of the current request queue.
     */
    fun getState(): Int {
        stateManager.showStatus()
        return stateManager.getCurrentState().state
    }


    // PRIVATE

    /**
     * Runs one queued prediction on the background thread.
     */
    private fun runInferenceAsync() {
        runInBackground(
                Runnable {
                    // Without a permit this run takes nothing, and the bitmap stays queued for a
                    // later run.
                    if (semaphore.tryAcquire()) {
                        var results:List<Detector.Recognition>? = null

                        // Wait on background data process
                        val localBmp = queueInput.take()

                        // Core predict
                        results = detector?.recognizeImage(localBmp!!)

                        if (results != null) {
                            Log.i(
                                    TAG,
                                    "${results[0].title}, score: ${results[0].confidence}"
                            )
                            processResults(results!!)
                            stateManager.completedTask()
                        }

                        if (results == null) {
                            Log.i(TAG, "predict failed...")
                            queueOutput.put("{\"ecode\":\"PREDICTION_FAILURE\"}")
                        }

                        localBmp?.recycle()
                        semaphore.release()
                    }
                }
        )
    }

    private fun processResults(results: List<Detector.Recognition>) {
        val gson = Gson()
        val msg = PredictionResultMessage()
        // ecode 0 marks a successful prediction in the JSON. Each kept box adds x, y, width,
        // height, label and score.
        msg.ecode = PredictionResult.PREDICTION_SUCCESS.ecode
        for (r in results) {
            val loc = r.getLocation()
            // The threshold is inclusive, so a score of exactly 0.5 is kept.
            if(r.confidence!! >= MINIMUM_CARDS_CONFIDENCE) {

                var rect: MutableMap<String, Any?> = HashMap()

                // mapRect rewrites loc in place, so the Recognition itself now holds the flipped
                // box. Mapping the same list a second time would flip it back.
                cropToFrameRotateTransform.mapRect(loc)

                rect.put("x",loc.left)
                rect.put("y",loc.top)
                rect.put("width",loc.right- loc.left)
                rect.put("height",loc.bottom- loc.top)
                rect.put("label", r.title!!)
                rect.put("score", r.confidence)
                (msg.results as ArrayList<Any>).add(rect)

                Log.i(TAG, "\t=> cardId: ${r.title}, confidence: ${r.confidence}")
            }

        }


        var jsonTxt = gson.toJson(msg)
        queueOutput.put(jsonTxt)
    }

    /**
     * Starts a background thread and its {@link Handler}.
     */
    private fun startBackgroundThread() {
        handlerThread = HandlerThread("Inference")
        handlerThread?.start()
        handler = Handler(handlerThread!!.looper)
    }

    /**
     * Stops the background thread and its {@link Handler}.
     */
    private fun stopBackgroundThread() {
        // quitSafely lets messages that are already due finish, and join waits for the thread to
        // end. On interruption the fields keep their values.
        handlerThread?.quitSafely()
        try {
            handlerThread?.join()
            handlerThread = null
            handler = null
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

    }


    @Synchronized
    fun runInBackground(r: Runnable) {
        if (handler != null) {
            handler!!.post(r)
        }
    }
}
