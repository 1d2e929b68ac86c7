package expo.modules.directpreview

import java.nio.ByteBuffer

/**
 * Follows the motion stream as it is read, in chunks that may split the MAGIC or a record: each
 * connection starts with MAGIC, then records laid out as the video records, each payload a pose
 * sample. Counts the records on the motion track as CaptureSession.offer counts an eye's.
 */
class MotionParser {
  private var magicMatched = 0
  private val header = ByteArray(H265Stream.RECORD_HEADER)
  private var headerFill = 0
  private var payloadLeft = 0L
  private var sequence = 0L
  private var captureNs = 0L
  private var newConnection = true

  /** The next bytes are a new connection's, MAGIC first. */
  fun newConnection() {
    magicMatched = 0
    headerFill = 0
    payloadLeft = 0
    newConnection = true
  }

  /** False when the connection does not begin with MAGIC. */
  fun feed(chunk: ByteArray, track: Track): Boolean {
    var i = 0
    while (i < chunk.size) {
      if (magicMatched < MAGIC.size) {
        if (chunk[i] != MAGIC[magicMatched]) return false
        magicMatched += 1
        i += 1
      } else if (headerFill < header.size) {
        header[headerFill++] = chunk[i++]
        if (headerFill == header.size) {
          val fields = ByteBuffer.wrap(header)
          sequence = fields.long
          captureNs = fields.long
          payloadLeft = fields.int.toLong() and 0xFFFFFFFFL
        }
      } else {
        val skipped = minOf(payloadLeft, (chunk.size - i).toLong()).toInt()
        payloadLeft -= skipped
        i += skipped
      }
      if (headerFill == header.size && payloadLeft == 0L) {
        track.count(sequence, captureNs, newConnection)
        newConnection = false
        headerFill = 0
      }
    }
    return true
  }

  companion object {
    val MAGIC = "SRXMOT1\n".toByteArray(Charsets.US_ASCII)
  }
}
