package com.obririx.cardrecognizer;

import com.obririx.cardrecognizer.utils.JarURLOpener;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Unity's part for the card recognizer: runs one PNG through the classifier or the detector the way the
 * game calls CardRecognizer (RGBA bytes, width, height, 4 channels, orientation), polls the state until
 * the result is completed and prints the result JSON. Run (see README):
 * mvn -q test -Dtest=CardRecognizerExample -Dmodel=FOLDER -Dimage=PNG [-Ddetector] [-Dbuffers] [-Dorientation=N]
 * FOLDER is a model folder URL (file:… or jar:file:…!/assets/…) or a path; -Dbuffers hands the model and
 * its labels (as a protobuf label map) over as byte buffers instead.
 */
@RunWith(RobolectricTestRunner.class)
public class CardRecognizerExample {
    static final int COMPLETED = 2;

    @Test
    public void recognize() throws Exception {
        String model = System.getProperty("model");
        File png = new File(System.getProperty("image"));
        boolean detector = System.getProperty("detector") != null;
        String folder = model.contains(":") ? model : new File(model).toURI().toString();
        BufferedImage image = ImageIO.read(png);

        CardRecognizer recognizer = new CardRecognizer();
        int init;
        if (System.getProperty("buffers") == null) {
            init = detector ? recognizer.initializeDetector(folder, 5) : recognizer.initializeClassifier(folder);
        } else {
            byte[] bytes = read(folder, detector ? TinyModels.DETECTOR : TinyModels.CLASSIFIER);
            String labels = new String(read(folder, detector ? TinyModels.DETECTOR_LABELS : TinyModels.CLASSIFIER_LABELS),
                    StandardCharsets.UTF_8);
            byte[] labelMap = TinyModels.labelMap(Arrays.asList(labels.split("\n")));
            init = detector
                    ? recognizer.initializeDetectorWithByteBuffer(bytes, bytes.length, labelMap, labelMap.length, 5)
                    : recognizer.initializeClassifierWithByteBuffer(bytes, bytes.length, labelMap, labelMap.length);
        }
        System.out.println((detector ? "detector" : "classifier") + " initialized from " + folder + ": " + init);
        String result = predict(recognizer, detector, rgba(image), image.getWidth(), image.getHeight(),
                Integer.getInteger("orientation", 0));
        System.out.println(png.getName() + " (" + image.getWidth() + "x" + image.getHeight() + "): " + result);
        recognizer.finalizeClassifier();
        recognizer.finalizeDetector();
    }

    /** One prediction as the game makes it: request, poll the state until completed, take the JSON. */
    static String predict(CardRecognizer recognizer, boolean detector, byte[] rgba, int width, int height,
                          int orientation) throws InterruptedException {
        int request = detector
                ? recognizer.predictCoordWithByteBuffer(rgba, width, height, 4, orientation)
                : recognizer.predictClassWithByteBuffer(rgba, width, height, 4, orientation);
        if (request != 0) {
            return "prediction request: " + request;
        }
        long end = System.currentTimeMillis() + 30_000;
        while ((detector ? recognizer.getDetectorState() : recognizer.getClassifierState()) != COMPLETED) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("no result in 30 s");
            }
            Thread.sleep(5);
        }
        // The game sizes its buffer by the result size, then takes the result.
        long size = detector ? recognizer.getPredictedCoordResultSize() : recognizer.getPredictedClassResultSize();
        String result = detector ? recognizer.getPredictedCoordResult() : recognizer.getPredictedClassResult();
        if (size != result.length()) {
            throw new IllegalStateException("result size " + size + " for a result of " + result.length());
        }
        return result;
    }

    static byte[] rgba(BufferedImage image) {
        byte[] bytes = new byte[image.getWidth() * image.getHeight() * 4];
        int i = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                bytes[i++] = (byte) (argb >> 16);
                bytes[i++] = (byte) (argb >> 8);
                bytes[i++] = (byte) argb;
                bytes[i++] = (byte) (argb >>> 24);
            }
        }
        return bytes;
    }

    private static byte[] read(String folder, String name) throws Exception {
        try (InputStream in = JarURLOpener.INSTANCE.open(JarURLOpener.INSTANCE.convertToURL(folder, name)).getInputStream()) {
            return in.readAllBytes();
        }
    }
}
