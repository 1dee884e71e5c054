/*
 * Loads model bytes and label lists from a URL built from a path and filename, from classpath
 * resources, or from in-memory arrays. Model data ends up in a direct ByteBuffer in native byte
 * order, rewound to position 0 so that a consumer reads from the first byte. Labels come either as
 * one entry per line of a text stream or as a protobuf-encoded CardRecognizerLabelMap.
 */
package com.obririx.cardrecognizer.common

import com.obririx.cardrecognizer.utils.JarURLOpener
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.serialization.protobuf.ProtoBuf

object CardRecognizerModelUtils {
    private val logTag = "CardRecognizerModelUtils"

    @Throws(
        ModelFileLoadException::class,
        ModelInputStreamException::class,
        ModelURLOpenException::class,
        ModelURLParseException::class
    )
    fun loadModel(modelPath: String, modelFilename: String): ByteBuffer {
        val url = JarURLOpener.convertToURL(modelPath, modelFilename)
        val urlconnection = JarURLOpener.open(url)

        // Failing to get the connection's stream is rethrown as ModelInputStreamException; use
        // closes the stream once all bytes are read.
        val stream = try {
            urlconnection.getInputStream()
        } catch (e: IOException) {
            throw ModelInputStreamException("Failed to get input stream of model file")
        }

        val bytes = stream?.use { it.readBytes() }!!

        val mbuf = ByteBuffer.allocateDirect(bytes.size)

        // A zero-length file is rejected with ModelFileLoadException, after the zero-capacity
        // buffer has already been allocated.
        if (bytes.isEmpty()) {
            throw ModelFileLoadException("Invalid model file or model file is not found")
        }

        mbuf.order(ByteOrder.nativeOrder())
        mbuf.put(bytes)
        // put advances the position to the end, so this rewind is needed; without it remaining()
        // would be 0 and a reader would see no data.
        mbuf.position(0)
        return mbuf
    }

    @Throws(ModelInputStreamException::class)
    fun loadModelForTest(modelFilename: String): ByteBuffer {
        val resource = CardRecognizerModelUtils::class.java.classLoader?.getResource(modelFilename)
        val optionFile = File(resource!!.getPath())

        val fileStream = try {
            FileInputStream(optionFile)
        } catch (e: IOException) {
            throw ModelInputStreamException("Failed to get input stream of model file")
        }

        val bytes = fileStream.use { it.readBytes() }
        val mbuf = ByteBuffer.allocateDirect(bytes.size)
        mbuf.order(ByteOrder.nativeOrder())
        mbuf.put(bytes)
        mbuf.position(0)

        return mbuf
    }

    /**
     * size must be at least modelBuf.size, or put throws BufferOverflowException; a larger size
     * leaves zero bytes at the end, so size 10 with 8 bytes leaves bytes 8 and 9 zero.
     */
    fun loadModelWithByteBuffer(modelBuf: ByteArray, size: Int): ByteBuffer {
        val mbuf = ByteBuffer.allocateDirect(size)
        mbuf.order(ByteOrder.nativeOrder())
        mbuf.put(modelBuf)
        mbuf.position(0)

        return mbuf
    }

    @Throws(IOException::class)
    fun readLabels(modelPath: String, labelFilename: String): List<String> {
        val url = JarURLOpener.convertToURL(modelPath, labelFilename)
        val urlconnection = JarURLOpener.open(url)

        val stream = try {
            urlconnection.getInputStream()
        } catch (e: IOException) {
            throw ModelInputStreamException("Failed to get input stream of label file")
        }

        val labels = ArrayList<String>()

        val reader = BufferedReader(InputStreamReader(stream))
        while (true) {
            val line = reader.readLine()
            if (line == null) break
            labels.add(line)
        }
        reader.close()

        return labels
    }

    @Throws(IOException::class)
    fun readLabelsForTest(labelFilename: String): List<String> {
        // Reads the label file straight from the class loader's resource path and splits it into
        // lines the same way as readLabels.
        val resource: URL = CardRecognizerModelUtils::class.java.classLoader.getResource(labelFilename)
        val resourceFile = File(resource.getPath())

        val fileStream = try {
            FileInputStream(resourceFile)
        } catch (e: IOException) {
            throw ModelInputStreamException("Failed to get input stream of label file")
        }

        val labels = ArrayList<String>()

        val reader = BufferedReader(InputStreamReader(fileStream))
        while (true) {
            val line = reader.readLine()
            if (line == null) break
            labels.add(line)
        }
        reader.close()

        return labels
    }

    /**
     * Decodes labelBuf as a protobuf CardRecognizerLabelMap and copies its labels, in stored
     * order, into a new mutable list.
     */
    fun readLabelsWithByteBuffer(labelBuf: ByteArray, size: Int): List<String> {
        val labels = mutableListOf<String>()

        val labelsMap = ProtoBuf.decodeFromByteArray(CardRecognizerLabelMap.serializer(), labelBuf)

        for (label in labelsMap.labels) {
            labels.add(label)
        }

        return labels
    }

}
