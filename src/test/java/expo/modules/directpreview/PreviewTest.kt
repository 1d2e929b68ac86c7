/*
 * Exercises the preview view against the local rig server. It covers a live stream and moving it
 * between eyes, leasing through a network proxy when the URL has no port, held links ending on
 * refusals, an unserved path, the contain and fill layouts, and H265Stream's record reading.
 * openEye and answers act as a second client: a 503 shows the view still holds that eye, and a 200
 * shows it has let go.
 */
package expo.modules.directpreview

import android.content.Context
import android.net.ConnectivityManager
import android.net.ProxyInfo
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class PreviewTest : RigTest() {
  /** Leases a token and opens an eye's stream, as another client would. */
  private fun openEye(eye: String): HttpURLConnection {
    // Takes the token from the session JSON by matching its "token" field.
    val lease = URL("$base/preview/v1/session?transport=h265").readText()
    val token = Regex("\"token\":\"([^\"]+)\"").find(lease)!!.groupValues[1]
    return (URL("$base/preview/v1/h265?eye=$eye").openConnection() as HttpURLConnection).apply {
      // The leased token goes in this header, the same way the view sends the one it is given.
      setRequestProperty("X-Preview-Token", token)
    }
  }

  /** The status another client gets for an eye; it lets the eye go at once. */
  private fun answers(eye: String) = openEye(eye).let { it.responseCode.also { _ -> it.disconnect() } }

  /**
   * Turns the bounds into a list so whole layouts compare in one assertion.
   */
  private fun View.bounds() = listOf(left, top, right, bottom)

  @Test
  fun streamsTheRigLiveUntilTheViewIsCleared() {
    val left = host.mount("streamUrl" to "$base/preview/v1/h265?eye=left")
    eventually { "live" in left.states() }
    assertTrue((left.statuses.first { it["state"] == "live" }["fps"] as Double) > 0.0)
    // In the 2400 by 1080 view, the frame is contained at 2400 by 750 and centred: (1080 - 750) /
    // 2 = 165 above and below.
    eventually { left.view.getChildAt(0).bounds() == listOf(0, 165, 2400, 915) }

    // A new URL moves the running view over at once.
    host.definition.view!!.setProp(left.view, "streamUrl", "$base/preview/v1/h265?eye=right")
    // After the switch, the left eye is free again (200) and the right is held by the view (503).
    eventually { answers("left") == 200 && answers("right") == 503 }
    host.unmount(left)
    // Unmounting releases the right eye.
    eventually { answers("right") == 200 }
  }

  @Test
  fun leasesOnTheSchemesDefaultPortWhenTheUrlGivesNone() {
    val connectivity = host.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Sets the shared network directly instead of joining. The finally block clears it so later
    // tests see no link.
    DirectNetwork.Active.network = ShadowNetwork.newInstance(5).also {
      // The rig's network reaches it through a proxy, so a URL on port 80 lands on the rig.
      shadowOf(connectivity).setProxyForNetwork(it, ProxyInfo.buildDirectProxy("127.0.0.1", rig.address.port))
    }
    try {
      // The URL has no port, so the lease goes to the scheme's default port, 80, which the proxy
      // sends on to the rig.
      val view = host.mount("streamUrl" to "http://rig.test/preview/v1/h265?eye=left")
      eventually { "live" in view.states() }
      host.unmount(view)
    } finally {
      DirectNetwork.Active.network = null
    }
  }

  @Test
  fun heldLinksEndOnA401OrTheThird503AndUnservedPathsFail() {
    // The token was never leased, so the held link fails at once with lease_ended.
    val refused = host.mount("token" to "not-leased", "streamUrl" to "$base/preview/v1/h265?eye=left#held")
    eventually { "failed" in refused.states() }
    assertEquals("lease_ended", refused.statuses.first()["detail"])
    // The view reports nothing but failed, so it never retries after the refusal.
    assertEquals(listOf("failed"), refused.states().distinct())
    host.unmount(refused)

    // Another client opens the right eye and reads a byte so it holds the eye. The view's requests
    // for that eye then get 503.
    val other = openEye("right").apply { inputStream.read() }
    // Takes the first quoted value after a colon in the session answer as the token.
    val lease = URL("$base/preview/v1/session?transport=h265").readText().substringAfter(":\"").substringBefore('"')
    val busy = host.mount("token" to lease, "streamUrl" to "$base/preview/v1/h265?eye=right#held")
    eventually { "failed" in busy.states() }
    // The first two 503s leave the view starting; the third ends it.
    assertEquals(listOf("starting", "starting", "failed"), busy.states().take(3))
    assertEquals("lease_ended", busy.statuses[2]["detail"])
    host.unmount(busy)
    other.disconnect()

    val unserved = host.mount("streamUrl" to "$base/preview/v1/nothing")
    eventually { "failed" in unserved.states() }
    // A path the rig does not serve fails with its HTTP status in the detail.
    assertEquals("stream error 404", unserved.statuses.first { it["state"] == "failed" }["detail"])
    host.unmount(unserved)
  }

  @Test
  fun containsTheFrameOrCoversTheViewWithFill() {
    val view = host.mount().view
    fun laidOut(): List<Int> {
      shadowOf(Looper.getMainLooper()).idle()
      // Runs the main looper's pending posts first, so prop changes apply before measuring.
      view.measure(View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY))
      view.layout(0, 0, 2400, 1080)
      return view.getChildAt(0).bounds()
    }
    assertEquals(listOf(0, 165, 2400, 915), laidOut())
    host.definition.view!!.setProp(view, "fill", true)
    // With fill, the frame covers the view's height: 2400 x 1080 / 750 = 3456 wide, overflowing
    // (3456 - 2400) / 2 = 528 on each side.
    assertEquals(listOf(-528, 0, 2928, 1080), laidOut())
    // A null fill reads as false, so the contained layout comes back.
    host.definition.view!!.setProp(view, "fill", null)
    assertEquals(listOf(0, 165, 2400, 915), laidOut())
  }

  @Test
  fun h265StreamReadsRecordsAndRefusesABadMagic() {
    // 8 + 8 + 4 header bytes plus a 3-byte payload: sequence 7, capture time -2, length 3.
    val record = ByteBuffer.allocate(23).putLong(7).putLong(-2).putInt(3).put(byteArrayOf(0, 0, 1))
    val stream = H265Stream(ByteArrayInputStream(H265Stream.MAGIC + record.array() + record.array()))
    repeat(2) {
      val unit = stream.next()!!
      assertEquals(7L, unit.sequence)
      assertEquals(-2L, unit.captureNs)
      assertTrue(unit.payload.contentEquals(byteArrayOf(0, 0, 1)))
    }
    // After the two records, a clean end of input gives null.
    assertNull(stream.next())

    // Two bad inputs: a wrong MAGIC, and a valid MAGIC followed by a record cut to 22 of its 23
    // bytes. Each must throw IOException.
    for (bad in listOf("SRXH264\n".toByteArray() + record.array(), H265Stream.MAGIC + record.array().copyOf(22))) {
      try {
        H265Stream(ByteArrayInputStream(bad)).next()
        fail("read ${bad.size} bad bytes")
      } catch (_: IOException) {
      }
    }
  }
}
