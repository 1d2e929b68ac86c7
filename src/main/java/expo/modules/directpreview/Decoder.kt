/*
 * Decodes HEVC units onto a display Surface through a MediaCodec that is created lazily on the
 * first feed and created again after any failure. feed queues one unit after a short wait for an
 * input buffer, then drains output so only the newest ready frame is shown. onFormat receives the
 * decoder's output size whenever it changes. release stops and frees the codec so the next feed
 * starts over.
 */
package expo.modules.directpreview

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.view.Surface
import java.nio.ByteBuffer

/**
 * MediaCodec HEVC decode straight onto the display Surface.
 */
class Decoder(
    private val surface: Surface,
    private val onFormat: (Int, Int) -> Unit = { _, _ -> },
) {
    private var codec: MediaCodec? = null
    private var configured = false

    /** False means the unit was not queued. */
    fun feed(payload: ByteArray, isFirst: Boolean): Boolean {
        // If the codec cannot be created, the unit is refused with false.
        val decoder = codec ?: start() ?: return false
        return try {
            val input = decoder.dequeueInputBuffer(INPUT_TIMEOUT_US)
            // With no free input buffer within INPUT_TIMEOUT_US, output is still drained and true
            // is returned without queuing the unit.
            if (input < 0) {
                drain(decoder)
                return true
            }
            val buffer: ByteBuffer = decoder.getInputBuffer(input) ?: return false
            buffer.clear()
            // A unit larger than the buffer throws here and lands in the generic catch, which
            // releases the codec.
            buffer.put(payload)
            // Every unit is queued with a presentation time of zero.
            decoder.queueInputBuffer(input, 0, payload.size, 0L, 0)
            drain(decoder)
            true
        } catch (_: IllegalStateException) {
            // The codec is released; the next feed starts a new one.
            release()
            false
        } catch (_: Exception) {
            release()
            false
        }
    }

    /**
     * Drains all ready output, dropping older frames and rendering only the newest
     * to the Surface.
     */
    private fun drain(decoder: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        var held = -1
        while (true) {
            // A timeout of zero polls without blocking.
            val index = decoder.dequeueOutputBuffer(info, 0)
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                val format = decoder.outputFormat
                // Falls back to WIDTH and HEIGHT when the format lacks a key.
                onFormat(format.getInteger(MediaFormat.KEY_WIDTH, WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT, HEIGHT))
                continue
            }
            if (index < 0) break
            // With frames 5, 6 and 7 ready, 5 and 6 are released unrendered and only 7 is
            // rendered.
            if (held >= 0) decoder.releaseOutputBuffer(held, false)
            held = index
        }
        if (held >= 0) decoder.releaseOutputBuffer(held, true)
    }

    // Returns null when creation or configuration throws, leaving codec unset.
    private fun start(): MediaCodec? = try {
        val format = MediaFormat.createVideoFormat(MIME, WIDTH, HEIGHT).apply {
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4 * 1024 * 1024)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The low-latency key exists only from API 30 on.
                setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
            }
            setInteger(MediaFormat.KEY_PRIORITY, 0)
            setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        }
        MediaCodec.createDecoderByType(MIME).apply {
            configure(format, surface, null, 0)
            start()
        }.also {
            codec = it
            configured = false
        }
    } catch (_: Exception) {
        null
    }

    fun release() {
        val old = codec
        // Cleared before stopping, so the next feed starts a fresh codec even if stop or release
        // throws; each of those runs in its own runCatching.
        codec = null
        configured = false
        runCatching { old?.stop() }
        runCatching { old?.release() }
    }

    companion object {
        const val MIME = "video/hevc"
        const val WIDTH = 3840
        const val HEIGHT = 1200
        const val INPUT_TIMEOUT_US = 10_000L
    }
}
