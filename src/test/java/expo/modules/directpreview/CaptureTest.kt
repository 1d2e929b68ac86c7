/*
 * Drives a full capture through the module as JavaScript would. Two mounted eye views stream from
 * the rig while startCapture writes both eyes and motion to files. captureProgress shows the
 * record counts growing, stopCapture's report is checked against the files on disk, and
 * removeCapture deletes the folder. A second capture, pointed at a path with no motion stream,
 * checks that motionState becomes "unsupported" while the eyes still record.
 */
package expo.modules.directpreview

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CaptureTest : RigTest() {
  /**
   * captureProgress returns JSON text, which is parsed on every read so each count is current.
   */
  private fun progress() = JSONObject(host.call("captureProgress") as String)

  /**
   * A track not yet present in the progress counts as zero records.
   */
  private fun records(track: String) = progress().optJSONObject(track)?.getLong("records") ?: 0L

  /**
   * Gives the thrown message, or null when the call succeeds.
   */
  private fun failure(name: String, vararg args: Any?) = runCatching { host.call(name, *args) }.exceptionOrNull()?.message

  @Test
  fun capturesBothEyesAndMotionThroughTheModule() {
    val eyes = listOf("left", "right").map { host.mount("streamUrl" to "$base/preview/v1/h265?eye=$it") }
    val paths = host.call("startCapture", "cal-1", "$base/preview/v1/motion", null) as Map<*, *>
    assertEquals(listOf("left.srxh265", "right.srxh265", "motion.srxmot"), listOf("left", "right", "motion").map { File(paths[it] as String).name })
    assertEquals("a capture is already running", failure("startCapture", "cal-2", null, null))
    // A path escape, an empty name and an uppercase name are all refused with the same message.
    listOf("../x", "", "Cal").forEach { assertEquals("bad capture name", failure("startCapture", it, null, null)) }

    eventually { records("left") > 0 && records("right") > 0 && records("motion") > 0 }
    val first = progress()
    assertEquals("open", first.getString("motionState"))
    // The second wait proves that every track keeps growing, not just that it started.
    eventually { listOf("left", "right", "motion").all { records(it) > first.getJSONObject(it).getLong("records") } }

    val report = host.callWithPromise("stopCapture") as Map<*, *>
    assertEquals(false, report["active"])
    assertNotNull(report["endedAtMs"])
    for (eye in listOf("left", "right")) {
      val stream = H265Stream(File(paths[eye] as String).inputStream())
      val units = generateSequence { stream.next() }.toList()
      // The report gives numbers as doubles, the way values reach JavaScript. The count must match
      // the units read back from the file.
      assertEquals((report[eye] as Map<*, *>)["records"], units.size.toDouble())
      // Byte 4 follows the four-byte start code. Shifted right once, it gives the H.265 NAL unit
      // type.
      assertEquals(32, units.first().payload[4].toInt() shr 1) // a VPS: the first unit is a keyframe
    }
    // The motion file starts with the 8-byte MotionParser MAGIC.
    assertTrue(File(paths["motion"] as String).readBytes().copyOf(8).contentEquals(MotionParser.MAGIC))

    host.call("startCapture", "cal-2", "$base/preview/v1/none", null)
    eventually { progress().getString("motionState") == "unsupported" && records("left") > 0 }
    host.callWithPromise("stopCapture")
    eyes.forEach(host::unmount)

    // The folder is taken before removal, so the test can check afterwards that it is gone.
    val folder = File(paths["left"] as String).parentFile!!
    assertEquals(true, host.call("removeCapture", "cal-1"))
    assertFalse(folder.exists())
  }
}
