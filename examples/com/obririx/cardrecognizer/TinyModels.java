/*
 * Builds TensorFlow Lite model files byte by byte with a FlatBuffers builder, plus the plain and
 * protobuf label files the recognizer reads. Each TinyModels instance owns one builder and four
 * lists of table offsets (tensors, buffers, operator codes, operators); tensor() and op() append
 * to them and return list indices, which later operators use as their inputs. Because a
 * FlatBuffers table can only refer to vectors and strings built before it starts, every helper
 * builds those first, then opens its table. finish() must come last: it turns the lists into
 * vectors and closes the subgraph and model.
 */
package com.obririx.cardrecognizer;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.FlexBuffersBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the tiny float32 .tflite models and label files that the card recognizer examples and tests
 * run. Their weights make the answer for an image known, and rest on green against red + blue, so they
 * answer alike whether pixels are read R,G,B or B,G,R.
 * <ul>
 * <li>classifier: [1,128,128,3] → AVERAGE_POOL_2D → RESHAPE [1,3] → FULLY_CONNECTED → SOFTMAX: "1001_1"
 * for a green image, "1002_1" for magenta, "1003_1" for grey.</li>
 * <li>detector: [1,300,300,3] → AVERAGE_POOL_2D 100x100 → CONV_2D box encodings (zero, so each box is its
 * cell of a 3x3 grid) and CONV_2D class logits → RESHAPE → LOGISTIC → TFLite_Detection_PostProcess: a green
 * cell is found as "green", a magenta one as "magenta".</li>
 * </ul>
 */
public final class TinyModels {
    /**
     * File names that write() uses for the two models and their label files.
     */
    public static final String CLASSIFIER = "cardclassifier_mobilenetv2.tflite";
    public static final String CLASSIFIER_LABELS = "labelmap_classifier.txt";
    public static final String DETECTOR = "carddetector_mobilenetv2_ssdlite.tflite";
    public static final String DETECTOR_LABELS = "labelmap_detector.txt";
    static final String[] CLASSES = {"1001_1", "1002_1", "1003_1"};
    static final String[] DETECTIONS = {"???", "green", "magenta"};

    /**
     * Builtin operator codes from the TFLite schema, stored in the OperatorCode table as one byte.
     */
    private static final int AVERAGE_POOL_2D = 1, CONV_2D = 3, FULLY_CONNECTED = 9, LOGISTIC = 14,
            RESHAPE = 22, SOFTMAX = 25, CUSTOM = 32;
    /**
     * Builtin options union tags from the TFLite schema, telling which options table an operator
     * carries.
     */
    private static final int CONV_OPTIONS = 1, POOL_OPTIONS = 5, FC_OPTIONS = 8, SOFTMAX_OPTIONS = 9,
            RESHAPE_OPTIONS = 17;

    private final FlatBufferBuilder b = new FlatBufferBuilder();
    private final List<Integer> tensors = new ArrayList<>(), buffers = new ArrayList<>(),
            codes = new ArrayList<>(), operators = new ArrayList<>();

    /**
     * Tensors with no data point at buffer index 0, so an empty buffer must be added first, before
     * any tensor.
     */
    private TinyModels() {
        buffers.add(buffer(new float[0])); // buffer 0 stands for "no data"
    }

    /** Writes both models and their label files into folder. */
    public static void write(File folder) throws IOException {
        folder.mkdirs();
        Files.write(new File(folder, CLASSIFIER).toPath(), classifier());
        Files.write(new File(folder, CLASSIFIER_LABELS).toPath(), lines(CLASSES));
        Files.write(new File(folder, DETECTOR).toPath(), detector());
        Files.write(new File(folder, DETECTOR_LABELS).toPath(), lines(DETECTIONS));
    }

    /** The label map as the buffer initializers take it: protobuf, field 1 a repeated string. */
    public static byte[] labelMap(List<String> labels) {
        // Each label becomes tag 0x0A, a varint length and the UTF-8 bytes; "1001_1" gives 0x0A
        // 0x06 and six bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String label : labels) {
            byte[] utf8 = label.getBytes(StandardCharsets.UTF_8);
            out.write(0x0A); // field 1, length-delimited
            // Seven bits per byte, low bits first, the high bit set while more follow: a length of
            // 200 gives 0xC8 then 0x01.
            for (int n = utf8.length; ; n >>>= 7) { // varint length
                out.write(n < 0x80 ? n : (n & 0x7F) | 0x80);
                if (n < 0x80) break;
            }
            out.write(utf8, 0, utf8.length);
        }
        return out.toByteArray();
    }

    public static byte[] classifier() {
        TinyModels m = new TinyModels();
        // Logits 0.02 * (2g - r - b), its negative, and 2. ClassifierVGG16 feeds each channel less its
        // mean, so each bias adds back weight * mean.
        float[] mean = {103.939f, 116.779f, 123.68f};
        // Row i/3 of the 3x3 weights feeds logit i; the third row is zero, so that logit is its
        // bias alone.
        float[] weights = {-0.02f, 0.04f, -0.02f, 0.02f, -0.04f, 0.02f, 0, 0, 0};
        float[] bias = {0, 0, 2};
        // Row 0 gives bias 0.11878 (-2.07878 + 4.67116 - 2.4736), row 1 its negative, row 2 stays
        // 2.
        for (int i = 0; i < weights.length; i++) {
            bias[i / 3] += weights[i] * mean[i % 3];
        }
        int input = m.tensor("input", new int[] {1, 128, 128, 3});
        // A 128x128 filter with stride 128 averages the whole image into one pixel per channel; a
        // green image then yields logits 10.2, -10.2, 2, a grey one 0, 0, 2.
        int pooled = m.op(AVERAGE_POOL_2D, POOL_OPTIONS, m.pool(128), new int[] {1, 1, 1, 3}, input);
        int flat = m.op(RESHAPE, RESHAPE_OPTIONS, m.reshape(1, 3), new int[] {1, 3}, pooled);
        int logits = m.op(FULLY_CONNECTED, FC_OPTIONS, m.empty(), new int[] {1, 3}, flat,
                m.tensor("weights", new int[] {3, 3}, weights), m.tensor("bias", new int[] {3}, bias));
        int output = m.op(SOFTMAX, SOFTMAX_OPTIONS, m.softmax(), new int[] {1, 3}, logits);
        return m.finish(new int[] {input}, output);
    }

    public static byte[] detector() {
        TinyModels m = new TinyModels();
        int input = m.tensor("input", new int[] {1, 300, 300, 3});
        // A 100x100 filter and stride over 300x300 leave a 3x3 grid of cell averages.
        int cells = m.op(AVERAGE_POOL_2D, POOL_OPTIONS, m.pool(100), new int[] {1, 3, 3, 3}, input);
        // Zero weights and bias make every box encoding zero, so each decoded box equals its
        // anchor.
        int encodings = m.op(CONV_2D, CONV_OPTIONS, m.conv(), new int[] {1, 3, 3, 4}, cells,
                m.tensor("box_weights", new int[] {4, 1, 1, 3}, new float[12]),
                m.tensor("box_bias", new int[] {4}, new float[4]));
        // Inputs are scaled to -1..1. Background, then green: 8g - 4r - 4b - 4, magenta: the opposite - 4.
        int logits = m.op(CONV_2D, CONV_OPTIONS, m.conv(), new int[] {1, 3, 3, 3}, cells,
                m.tensor("class_weights", new int[] {3, 1, 1, 3}, 0, 0, 0, -4, 8, -4, 4, -8, 4),
                m.tensor("class_bias", new int[] {3}, 0, -4, -4));
        // Flattens the 3x3 grid into nine anchors in row order, matching the anchor list below.
        int boxes = m.op(RESHAPE, RESHAPE_OPTIONS, m.reshape(1, 9, 4), new int[] {1, 9, 4}, encodings);
        int flat = m.op(RESHAPE, RESHAPE_OPTIONS, m.reshape(1, 9, 3), new int[] {1, 9, 3}, logits);
        // LOGISTIC takes no options, hence tag 0 and offset 0. A green cell, scaled to (-1, 1,
        // -1), gets green logit 4 + 8 + 4 - 4 = 12; a grey cell gets -4, a score near 0.018, below
        // the 0.3 threshold.
        int scores = m.op(LOGISTIC, 0, 0, new int[] {1, 9, 3}, flat);
        float[] anchors = new float[36]; // [y centre, x centre, height, width] of each cell
        for (int cell = 0; cell < 9; cell++) {
            // Cell 5 lies in row 1, column 2: y centre 1.5 / 3 = 0.5, x centre 2.5 / 3 ≈ 0.833.
            anchors[cell * 4] = (cell / 3 + 0.5f) / 3;
            anchors[cell * 4 + 1] = (cell % 3 + 0.5f) / 3;
            anchors[cell * 4 + 2] = anchors[cell * 4 + 3] = 1 / 3f;
        }
        int anchorTensor = m.tensor("anchors", new int[] {9, 4}, anchors);
        // The four post-process outputs carry no data and hold up to 20 detections, matching
        // max_detections.
        int[] outputs = {m.tensor("detection_boxes", new int[] {1, 20, 4}),
                m.tensor("detection_classes", new int[] {1, 20}), m.tensor("detection_scores", new int[] {1, 20}),
                m.tensor("num_detections", new int[] {1})};
        m.operator(CUSTOM, "TFLite_Detection_PostProcess", 0, 0, m.postProcessOptions(),
                new int[] {boxes, scores, anchorTensor}, outputs);
        return m.finish(new int[] {input}, outputs);
    }

    /**
     * Custom options for TFLite_Detection_PostProcess go in as a FlexBuffers map stored as a byte
     * vector.
     */
    private int postProcessOptions() {
        FlexBuffersBuilder f = new FlexBuffersBuilder();
        int map = f.startMap();
        f.putInt("max_detections", 20);
        f.putInt("max_classes_per_detection", 1);
        f.putInt("detections_per_class", 20);
        f.putBoolean("use_regular_nms", false);
        f.putFloat("nms_score_threshold", 0.3f);
        f.putFloat("nms_iou_threshold", 0.5f);
        // The score tensor has three columns; num_classes counts the two after the background
        // column.
        f.putInt("num_classes", 2);
        f.putFloat("y_scale", 10f);
        f.putFloat("x_scale", 10f);
        f.putFloat("h_scale", 5f);
        f.putFloat("w_scale", 5f);
        f.endMap(null, map);
        ByteBuffer options = f.finish();
        byte[] bytes = new byte[options.remaining()];
        options.get(bytes);
        return b.createByteVector(bytes);
    }

    /**
     * Pool2DOptions fields: padding (1 is VALID), stride width and height, filter width and
     * height, all set to size.
     */
    private int pool(int size) {
        b.startTable(6);
        b.addByte(0, (byte) 1, 0); // VALID
        b.addInt(1, size, 0);
        b.addInt(2, size, 0);
        b.addInt(3, size, 0);
        b.addInt(4, size, 0);
        return b.endTable();
    }

    /**
     * Conv2DOptions with stride 1 both ways; padding is left at its default, which a 1x1 kernel
     * makes moot.
     */
    private int conv() {
        b.startTable(6);
        b.addInt(1, 1, 0);
        b.addInt(2, 1, 0);
        return b.endTable();
    }

    /**
     * The shape vector has to exist before the table opens, so it is built first.
     */
    private int reshape(int... shape) {
        int vector = ints(shape);
        b.startTable(1);
        b.addOffset(0, vector, 0);
        return b.endTable();
    }

    private int softmax() {
        b.startTable(1);
        b.addFloat(0, 1f, 0); // beta
        return b.endTable();
    }

    private int empty() {
        b.startTable(0);
        return b.endTable();
    }

    /** Adds a builtin operator and its output tensor; returns that tensor. */
    private int op(int code, int optionsType, int options, int[] outputShape, int... inputs) {
        // Naming it after its own future index keeps each generated tensor name distinct.
        int output = tensor("t" + tensors.size(), outputShape);
        operator(code, null, optionsType, options, 0, inputs, output);
        return output;
    }

    private void operator(int code, String custom, int optionsType, int options, int customOptions,
                          int[] inputs, int... outputs) {
        // A new operator code entry is added for every operator, even a repeated one, and the
        // operator points at that latest entry.
        int name = custom == null ? 0 : b.createString(custom);
        b.startTable(3);
        b.addByte(0, (byte) code, 0);
        b.addOffset(1, name, 0);
        codes.add(b.endTable());
        // Input and output index vectors are built before startTable, as the builder requires.
        int in = ints(inputs), out = ints(outputs);
        b.startTable(7);
        b.addInt(0, codes.size() - 1, 0);
        b.addOffset(1, in, 0);
        b.addOffset(2, out, 0);
        b.addByte(3, (byte) optionsType, 0);
        b.addOffset(4, options, 0);
        b.addOffset(5, customOptions, 0);
        operators.add(b.endTable());
    }

    /**
     * Tensor fields: shape, type left at its default float32, buffer index, name. Passing data
     * adds a buffer and links it; without data the tensor is an activation.
     */
    private int tensor(String name, int[] shape, float... data) {
        if (data.length > 0) {
            buffers.add(buffer(data));
        }
        int shapeVector = ints(shape), nameString = b.createString(name);
        b.startTable(4);
        b.addOffset(0, shapeVector, 0);
        b.addInt(2, data.length > 0 ? buffers.size() - 1 : 0, 0);
        b.addOffset(3, nameString, 0);
        tensors.add(b.endTable());
        return tensors.size() - 1;
    }

    private int buffer(float[] data) {
        // TFLite reads buffer data as little-endian, so the floats are packed that way, four bytes
        // each.
        ByteBuffer bytes = ByteBuffer.allocate(data.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asFloatBuffer().put(data);
        int vector = b.createByteVector(bytes.array());
        b.startTable(1);
        b.addOffset(0, vector, 0);
        return b.endTable();
    }

    private int ints(int... values) {
        // The builder writes from the end backwards, so adding values last to first leaves them in
        // order.
        b.startVector(4, values.length, 4);
        for (int i = values.length - 1; i >= 0; i--) {
            b.addInt(values[i]);
        }
        return b.endVector();
    }

    private int tables(List<Integer> offsets) {
        return b.createVectorOfTables(offsets.stream().mapToInt(Integer::intValue).toArray());
    }

    private byte[] finish(int[] inputs, int... outputs) {
        // All child vectors are created before the subgraph table opens, for the same builder
        // rule.
        int tensorVector = tables(tensors), in = ints(inputs), out = ints(outputs), ops = tables(operators);
        b.startTable(5);
        b.addOffset(0, tensorVector, 0);
        b.addOffset(1, in, 0);
        b.addOffset(2, out, 0);
        b.addOffset(3, ops, 0);
        int subgraph = b.endTable();
        // The model table fields are version, operator codes, subgraphs, description (left out)
        // and buffers.
        int codeVector = tables(codes), subgraphs = tables(List.of(subgraph)), bufferVector = tables(buffers);
        b.startTable(5);
        b.addInt(0, 3, 0); // schema version
        b.addOffset(1, codeVector, 0);
        b.addOffset(2, subgraphs, 0);
        b.addOffset(4, bufferVector, 0);
        // "TFL3" is the file identifier TensorFlow Lite looks for in the header.
        b.finish(b.endTable(), "TFL3");
        return b.sizedByteArray();
    }

    private static byte[] lines(String[] labels) {
        // Every label, the last included, ends with a newline.
        return (String.join("\n", labels) + "\n").getBytes(StandardCharsets.UTF_8);
    }
}
