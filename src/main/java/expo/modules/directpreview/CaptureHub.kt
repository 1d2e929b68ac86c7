package expo.modules.directpreview

import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/**
 * Owns the one in-flight capture.
 */
object CaptureHub {
    /**
     * 12582912 is 12 MiB of pending data allowed per eye track; 2097152 is 2 MiB for the motion
     * track.
     */
    const val EYE_PENDING_MAX = 12582912L
    const val MOTION_PENDING_MAX = 2097152L

    @Volatile
    private var session: CaptureSession? = null

    private val connections = AtomicInteger(0)

    fun nextConnection(): Int = connections.incrementAndGet()

    /**
     * Matches eye=left or eye=right only when followed by &, # or the end, so "?a=1&eye=right#x"
     * gives "right" and "eye=lefty" gives null.
     */
    fun eyeOf(url: String): String? = Regex("[?&]eye=(left|right)(?:[&#]|\$)").find(url)?.groupValues?.getOrNull(1)

    fun offer(eye: String?, connection: Int, sequence: Long, captureNs: Long, payload: ByteArray) {
        if (eye == null) return
        val active = session ?: return
        active.offer(eye, connection, sequence, captureNs, payload)
    }

    @Synchronized
    fun start(root: File, name: String, motionUrl: String?, token: String?): Map<String, Any?> {
        // Only a running session blocks a start; a finished one is replaced.
        if (session?.active == true) throw IllegalStateException("a capture is already running")
        val dir = File(root, name)
        // The folder is cleared first so files from an earlier capture under the same name never
        // mix in.
        dir.deleteRecursively()
        if (!dir.mkdirs()) throw IllegalStateException("could not make the capture folder")
        val created = CaptureSession(dir, name, motionUrl, token)
        session = created
        return created.paths()
    }

    fun progress(): Map<String, Any?>? = session?.report()

    @Synchronized
    fun stop(): Map<String, Any?>? {
        val active = session ?: return null
        active.finish()
        return active.report()
    }

    @Synchronized
    fun remove(root: File, name: String): Boolean {
        val current = session
        // A running capture is finished before its folder is deleted.
        if (current?.name == name) {
            current.finish()
            session = null
        }
        return File(root, name).deleteRecursively()
    }
}
