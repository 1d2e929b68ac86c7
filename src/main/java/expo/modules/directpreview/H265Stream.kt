package expo.modules.directpreview

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer

/**
 * Reads an H.265 preview stream or a capture's .srxh265 file: MAGIC, then records of an 8-byte
 * sequence, an 8-byte capture time in ns and a 4-byte length (all big-endian), then the payload,
 * an access unit.
 */
class H265Stream(input: InputStream) : Closeable {
  class AccessUnit(val sequence: Long, val captureNs: Long, val payload: ByteArray)

  private val data = DataInputStream(BufferedInputStream(input))
  private var started = false

  /** The next access unit, or null at a clean end; a bad MAGIC or a cut record throws. */
  fun next(): AccessUnit? {
    if (!started) {
      val magic = ByteArray(MAGIC.size)
      data.readFully(magic)
      if (!magic.contentEquals(MAGIC)) throw IOException("not an H.265 preview stream")
      started = true
    }
    val first = data.read()
    if (first < 0) return null
    val header = ByteArray(RECORD_HEADER)
    header[0] = first.toByte()
    data.readFully(header, 1, RECORD_HEADER - 1)
    val fields = ByteBuffer.wrap(header)
    val sequence = fields.long
    val captureNs = fields.long
    val length = fields.int
    if (length < 0) throw IOException("bad record length $length")
    val payload = ByteArray(length)
    data.readFully(payload)
    return AccessUnit(sequence, captureNs, payload)
  }

  override fun close() = data.close()

  companion object {
    val MAGIC = "SRXH265\n".toByteArray(Charsets.US_ASCII)
    const val RECORD_HEADER = 20
  }
}
