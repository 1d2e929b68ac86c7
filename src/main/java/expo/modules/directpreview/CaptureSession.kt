/*
 * Records one capture into three files in its folder: a record stream per eye fed by offer, and
 * raw pose bytes read by a background thread from the motion URL. Each eye record is a 20-byte
 * header followed by the unit, and each track is locked on itself so offer, the motion loop and
 * report never interleave on it. The first eye-track error stops all further video, while a motion
 * failure only changes motionState. finish clears active so both writers stop, unblocks and joins
 * the motion thread, then finishes the tracks.
 */
package expo.modules.directpreview

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * One recording: both eyes' video and, when a motion URL is given, the pose stream.
 */
class CaptureSession(
    dir: File,
    val name: String,
    private val motionUrl: String?,
    private val token: String?,
) {
    private val startedAtMs = System.currentTimeMillis()
    @Volatile
    private var endedAtMs: Long = 0
    @Volatile
    private var error: String? = null
    @Volatile
    private var motionConnection: HttpURLConnection? = null

    /**
     * A failing eye track records its reason as the session error.
     */
    private val left = Track(File(dir, "left.srxh265"), CaptureHub.EYE_PENDING_MAX) { fail(it) }
    private val right = Track(File(dir, "right.srxh265"), CaptureHub.EYE_PENDING_MAX) { fail(it) }
    /**
     * A failing motion track only marks pose as failed, leaving video recording on.
     */
    private val motion = Track(File(dir, "motion.srxmot"), CaptureHub.MOTION_PENDING_MAX) {
        motionState = "failed"
    }

    @Volatile
    private var motionState: String = if (motionUrl != null) "opening" else "none"

    @Volatile
    var active: Boolean = true
        private set

    private val motionParser = MotionParser()
    @Volatile
    private var motionHeaderOk = true
    /**
     * Declared after active, motionState and the parser fields because Kotlin initializes
     * properties in order and the thread reads them as soon as it starts.
     */
    private val motionThread: Thread? = motionUrl?.let {
        Thread { motionLoop(it) }.apply { start() }
    }

    init {
        // Runs inside the constructor, before CaptureHub.start publishes the session, so no unit
        // can reach a track ahead of this magic.
        synchronized(left) { left.put(arrayOf(H265Stream.MAGIC)) }
        synchronized(right) { right.put(arrayOf(H265Stream.MAGIC)) }
    }

    // Keeps the first reason a track failed.
    private fun fail(reason: String) {
        if (error == null) error = reason
    }

    fun offer(eye: String, connection: Int, sequence: Long, captureNs: Long, payload: ByteArray) {
        // Once any eye track has failed, both eyes stop recording.
        if (!active || error != null) return
        val track = if (eye == "left") left else right
        synchronized(track) {
            // A connection number differing from the last stored one, including on the very first
            // unit, counts as a reconnect.
            val reconnect = track.lastConnection != connection
            // Before the first record and after a reconnect, units are dropped until
            // the next keyframe.
            if (!((track.records != 0L && !reconnect) || isKeyframe(payload))) return

            // Sequence at 0 and captureNs at 8, both big-endian, then the payload size as four
            // big-endian bytes; a 300-byte unit gives 00 00 01 2C at 16 to 19.
            val header = ByteArray(20)
            putLong(header, 0, sequence)
            putLong(header, 8, captureNs)
            header[16] = (payload.size ushr 24).toByte()
            header[17] = (payload.size ushr 16).toByte()
            header[18] = (payload.size ushr 8).toByte()
            header[19] = payload.size.toByte()
            // A rejected put leaves the counters and lastConnection untouched, so the next unit is
            // still judged against the old connection.
            if (!track.put(arrayOf(header, payload))) return

            // Checked before count runs, so the connection that wrote the first record is not
            // counted as a reconnect.
            if (track.records != 0L && reconnect) track.reconnects += 1
            track.count(sequence, captureNs, reconnect)
            track.lastConnection = connection
        }
    }

    private fun motionLoop(url: String) {
        // Retry waits go 500, 1000, 2000, then 4000 ms and stay there; each stored chunk resets
        // the wait to 500.
        var backoff = 500L
        while (active) {
            var connection: HttpURLConnection? = null
            try {
                val target = URL(url)
                val network = DirectNetwork.Active.network
                // Uses the network held in DirectNetwork.Active when it is set, otherwise the
                // default route.
                connection = ((if (network != null) network.openConnection(target) else target.openConnection())
                        as HttpURLConnection).apply {
                    connectTimeout = 4000
                    readTimeout = 10000
                    if (!token.isNullOrEmpty()) setRequestProperty("X-Preview-Token", token)
                }
                // Published so finish can disconnect it and end a read blocked on the stream.
                motionConnection = connection
                when (connection.responseCode) {
                    404 -> {
                        // Not served; give up without retrying.
                        motionState = "unsupported"
                        return
                    }
                    200 -> {
                        motionState = "open"
                        val input = connection.inputStream
                        val buffer = ByteArray(16384)
                        var first = true
                        // Each new connection restarts the parser.
                        motionParser.newConnection()
                        while (active) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            if (read == 0) continue
                            val chunk = buffer.copyOf(read)
                            synchronized(motion) {
                                // A reconnect is counted at the first chunk of a connection, and
                                // only when earlier connections already stored bytes.
                                if (first && motion.bytes > 0) motion.reconnects += 1
                                first = false
                                // A rejected chunk ends the whole motion loop; the finally block
                                // still disconnects.
                                if (!motion.put(arrayOf(chunk))) return
                                // After the parser rejects once it is never fed again, and
                                // headerOk stays false.
                                if (motionHeaderOk) motionHeaderOk = motionParser.feed(chunk, motion)
                                backoff = 500L
                            }
                        }
                    }
                    else -> {
                        // Once the stream has opened, later failed attempts leave the state at
                        // open.
                        if (motionState != "open") motionState = "failed"
                    }
                }
            } catch (_: Exception) {
                // Pose is optional; video capture carries on without it. As for other statuses, a
                // stream that never opened counts as failed.
                if (motionState != "open") motionState = "failed"
            } finally {
                motionConnection = null
                runCatching { connection?.disconnect() }
            }
            if (!active) break
            // finish interrupts this sleep; the loop then sees active false and ends.
            runCatching { Thread.sleep(backoff) }
            backoff = (backoff * 2).coerceAtMost(4000L)
        }
    }

    fun finish() {
        if (!active) return
        // Cleared first so offer and the motion loop stop taking data before the tracks finish.
        active = false
        endedAtMs = System.currentTimeMillis()
        // A blocked socket read does not end on interrupt alone, so the connection is closed
        // first.
        runCatching { motionConnection?.disconnect() }
        motionThread?.interrupt()
        runCatching { motionThread?.join(1500) }
        left.finish(4000)
        right.finish(4000)
        motion.finish(2000)
    }

    fun paths(): Map<String, Any?> = mapOf(
        "left" to left.file.absolutePath,
        "right" to right.file.absolutePath,
        "motion" to if (motionUrl != null) motion.file.absolutePath else null,
    )

    fun report(): Map<String, Any?> {
        // Each track is locked on its own, so the three stats are not taken at one instant.
        val leftStats = synchronized(left) { left.stats() }
        val rightStats = synchronized(right) { right.stats() }
        val motionStats = synchronized(motion) {
            // Motion stats are null until the first pose bytes are stored.
            if (motion.bytes > 0) motion.stats() + mapOf("headerOk" to motionHeaderOk) else null
        }
        // endedAtMs is reported as null while it is still zero, that is, until finish runs.
        return mapOf(
            "name" to name,
            "active" to active,
            "error" to error,
            "startedAtMs" to startedAtMs.toDouble(),
            "endedAtMs" to endedAtMs.takeIf { it > 0 }?.toDouble(),
            "left" to leftStats,
            "right" to rightStats,
            "motion" to motionStats,
            "motionState" to motionState,
            "paths" to paths(),
        )
    }

    private companion object {
        // Big-endian write of value into target at the given offset.
        fun putLong(target: ByteArray, at: Int, value: Long) {
            // Shifts by 56 down to 0 bits; the value 1 gives seven zero bytes and then 01.
            for (i in 0 until 8) target[at + i] = (value ushr (56 - 8 * i)).toByte()
        }

        // Scans the first NAL headers for an IRAP picture or a VPS/SPS/PPS.
        fun isKeyframe(unit: ByteArray) : Boolean {
            // Stops three bytes early so unit[i + 3] stays in bounds, and scans at most 4096
            // bytes; a unit under four bytes yields false.
            val end = minOf(unit.size - 3, 4096)
            var i = 0
            while (i < end) {
                if (unit[i].toInt() == 0 && unit[i + 1].toInt() == 0 && unit[i + 2].toInt() == 1) {
                    // The six-bit type comes from the first header byte: 0x40 gives 32 and 0x26
                    // gives 19, both true, while 0x02 gives 1, which is false.
                    val nalType = (unit[i + 3].toInt() ushr 1) and 0x3F
                    if (nalType in 16..23 || nalType in 32..34) return true
                    // Types 24 to 31 and above 34 fall through, and the scan looks for another
                    // start code.
                    if (nalType < 16) return false
                    i += 3
                } else {
                    i += 1
                }
            }
            return false
        }
    }
}
