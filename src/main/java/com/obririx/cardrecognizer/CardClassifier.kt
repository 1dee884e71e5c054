/*
 * Wraps an image classifier behind a status-code API: the caller initializes a model, submits raw
 * frames, then polls for JSON results. Initialization loads the model, reads its input size and
 * starts a single worker thread. Each predict call copies the frame into a bitmap, scales and
 * rotates it to the model's input size, and puts it on an input queue. Inference then runs off the
 * caller's thread, either as a mutex-guarded coroutine or as a runnable posted to the worker
 * thread, and pushes a JSON string onto an output queue. Callers drain that queue through
 * predictionResultSize and predictionResult, and call finalize to stop work and free bitmaps and
 * the model.
 */
package com.obririx.cardrecognizer

import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.HandlerThread

import com.google.gson.Gson
import com.obririx.cardrecognizer.classifier.Classifier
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

import java.io.IOException
import java.nio.ByteBuffer
import java.util.HashMap
import java.util.concurrent.Semaphore

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Being a CoroutineScope lets predictWithByteBufferCoroutine call launch directly, so every
 * launched block becomes a child of job, which finalize waits on.
 */
class CardClassifier : CoroutineScope {

    /**
     * Set by startBackgroundThread and cleared by stopBackgroundThread; while handler is null,
     * runInBackground posts nothing because of the safe call.
     */
    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null

    private val logTag = "CardClassifier"
    private var device : Classifier.Device = Classifier.Device.NNAPI
    private val modelType : Classifier.Model = Classifier.Model.FLOAT
    /**
     * Reused across predict calls while the caller's width and height stay the same.
     */
    private var captureInput: Bitmap? = null
    private val numThreads: Int = 4
    /**
     * Replaced by the classifier's imageSizeX during initializeModel; every resized frame is
     * allocated at inputWidth x inputHeight.
     */
    private var inputWidth: Int = 128 // maybe modify by 'initialize'
    private var inputHeight: Int = 128 // maybe modify by 'initialize'
    /**
     * Upper bound on the number of entries written into each result JSON.
     */
    private var topK: Int = 3
    private var classifier: Classifier? = null
    private var isInitialized: Boolean = false

    private var dumpCounter: Long = 0
    /**
     * Parent of every coroutine launched for prediction; finalize joins its children before
     * freeing resources.
     */
    private val job: CompletableJob = Job()
    /**
     * Serializes recognizeImage between coroutines, since several can run at once on
     * Dispatchers.Default.
     */
    private val mutex = Mutex()

    private val queueInput = PredictionIoQueue<Bitmap>()
    /**
     * Holds one JSON string per finished inference, in the order they are put; predictionResult
     * removes them.
     */
    private val queueOutput = PredictionIoQueue<String>()

    private var stateManager: StateManager = StateManager()
    private var dumpCountMax: Int = 30
    private var dumpDir: String  = ""
    /**
     * The busy check uses ">", so up to three frames can wait: a size of 2 still accepts a third
     * frame, and a size of 3 rejects the next one.
     */
    private val MAX_AVAILABLE_REQUEST_QUEUE_SIZE = 2
    private val MAX_AVAILABLE_BACKGROUND_THREADS = 3
    /**
     * Fair semaphore; runInferenceAsync runs a step only when tryAcquire gets a permit, and
     * releases the permit after the result is queued.
     */
    private val semaphore = Semaphore(MAX_AVAILABLE_BACKGROUND_THREADS, true)

    /**
     * launch(Dispatchers.Default) overrides the Main dispatcher here, so inference runs on the
     * default pool while staying a child of job.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * The public wrappers pass either modelPath alone or the model and label buffers; the return
     * is an ecode that is SUCCESS only when classifier.initialize returns without throwing.
     */
    private fun initializeModel(
        modelPath: String? = null,
        modelBuf: ByteArray? = null,
        modelSize: Int = 0,
        labelBuf: ByteArray? = null,
        labelSize: Int = 0): Int {

        // Initializing the classifier and all required members.
        if (classifier != null) {
            // Re-initializing stops the worker and releases the previous classifier before a new one
            // is created; predict calls return ILLEGAL_CALL until the new one is ready.
            isInitialized = false
            stopBackgroundThread()
            classifier?.finalize()
            classifier = null
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            device = Classifier.Device.CPU
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                device = Classifier.Device.CPU
            }
        }

        if (device == Classifier.Device.GPU
            && modelType == Classifier.Model.QUANTIZED) {
            return  CardRecognizer.CardRecognizerResult.CARD_RECOGNIZER_INVALID_PARAM.ecode
        }

        // If create yields null, the block below is skipped and FAILURE is returned.
        classifier = Classifier.create(
            modelType, device, numThreads
        )

        /* initialize result */
        var result = CardRecognizer.CardRecognizerResult.CARD_RECOGNIZER_FAILURE.ecode

        /* get model image size */
        if (classifier!= null) {
            // The input size is read before the model is loaded, and predict calls use it to size
            // the resized bitmap.
            inputWidth = classifier?.imageSizeX!!
            inputHeight = classifier?.imageSizeY!!

            /* invoke interpreter and initializeimage classifier */
            try {
                classifier?.initialize(
                    modelPath, modelBuf,
                    modelSize, labelBuf, labelSize
                )
                /* allocate worker thread */
                startBackgroundThread()

                // Set last, so predict calls keep returning ILLEGAL_CALL until both the model and
                // the worker thread are ready.
                isInitialized = true
                result = CardRecognizer.CardRecognizerResult.CARD_RECOGNIZER_SUCCESS.ecode
            } catch (e: ModelURLParseException) {
                result = CardRecognizer.CardRecognizerResult.CARD_RECOGNIZER_INVALID_PARAM.ecode
            } catch (e: ModelURLOpenException) {
                result = CardRecognizer.CardRecognizerResult.CARD_RECOGNIZER_MISSING_MODEL_FILE.ecode
            } catch (e: ModelInputStreamException) {
                result = CardRecognizer.CardRecognizerResult.CARD_RECOGNIZER_INVALID_MODEL_FILE.ecode
            } catch (e: ModelFileLoadException) {
                result = CardRecognizer.CardRecognizerResult.CARD_RECOGNIZER_INVALID_MODEL_FILE.ecode
            } catch (e: ModelBufferAllocationException) {
                result = CardRecognizer.CardRecognizerResult.CARD_RECOGNIZER_FAILURE.ecode
            } catch (e: IOException) {
                result = CardRecognizer.CardRecognizerResult.CARD_RECOGNIZER_FAILURE.ecode
            }
        }

        return result
    }

    /**
     * SUCCESS only means the frame was queued; the recognition arrives later through
     * predictionResult.
     */
    fun predictWithByteBufferCoroutine(
        frame: ByteArray, width: Int, height: Int,
        channels: Int, orientation: InputImageOrientation
    ): Int{
        if(!isInitialized) {
            return  CardRecognizer.CardRecognizerResult.CARD_RECOGNIZER_ILLEGAL_CALL.ecode
        }
        // initalize captureInput
        if (captureInput == null || captureInput!!.width != width || captureInput!!.height != height) {
            // captureInput is sized by the call's width and height and reused while they stay the
            // same. The frame must match that size in ARGB_8888 (4 bytes per pixel), e.g. 640x480
            // needs 1,228,800 bytes, or copyPixelsFromBuffer throws.
            captureInput = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        }
        // The check comes before the pixel copy and resize, so a rejected frame costs no scaling
        // work.
        if(queueInput.size() > MAX_AVAILABLE_REQUEST_QUEUE_SIZE) {// enqueue fails
            return CardRecognizer.CardRecognizerResult.CARD_RECOGNIZER_PREDICTION_REQUEST_BUSY.ecode
        }

        // copy capture Image
        captureInput!!.copyPixelsFromBuffer(ByteBuffer.wrap(frame))
        // resizing image
        val resized = Bitmap.createBitmap(inputWidth, inputHeight, Bitmap.Config.ARGB_8888)
        // resize and rotate (portrait<-->landscape)
        CardRecognizerImageUtils.resizeCaptureImage(
            captureInput!!, resized, width, height, resized.width,
            resized.height, orientation)

        // Each accepted frame is matched by exactly one launched consumer below, which takes the
        // frame at the head of the queue.
        queueInput.put(resized)

        // The StateManager gets processingTask when a frame is accepted, completedTask when a list
        // of recognitions is turned into JSON, and doneTask when a caller reads a result.
        stateManager.processingTask()

        // enqueue image, non-blocking api.
        launch(Dispatchers.Default) {
            // consumes image
            var capturedFrame = queueInput.take()
            var results : List<Classifier.Recognition>? = null

            /** thread safe section lock */
            mutex.withLock {
                // invoke inference
                results = classifier?.recognizeImage(capturedFrame!!)
            }

            // When no list came back, a failure string is queued instead, so the caller still
            // finds an entry to read for this request.
            if(results != null) {
                processResults(results!!)
                stateManager.completedTask()
            }
            if(results == null) {
                queueOutput.put("{\"ecode\":\"PREDICTION_FAILURE\"}")
            }

            // The resized bitmap is used only once, so its pixels are freed as soon as inference
            // ends.
            capturedFrame?.recycle()
            capturedFrame = null
        }

        return CardRecognizer.CardRecognizerResult.CARD_RECOGNIZER_SUCCESS.ecode
    }


    /**
     * Posts one inference step to the worker thread; the step takes a frame, runs recognizeImage,
     * and queues a JSON string while holding a semaphore permit.
     */
    private fun runInferenceAsync() {
        runInBackground {
            if (semaphore.tryAcquire()) {
                // consumes image
                var capturedFrame = queueInput.take()
                var results : List<Classifier.Recognition>? = null

                // Runs on the Inference HandlerThread, which executes posted runnables one after
                // another.
                results = classifier?.recognizeImage(capturedFrame!!)
                if(results != null) {
                    processResults(results!!)
                    stateManager.completedTask()
                }
                if(results == null) {
                    queueOutput.put("{\"ecode\":\"PREDICTION_FAILURE\"}")
                }

                capturedFrame?.recycle()
                capturedFrame = null
                semaphore.release()
            }
        }
    }

    /**
     * Same intake as predictWithByteBufferCoroutine, but inference is handed to the HandlerThread
     * through runInferenceAsync instead of a coroutine.
     */
    fun predictWithByteBuffer(frame: ByteArray, width: Int, height: Int,
                              channels: Int, orientation: InputImageOrientation): Int {
            if(!isInitialized) {
                return  CardRecognizer.CardRecognizerResult.CARD_RECOGNIZER_ILLEGAL_CALL.ecode
            }

            // initalize captureInput
            if (captureInput == null || captureInput!!.width != width || captureInput!!.height != height) {
                captureInput = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            }

            if(queueInput.size() > MAX_AVAILABLE_REQUEST_QUEUE_SIZE) {
                return CardRecognizer.CardRecognizerResult.CARD_RECOGNIZER_PREDICTION_REQUEST_BUSY.ecode
            }

            // copy capture Image
            captureInput!!.copyPixelsFromBuffer(ByteBuffer.wrap(frame))
            // resizing image
            val resized = Bitmap.createBitmap(inputWidth, inputHeight, Bitmap.Config.ARGB_8888)
            // resize and rotate (portrait<-->landscape)
            CardRecognizerImageUtils.resizeCaptureImage(
                captureInput!!, resized, width, height, resized.width,
                resized.height, orientation)

            queueInput.put(resized)

            stateManager.processingTask()

            runInferenceAsync()

            return CardRecognizer.CardRecognizerResult.CARD_RECOGNIZER_SUCCESS.ecode
    }

    /**
     * Posting does not wait for the runnable to run; the lock only serializes the posting itself.
     */
    @Synchronized
    fun runInBackground(r: Runnable) {
        handler?.post(r)
    }

    fun setDumpDir(dumpDir: String) {
        this.dumpDir = dumpDir
    }

    /**
     * Builds one PredictionResultMessage from the leading recognitions, serializes it with Gson
     * and queues the string.
     */
    private fun processResults(results: List<Classifier.Recognition>) {
        val gson = Gson()
        val message = PredictionResultMessage()

        // check topK size is greater than results size
        var count = topK
        // For example, with topK 3 and two recognitions, count becomes 2 and only indices 0 and 1
        // are read.
        if(count > results.size) {
            count = results.size
        }
        // convert List<Classifier.Recognition> to json
        message.ecode = PredictionResult.PREDICTION_SUCCESS.ecode
        for (i in 0..count-1) {
            var resultMap = HashMap<String, Any>()
            val label = results.get(i).title
            val score = results.get(i).confidence
            // Split label. e.g. 1234_56 -> [1234, 56]
            val labels: List<String>? = label?.split("_")

            // Each label needs at least one underscore, because get(1) reads the second part; for
            // "1234_56_7", mrk is "1234", ver is "56" and "7" is dropped.
            val mrk = labels?.get(0)
            val ver = labels?.get(1)

            // A null title or confidence throws here, because of the non-null assertions.
            resultMap.put("label", label!!)
            resultMap.put("mrk", mrk!!)
            resultMap.put("score", score!!)
            resultMap.put("ver", ver!!)
            message.results.add(resultMap)
        }

        var jsonStr: String
        try {
            jsonStr =  gson.toJson(message)
        } catch (e: IllegalArgumentException) {
            jsonStr = "{\"ecode\":\"PREDICTION_FAILURE\"}"
        }

        // put string into the output queue
        queueOutput.put(jsonStr)
    }

    /**
     * Removes one entry per read. An empty queue returns the failure string without calling
     * doneTask, so that case can only be told apart from a failed inference by checking
     * predictionResultSize first.
     */
    val predictionResult: String
        get()  {
            var str : String = "{\"ecode\":\"PREDICTION_FAILURE\"}"
            if(!queueOutput.isEmpty()) {
                var jsonStr = queueOutput.take()
                if(jsonStr != null) {
                    str = jsonStr
                    stateManager.doneTask()
                }
            }
            return str
        }

    /**
     * Peeks at the head without removing it, so a caller can size a buffer before reading. The
     * count is UTF-16 characters; for example, {"ecode":"PREDICTION_FAILURE"} gives 30.
     */
    val predictionResultSize: Long
        get()  {
            if(queueOutput.isEmpty()) {
                return 0
            } else {
                queueOutput.front()?.let{
                    return it.length.toLong()
                }
                return 0
            }
        }

    /**
     * The thread must be started before its looper is read, so the order of these two steps
     * matters.
     */
    private fun startBackgroundThread() {
        /* initalize handler thread */
        handlerThread = HandlerThread("Inference")
        handlerThread!!.start()
        handler = Handler(handlerThread!!.looper)
    }


    /**
     * showStatus runs on every read of state, before the current state code is returned.
     */
    val state: Int
        get()  {
            stateManager.showStatus()
            return stateManager.getCurrentState().state
        }

    /**
     * quitSafely lets messages that are already due finish, and join then waits for the thread to
     * end; if the join is interrupted, both fields keep their old values.
     */
    private fun stopBackgroundThread() {
        if(handlerThread != null) {
            handlerThread!!.quitSafely()
        }
        try {
            if(handlerThread != null) {
                handlerThread!!.join()
            }
            handlerThread = null
            handler = null
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    fun initialize(modelPath: String): Int {
        return initializeModel(modelPath)
    }
    fun initializeWithByteBuffer(modelBuf: ByteArray,
                                 modelSize: Int, labelBuf: ByteArray, labelSize: Int): Int {
        return initializeModel(modelPath = null, modelBuf = modelBuf,
                               modelSize = modelSize, labelBuf = labelBuf,
                               labelSize = labelSize)
    }

    fun finalize() {
        // The worker is stopped and the launched predictions are awaited first, so the requests
        // already accepted finish before the pending frames, captureInput and the classifier are
        // freed.
        stopBackgroundThread()
        // Blocks the calling thread until every coroutine launched by
        // predictWithByteBufferCoroutine has finished.
        runBlocking { job.children.forEach { it.join() } }
        // Frames that no consumer took are recycled here, since nothing else would free them.
        while(!queueInput.isEmpty()) {
            var bitmap = queueInput.take();
            if(bitmap != null) {
                bitmap!!.recycle()
            }
        }

        if (captureInput != null) {
            captureInput!!.recycle()
        }
        captureInput = null
        if(classifier != null) {
            classifier?.finalize()
        }
        classifier = null
        // Later predict calls return ILLEGAL_CALL until initialize or initializeWithByteBuffer
        // succeeds again.
        isInitialized = false
    }
}
