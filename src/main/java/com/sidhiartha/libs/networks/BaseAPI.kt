package com.sidhiartha.libs.networks

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * One HTTP call: sends [getParams] as a JSON body to [getBasePath] + [getPath] off the main thread
 * and answers on the main thread.
 */
abstract class BaseAPI {

    abstract fun getHeaders(): Map<String, String>

    abstract fun getBasePath(): String

    abstract fun getPath(): String

    abstract fun getParams(): String

    abstract fun getMethod(): APIMethod

    /**
     * Calls back with the response body and a null message on a 2xx answer, otherwise with null
     * and a message that is never null.
     */
    fun <T> execute(responseClass: Class<T>, callback: (T?, String?) -> Unit) {
        // Built from the main looper, so the answer lands on the main thread whichever thread
        // calls execute.
        val mainThread = Handler(Looper.getMainLooper())
        thread {
            val result: Pair<T?, String?> = try {
                val connection = URL(getBasePath() + getPath()).openConnection() as HttpURLConnection
                connection.requestMethod = getMethod().name
                connection.setRequestProperty("Content-Type", "application/json")
                getHeaders().forEach { (key, value) -> connection.setRequestProperty(key, value) }
                // Needed before outputStream; the body is written whatever the method.
                connection.doOutput = true
                connection.outputStream.use { it.write(getParams().toByteArray()) }
                // Blocks this worker thread until the status line arrives.
                val status = connection.responseCode
                if (status in 200..299) {
                    // The body is read as a String, so responseClass must be String or a
                    // supertype. Otherwise the cast throws and ends in the catch.
                    responseClass.cast(connection.inputStream.bufferedReader().use { it.readText() }) to null
                } else {
                    // errorStream is null when there is no body, giving a message such as "400 "
                    // with a trailing space.
                    val body = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                    null to "$status $body"
                }
            } catch (e: Exception) {
                // Also catches a failed cast or a refused connection, e.g.
                // "java.net.ConnectException: ...".
                null to e.toString()
            }
            mainThread.post { callback(result.first, result.second) }
        }
    }
}
