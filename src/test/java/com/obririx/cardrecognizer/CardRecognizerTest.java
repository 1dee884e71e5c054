/*
 * Robolectric tests that load small models written by TinyModels into a temporary folder and check
 * the classifier and detector end to end. Each test gets a fresh models folder and a
 * CardRecognizer whose two models are finalized afterwards. Models come from a file URI, from a
 * folder inside a zipped package, or from byte buffers. Frames are synthetic 90x60 RGBA images,
 * and the JSON from CardRecognizerExample.predict is checked for labels, box coordinates and
 * orientation handling. Other tests check error codes, calls without a loaded model, and finalize
 * against queued predictions.
 */
package com.obririx.cardrecognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obririx.cardrecognizer.common.InputImageOrientation;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlinx.coroutines.sync.Mutex;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The card recognizer's jobs through CardRecognizer as the game calls it, on the models of TinyModels. */
@RunWith(RobolectricTestRunner.class)
public class CardRecognizerTest {
    /**
     * Colours as 0xRRGGBB values.
     */
    private static final int BLACK = 0x000000, GREEN = 0x00FF00, MAGENTA = 0xFF00FF;
    /**
     * Return codes the tests expect from the initialize and predict calls and from the state
     * getters.
     */
    private static final int ILLEGAL_CALL = -3, INVALID_PARAM = -2, MISSING_MODEL_FILE = -4, READY = 0;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit creates a new test instance for each test method, so every test starts with its own
     * recognizer.
     */
    private final CardRecognizer recognizer = new CardRecognizer();
    private File models;

    @Before
    public void writeModels() throws Exception {
        models = tmp.newFolder("models");
        TinyModels.write(models);
    }

    @After
    public void release() {
        // Runs after every test, including failed ones, so no model stays loaded.
        recognizer.finalizeClassifier();
        recognizer.finalizeDetector();
    }

    /** A 90x60 RGBA frame, black with a block of colour over [x0, x1) x [y0, y1). */
    private static byte[] frame(int colour, int x0, int y0, int x1, int y1) {
        // Four bytes per pixel in R, G, B, A order, with alpha always 0xFF; pixel i sits at column
        // i % 90 and row i / 90, row 0 being the top. For example, frame(GREEN, 30, 0, 60, 20)
        // paints columns 30 to 59 of rows 0 to 19.
        byte[] rgba = new byte[90 * 60 * 4];
        for (int i = 0; i < 90 * 60; i++) {
            int x = i % 90, y = i / 90;
            int c = x >= x0 && x < x1 && y >= y0 && y < y1 ? colour : BLACK;
            rgba[i * 4] = (byte) (c >> 16);
            rgba[i * 4 + 1] = (byte) (c >> 8);
            rgba[i * 4 + 2] = (byte) c;
            rgba[i * 4 + 3] = (byte) 0xFF;
        }
        return rgba;
    }

    private JsonArray predict(boolean detector, byte[] rgba, int orientation) throws Exception {
        // Runs one prediction through the example wrapper, checks that it reported ecode 0 and
        // left the chosen model READY, then returns the results array.
        JsonObject json = JsonParser.parseString(
                CardRecognizerExample.predict(recognizer, detector, rgba, 90, 60, orientation)).getAsJsonObject();
        assertEquals(0, json.get("ecode").getAsInt());
        assertEquals(READY, detector ? recognizer.getDetectorState() : recognizer.getClassifierState());
        return json.getAsJsonArray("results");
    }

    private static void assertClass(JsonArray results, String mrk) {
        // The classifier is expected to return three entries; only the first is checked, with a
        // label of the mrk code plus "_1" and version "1".
        assertEquals(3, results.size());
        JsonObject top = results.get(0).getAsJsonObject();
        assertEquals(mrk + "_1", top.get("label").getAsString());
        assertEquals(mrk, top.get("mrk").getAsString());
        assertEquals("1", top.get("ver").getAsString());
        assertTrue(top.get("score").getAsFloat() > 0.99f);
    }

    /** Boxes come as x, y (measured up from the bottom), width, height, in parts of the frame. */
    private static void assertBox(JsonArray results, String label, float x, float y) {
        assertEquals(1, results.size());
        JsonObject box = results.get(0).getAsJsonObject();
        assertEquals(label, box.get("label").getAsString());
        assertTrue(box.get("score").getAsFloat() > 0.99f);
        // Every box is a third of the frame each way: for frame(GREEN, 30, 0, 60, 20), x is 30/90
        // = 1/3, and the block's lower edge is 40 rows above the bottom, so y = 40/60 = 2/3.
        float[] expected = {x, y, 1 / 3f, 1 / 3f};
        String[] keys = {"x", "y", "width", "height"};
        for (int i = 0; i < 4; i++) {
            assertEquals(keys[i], expected[i], box.get(keys[i]).getAsFloat(), 1e-4f);
        }
    }

    private byte[] labelMap(String labels) throws Exception {
        // Reads the label file from the models folder line by line and has TinyModels turn the
        // lines into the byte array that the byte-buffer initializers take.
        return TinyModels.labelMap(Files.readAllLines(new File(models, labels).toPath()));
    }

    @Test
    public void classifierFromFolder() throws Exception {
        // The folder is given as a file URI; the same folder as a plain path is rejected, as
        // modelFolderErrors checks.
        assertEquals(0, recognizer.initializeClassifier(models.toURI().toString()));
        // A fully green frame is expected to be class 1001, and a fully magenta one 1002.
        assertClass(predict(false, frame(GREEN, 0, 0, 90, 60), 0), "1001");
    }

    @Test
    public void classifierFromBuffers() throws Exception {
        byte[] model = Files.readAllBytes(new File(models, TinyModels.CLASSIFIER).toPath());
        byte[] labels = labelMap(TinyModels.CLASSIFIER_LABELS);
        assertEquals(0, recognizer.initializeClassifierWithByteBuffer(model, model.length, labels, labels.length));
        assertClass(predict(false, frame(MAGENTA, 0, 0, 90, 60), 0), "1002");
    }

    @Test
    public void detectorFromStreamingAssets() throws Exception {
        File apk = tmp.newFile("app.apk");
        // Packs every model file under assets/models in a zip named app.apk; the detector is then
        // loaded through a jar: URL pointing at that folder inside it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (File file : models.listFiles()) {
                zip.putNextEntry(new ZipEntry("assets/models/" + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
            }
        }
        assertEquals(0, recognizer.initializeDetector("jar:" + apk.toURI() + "!/assets/models", 5));
        // The top middle of the frame.
        assertBox(predict(true, frame(GREEN, 30, 0, 60, 20), 0), "green", 1 / 3f, 2 / 3f);
    }

    @Test
    public void detectorFromBuffers() throws Exception {
        byte[] model = Files.readAllBytes(new File(models, TinyModels.DETECTOR).toPath());
        byte[] labels = labelMap(TinyModels.DETECTOR_LABELS);
        // Magenta over columns 60 to 89 gives x = 60/90 = 2/3, and because the block reaches the
        // last row, y = 0.
        assertEquals(0, recognizer.initializeDetectorWithByteBuffer(model, model.length, labels, labels.length, 5));
        // The bottom right of the frame.
        assertBox(predict(true, frame(MAGENTA, 60, 40, 90, 60), 0), "magenta", 2 / 3f, 0);
    }

    @Test
    public void orientationTurnsThenMirrorsTheFrame() throws Exception {
        // Turning the 90x60 frame a quarter clockwise gives a 60x90 one in which the block spans
        // columns 40 to 59 and rows 30 to 59. Mirroring moves it to columns 0 to 19, so x = 0, and
        // its lower edge is 30 rows above the bottom, so y = 30/90 = 1/3.
        assertEquals(0, recognizer.initializeDetector(models.toURI().toString(), 5));
        // LEFT_FLIPPED: the top middle turns a quarter clockwise to the right middle, then mirrors to the left.
        assertBox(predict(true, frame(GREEN, 30, 0, 60, 20), 5), "green", 0, 1 / 3f);
    }

    @Test
    public void modelFolderErrors() throws Exception {
        // An existing but empty folder counts as a missing model file, while the real folder given
        // as a plain path rather than a URI is an invalid parameter.
        String empty = tmp.newFolder("empty").toURI().toString();
        assertEquals(MISSING_MODEL_FILE, recognizer.initializeClassifier(empty));
        assertEquals(MISSING_MODEL_FILE, recognizer.initializeDetector(empty, 5));
        assertEquals(INVALID_PARAM, recognizer.initializeClassifier(models.getPath()));
        assertEquals(INVALID_PARAM, recognizer.initializeDetector(models.getPath(), 5));
    }

    @Test
    public void predictWithoutALoadedModelIsIllegal() throws Exception {
        byte[] rgba = frame(GREEN, 0, 0, 90, 60);
        // Both predict calls are refused before any initialize.
        assertEquals(ILLEGAL_CALL, recognizer.predictClassWithByteBuffer(rgba, 90, 60, 4, 0));
        assertEquals(ILLEGAL_CALL, recognizer.predictCoordWithByteBuffer(rgba, 90, 60, 4, 0));
        // again once initialized and finalized
        String folder = models.toURI().toString();
        assertEquals(0, recognizer.initializeClassifier(folder));
        assertEquals(0, recognizer.initializeDetector(folder, 5));
        recognizer.finalizeClassifier();
        recognizer.finalizeDetector();
        assertEquals(ILLEGAL_CALL, recognizer.predictClassWithByteBuffer(rgba, 90, 60, 4, 0));
        assertEquals(ILLEGAL_CALL, recognizer.predictCoordWithByteBuffer(rgba, 90, 60, 4, 0));
        // and once a second initialize failed
        assertEquals(0, recognizer.initializeClassifier(folder));
        assertEquals(0, recognizer.initializeDetector(folder, 5));
        String empty = tmp.newFolder("empty").toURI().toString();
        // A failed initialize leaves no model loaded even though a working one was loaded just
        // before, so predictions are refused again.
        assertEquals(MISSING_MODEL_FILE, recognizer.initializeClassifier(empty));
        assertEquals(MISSING_MODEL_FILE, recognizer.initializeDetector(empty, 5));
        assertEquals(ILLEGAL_CALL, recognizer.predictClassWithByteBuffer(rgba, 90, 60, 4, 0));
        assertEquals(ILLEGAL_CALL, recognizer.predictCoordWithByteBuffer(rgba, 90, 60, 4, 0));
    }

    private static JsonArray results(String json) {
        return JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("results");
    }

    private static void pause() {
        // Sleeps 300 ms; an interrupt is rethrown unchecked so the method fits both a Runnable and
        // a thread body.
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Finalize, called while accepted requests still wait for the worker, lets them finish before it frees the model. */
    @Test
    public void finalizeLetsAcceptedPredictionsFinish() throws Exception {
        String folder = models.toURI().toString();
        InputImageOrientation up = InputImageOrientation.UP;
        byte[] card = frame(GREEN, 0, 0, 90, 60), cards = frame(GREEN, 30, 0, 60, 20);
        CardClassifier classifier = new CardClassifier();
        CardDetector detector = new CardDetector();
        // The same classifier and detector run both rounds, so the second round also shows that
        // they can be initialized again after finalize.
        for (boolean coroutine : new boolean[] {false, true}) {
            assertEquals(0, classifier.initialize(folder));
            assertEquals(0, detector.initialize(folder, 5));
            if (coroutine) {
                // the coroutine requests wait for the recognizer's lock
                for (Object owner : new Object[] {classifier, detector}) {
                    // The private mutex is read by reflection and locked here, so the coroutine
                    // predictions are accepted but must wait; the helper thread unlocks it after
                    // 300 ms, after finalize has been called.
                    Field field = owner.getClass().getDeclaredField("mutex");
                    field.setAccessible(true);
                    Mutex mutex = (Mutex) field.get(owner);
                    assertTrue(mutex.tryLock(null));
                    new Thread(() -> {
                        pause();
                        mutex.unlock(null);
                    }).start();
                }
                assertEquals(0, classifier.predictWithByteBufferCoroutine(card, 90, 60, 4, up));
                assertEquals(0, detector.predictWithByteBufferCoroutine(cards, 90, 60, 4, up));
            } else {
                // the inference threads are busy
                classifier.runInBackground(CardRecognizerTest::pause);
                detector.runInBackground(CardRecognizerTest::pause);
                assertEquals(0, classifier.predictWithByteBuffer(card, 90, 60, 4, up));
                assertEquals(0, detector.predictWithByteBuffer(cards, 90, 60, 4, up));
            }
            // finalize is called while both accepted requests are still waiting, yet the results
            // read right after it must be the full predictions, so finalize has to let them finish
            // before freeing the models.
            classifier.finalize();
            detector.finalize();
            assertClass(results(classifier.getPredictionResult()), "1001");
            assertBox(results(detector.getPredictionResult()), "green", 1 / 3f, 2 / 3f);
        }
    }
}
