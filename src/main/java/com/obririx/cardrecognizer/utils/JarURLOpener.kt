package com.obririx.cardrecognizer.utils

import com.obririx.cardrecognizer.common.ModelURLOpenException
import com.obririx.cardrecognizer.common.ModelURLParseException
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.net.URLConnection

/**
 * Opens the files of a model folder given as a URL: "jar:file:...!/assets/..." as Unity's
 * streaming assets are, or "file:...".
 */
object JarURLOpener {

    @Throws(ModelURLParseException::class)
    fun convertToURL(modelPath: String, fileName: String): URL {
        val folder = if (modelPath.endsWith("/")) modelPath else "$modelPath/"
        try {
            return URL(folder + fileName)
        } catch (e: MalformedURLException) {
            throw ModelURLParseException("Model path is not a URL: $modelPath")
        }
    }

    @Throws(ModelURLOpenException::class)
    fun open(url: URL): URLConnection {
        try {
            val connection = url.openConnection()
            // A cached jar would keep an older copy of the streaming assets open.
            connection.useCaches = false
            connection.connect()
            return connection
        } catch (e: IOException) {
            throw ModelURLOpenException("Cannot open $url")
        }
    }
}
