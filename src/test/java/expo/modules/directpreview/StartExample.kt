/*
 * A manual run of the whole JavaScript flow against a real rig named by the rig system property.
 * It joins the rig's Wi-Fi with the test acting as the radio, goes fullscreen, mounts both eyes,
 * captures for three seconds, stops, uploads the first 1024 bytes of the left file, removes the
 * capture, destroys the views and leaves. Calls and statuses are printed, not asserted. Without
 * the property it fails at once.
 */
package expo.modules.directpreview

import android.content.Context
import android.net.ConnectivityManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.net.URL
import java.util.concurrent.CompletableFuture

/**
 * The start example: plays the JavaScript side against the rig at -Drig=http://HOST:PORT, printing
 * each call with its result and every onStatus event. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun run() {
    val rig = System.getProperty("rig") ?: error("give the rig's address: -Drig=http://127.0.0.1:PORT")
    // Maps each view to its eye so printed statuses name the eye.
    val eyes = HashMap<DirectPreviewView, String>()
    val host = JsHost { view, status -> println("onStatus ${eyes[view]} $status") }
    fun call(name: String, vararg args: Any?) = host.call(name, *args).also { println("$name${args.toList()} -> $it") }
    fun callWithPromise(name: String, vararg args: Any?) = host.callWithPromise(name, *args).also { println("$name${args.toList()} -> $it") }

    // The radio's part: Robolectric's ConnectivityManager brings the rig's Wi-Fi up.
    val connectivity = host.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // The URL's authority gives host:port for the reachability check. The call runs off the test
    // thread because joinDirect blocks.
    val joined = CompletableFuture.supplyAsync { call("joinDirect", "rig-secret", "rig-1", URL(rig).authority, 1.0) }
    eventually { shadowOf(connectivity).networkCallbacks.isNotEmpty() }
    // Brings the requested network up so the blocked join can finish.
    shadowOf(connectivity).networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(1))
    joined.get()
    call("setFullscreen", true)

    for (eye in listOf("left", "right")) eyes[host.mount("streamUrl" to "$rig/preview/v1/h265?eye=$eye").view] = eye
    val paths = call("startCapture", "cal-1", "$rig/preview/v1/motion", null) as Map<*, *>
    // Lets both eyes and motion record for three seconds.
    Thread.sleep(3000)
    call("captureProgress")
    callWithPromise("stopCapture")
    // Uploads bytes 0 to 1023 of the left file; the numbers are doubles, as JavaScript sends them.
    callWithPromise("uploadPart", paths["left"], 0.0, 1024.0, "$rig/upload/cal-1-left", mapOf("Content-Type" to "application/octet-stream"))
    call("removeCapture", "cal-1")
    eyes.keys.forEach { host.definition.view!!.destroy(it) }
    call("leaveDirect")
  }
}
