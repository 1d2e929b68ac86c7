/*
 * Keeps at most one CaptureSession in a shared volatile field, routes incoming video units to it,
 * and runs uploads of file ranges. start, stop and remove are synchronized on the object, so
 * creating, finishing and dropping a session never interleave, while offer and progress read the
 * field without the lock. A finished session stays in the field, so progress still reports it
 * until remove drops it or start replaces it. The Promise overloads do their blocking work on a
 * new thread each and settle the promise from that thread.
 */
package expo.modules.directpreview

import expo.modules.kotlin.Promise
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

/**
 * Owns the one in-flight capture.
 */
object CaptureHub {
    const val EYE_PENDING_MAX = 12582912L
    const val MOTION_PENDING_MAX = 2097152L

    @Volatile
    private var session: CaptureSession? = null

    /**
     * Hands out increasing connection numbers; a session compares them per eye to spot that a unit
     * came over a new connection.
     */
    private val connections = AtomicInteger(0)

    fun nextConnection(): Int = connections.incrementAndGet()

    /**
     * The eye value must end at &, # or the end of the string: "/v?eye=left&q=1" gives "left",
     * while "/v?eye=leftx" gives null.
     */
    fun eyeOf(url: String): String? = Regex("[?&]eye=(left|right)(?:[&#]|\$)").find(url)?.groupValues?.getOrNull(1)

    fun offer(eye: String?, connection: Int, sequence: Long, captureNs: Long, payload: ByteArray) {
        // Units without an eye, or arriving when no session exists, are dropped silently.
        if (eye == null) return
        val active = session ?: return
        active.offer(eye, connection, sequence, captureNs, payload)
    }

    @Synchronized
    fun start(root: File, name: String, motionUrl: String?, token: String?): Map<String, Any?> {
        // Only an active session blocks a new one; a finished one is simply replaced.
        if (session?.active == true) throw IllegalStateException("a capture is already running")
        val dir = File(root, name)
        // Any earlier capture under the same name is erased before the folder is made again.
        dir.deleteRecursively()
        if (!dir.mkdirs()) throw IllegalStateException("could not make the capture folder")
        val created = CaptureSession(dir, name, motionUrl, token)
        session = created
        return created.paths()
    }

    fun progress(): Map<String, Any?>? = session?.report()

    /**
     * Yields the text null when no session exists.
     */
    fun progressJson(): String = progress()?.let { JSONObject(it).toString() } ?: "null"

    @Synchronized
    fun stop(): Map<String, Any?>? {
        val active = session ?: return null
        // finish returns at once on an already finished session, so repeated stops return the same
        // final report.
        active.finish()
        return active.report()
    }

    @Synchronized
    fun remove(root: File, name: String): Boolean {
        val current = session
        // Only a session with the given name is finished and dropped; the folder is deleted either
        // way, and the result is that of the deletion.
        if (current?.name == name) {
            current.finish()
            session = null
        }
        return File(root, name).deleteRecursively()
    }

    /** stop() waits for the writers, so it runs off the caller's thread. */
    fun stop(promise: Promise) {
        // finish joins the motion thread for up to 1500 ms and then finishes each track, so stop()
        // can block for a while.
        Thread {
            try {
                promise.resolve(stop())
            } catch (e: Exception) {
                promise.reject("ERR_CAPTURE_STOP", e.message, e)
            }
        }.start()
    }

    /**
     * PUTs `length` bytes of `file` from `offset` to `url` and resolves with the status and the
     * ETag; any other answer than 2xx, or a range past the file's end, rejects.
     */
    fun uploadPart(file: String, offset: Long, length: Long, url: String, headers: Map<String, String>, promise: Promise) {
        Thread {
            var connection: HttpURLConnection? = null
            try {
                RandomAccessFile(file, "r").use { input ->
                    if (offset < 0 || length < 0 || offset + length > input.length()) {
                        throw IOException("bytes $offset to ${offset + length} are past the end of $file")
                    }
                    input.seek(offset)
                    val put = (URL(url).openConnection() as HttpURLConnection).apply {
                        requestMethod = "PUT"
                        doOutput = true
                        // Fixed-length mode sends exactly length bytes as the body, so the loop
                        // below must write all of them; a length of zero sends an empty body.
                        setFixedLengthStreamingMode(length)
                        headers.forEach { (key, value) -> setRequestProperty(key, value) }
                    }
                    connection = put
                    put.outputStream.use { out ->
                        val buffer = ByteArray(65536)
                        var left = length
                        while (left > 0) {
                            val read = input.read(buffer, 0, minOf(left, buffer.size.toLong()).toInt())
                            // Guards a file that shrank after the range check, which would
                            // otherwise leave the fixed-length body short.
                            if (read < 0) throw IOException("$file ended early")
                            out.write(buffer, 0, read)
                            left -= read
                        }
                    }
                    val status = put.responseCode
                    if (status !in 200..299) throw IOException("upload answered $status")
                    // The etag value is null when the server sends no ETag header.
                    promise.resolve(mapOf("status" to status, "etag" to put.getHeaderField("ETag")))
                }
            } catch (e: Exception) {
                promise.reject("ERR_UPLOAD", e.message, e)
            } finally {
                runCatching { connection?.disconnect() }
            }
        }.start()
    }
}
