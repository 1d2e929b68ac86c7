/*
 * Plain JUnit tests for the capture pieces. They cover CaptureHub's eye counters with keyframes,
 * gaps and reconnects; MotionParser fed chunks that split records; Track's cap on pending bytes;
 * and uploadPart sending a byte range to the local rig. Records are built in the same 20-byte
 * header layout that H265Stream reads.
 */
package expo.modules.directpreview

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import rig.RigServer
import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest

class RecordsTest {
  @get:Rule
  val folder = TemporaryFolder()

  /**
   * 0x40 shifted right once gives NAL type 32, the unit the capture starts on. 0x02 gives type 1,
   * which it does not start on.
   */
  private val keyframe = byteArrayOf(0, 0, 0, 1, 0x40, 1, 9)
  private val slice = byteArrayOf(0, 0, 0, 1, 0x02, 1, 9)

  /**
   * 8-byte sequence, 8-byte capture time, 4-byte length, then the payload.
   */
  private fun record(sequence: Long, captureNs: Long, payload: ByteArray) =
    ByteBuffer.allocate(20 + payload.size).putLong(sequence).putLong(captureNs).putInt(payload.size).put(payload).array()

  @Test
  fun eyeTracksWaitForKeyframesAndCountGapsAndReconnects() {
    // Starts a capture named "counters" under the temporary folder, with no motion URL.
    CaptureHub.start(folder.root, "counters", null, null)
    CaptureHub.offer("left", 1, 1, 100, slice) // no keyframe yet: dropped
    CaptureHub.offer("left", 1, 2, 200, keyframe)
    CaptureHub.offer("left", 1, 3, 300, slice)
    CaptureHub.offer("left", 1, 7, 700, slice) // 3 lost
    // The second argument changes from 1 to 2 here, which counts as one reconnect.
    CaptureHub.offer("left", 2, 8, 800, slice) // a new connection waits for a keyframe
    CaptureHub.offer("left", 2, 9, 1000, keyframe)
    val left = CaptureHub.stop()!!["left"] as Map<*, *>
    // The 4 records are sequences 2, 3, 7 and 9. Sequence 1 comes before any keyframe, and 8 opens
    // the second connection without one. The jump from 3 to 7 is the one gap, losing 4, 5 and 6.
    // Capture times come back as strings.
    val expected = mapOf("records" to 4.0, "firstSeq" to 2.0, "lastSeq" to 9.0, "seqGaps" to 1.0, "lostSeq" to 3.0,
      "reconnects" to 1.0, "gapNs" to 300.0, "firstCaptureNs" to "200", "lastCaptureNs" to "1000")
    assertEquals(expected, left.filterKeys { it in expected })
    // The file read back holds exactly the 4 kept units.
    assertEquals(4, generateSequence(H265Stream(File(folder.root, "counters/left.srxh265").inputStream())::next).count())
  }

  @Test
  fun motionParserFollowsSplitChunksAndRefusesABadMagic() {
    // The cap is 1 shl 20, so it is never reached here, and errors are ignored.
    val track = Track(folder.newFile(), 1 shl 20) {}
    val parser = MotionParser()
    val first = MotionParser.MAGIC + record(1, 10, ByteArray(28)) + record(2, 20, ByteArray(0)) + record(4, 40, ByteArray(28))
    // 5-byte chunks split the 8-byte MAGIC and each 20-byte header across calls. The empty-payload
    // record must still count.
    first.toList().chunked(5).forEach { assertTrue(parser.feed(it.toByteArray(), track)) }
    parser.newConnection()
    assertTrue(parser.feed(MotionParser.MAGIC + record(9, 90, ByteArray(28)), track))
    track.finish(1000)
    // The records are sequences 1, 2, 4 and 9, with the first at time 10. Only 2 to 4 is a gap,
    // losing 3. The jump from 4 to 9 comes after newConnection, so it is not a gap.
    assertEquals(listOf(4L, 10L, 9L, 1L, 1L, 50L), listOf(track.records, track.firstNs, track.lastSeq, track.seqGaps, track.lostSeq, track.gapNs))

    // One wrong byte in the MAGIC makes feed refuse the connection.
    assertFalse(MotionParser().feed("SRXMOT2\n".toByteArray() + record(1, 10, ByteArray(28)), track))
  }

  @Test
  fun trackFailsWhenPendingBytesPassTheCap() {
    val errors = mutableListOf<String>()
    // Allows 10 pending bytes and collects each reported error.
    val track = Track(folder.newFile(), 10) { errors.add(it) }
    assertTrue(track.put(arrayOf(ByteArray(4))))
    // 4 bytes already taken plus 11 more passes the 10-byte cap, so the batch is refused.
    assertFalse(track.put(arrayOf(ByteArray(4), ByteArray(7))))
    // Even 1 byte, which would fit, is refused once the track has failed.
    assertFalse(track.put(arrayOf(ByteArray(1))))
    track.finish(1000)
    // The failure is reported once, and only the first 4 bytes are counted.
    assertEquals(listOf("disk_slow"), errors)
    assertEquals(4L, track.bytes)
  }

  @Test
  fun uploadPartSendsTheByteRangeAndRejectsRefusals() {
    val rig = RigServer.start(0)
    val base = "http://127.0.0.1:${rig.address.port}"
    // 4000 bytes, each holding its own index as a byte.
    val file = folder.newFile().apply { writeBytes(ByteArray(4000) { it.toByte() }) }
    fun upload(offset: Long, length: Long, url: String) =
      JsPromise().also { CaptureHub.uploadPart(file.path, offset, length, url, mapOf("Content-Type" to "application/octet-stream"), it) }.let { runCatching { it.await() } }
    try {
      val part = file.readBytes().copyOfRange(1000, 3000)
      // The expected ETag is the hex MD5 of exactly the sent part, in quotes.
      val md5 = MessageDigest.getInstance("MD5").digest(part).joinToString("") { "%02x".format(it) }
      // Offset 1000 and length 2000 send bytes 1000 to 2999, which the rig then serves back.
      assertEquals(mapOf("status" to 200, "etag" to "\"$md5\""), upload(1000, 2000, "$base/upload/part-1").getOrThrow())
      assertTrue(part.contentEquals(java.net.URL("$base/upload/part-1").readBytes()))

      // A non-2xx answer rejects with its status in the message.
      assertEquals("upload answered 404", upload(0, 10, "$base/nowhere").exceptionOrNull()?.message)
      // 3000 + 2000 runs past the 4000-byte file, so the upload fails.
      assertTrue(upload(3000, 2000, "$base/upload/part-2").isFailure)
    } finally {
      rig.stop(0)
    }
  }
}
