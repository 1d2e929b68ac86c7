/*
 * Checks joinDirect and leaveDirect against Robolectric's ConnectivityManager, with the test
 * acting as the radio by calling the registered callback and a local ServerSocket standing in for
 * the rig. It covers a join that also binds the process, leaving, a rig that does not answer, a
 * network that never comes up, and destroying the module, which drops the link. A second test
 * checks setFullscreen through the window's insets controller.
 */
package expo.modules.directpreview

import android.content.Context
import android.net.ConnectivityManager
import android.view.InsetsController
import android.view.WindowInsets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class DirectLinkTest {
  private val host = JsHost()
  private val connectivity = host.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

  /** Calls joinDirect as JavaScript does, while the test plays the radio with `radio`. */
  private fun join(hostPort: String?, radio: (ConnectivityManager.NetworkCallback) -> Unit): Result<Any?> {
    // joinDirect blocks until the callback fires, so it runs on another thread. runCatching turns
    // its exception into a Result instead of failing the future.
    val joined = CompletableFuture.supplyAsync { runCatching { host.call("joinDirect", "secret", "rig-7", hostPort, 7.0) } }
    // Waits for the request to register before acting as the radio.
    eventually { shadowOf(connectivity).networkCallbacks.isNotEmpty() }
    radio(shadowOf(connectivity).networkCallbacks.single())
    return joined.get()
  }

  @Test
  fun joinsTheRigNetworkChecksTheRigAndLeaves() {
    val network = ShadowNetwork.newInstance(42)
    ServerSocket(0).use { rig ->
      assertEquals(true, join("127.0.0.1:${rig.localPort}") { it.onAvailable(network) }.getOrThrow())
    }
    assertEquals(network, DirectNetwork.Active.network)
    // A successful joinDirect also binds the process to the network.
    assertEquals(network, connectivity.boundNetworkForProcess)

    assertEquals(true, host.call("leaveDirect"))
    assertNull(DirectNetwork.Active.network)
    assertNull(connectivity.boundNetworkForProcess)
    assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())

    // The port is taken and released at once, so nothing listens there and the connect fails.
    val silent = ServerSocket(0).use { it.localPort }
    val unanswered = join("127.0.0.1:$silent") { it.onAvailable(network) }.exceptionOrNull()
    assertEquals("camera 7 does not answer at 127.0.0.1:$silent", unanswered?.message)
    assertNull(DirectNetwork.Active.network)

    val neverUp = join(null) { it.onUnavailable() }.exceptionOrNull()
    assertTrue(neverUp is DirectNetwork.JoinError)
    assertEquals("Wi-Fi rig-7 is not available", neverUp?.message)

    join(null) { it.onAvailable(network) }.getOrThrow()
    // Destroying the module must drop the network, just as leaveDirect does.
    host.definition.destroy()
    assertNull(DirectNetwork.Active.network)
  }

  @Test
  fun fullscreenHidesAndShowsTheSystemBars() {
    val window = host.activity.window
    // Keeps only the system-bar bits of the requested visible types; 0 means the bars are hidden.
    fun barsRequested() = (window.insetsController as InsetsController).requestedVisibleTypes and WindowInsets.Type.systemBars()

    assertEquals(true, host.call("setFullscreen", true))
    assertEquals(0, barsRequested())
    host.call("setFullscreen", false)
    assertEquals(WindowInsets.Type.systemBars(), barsRequested())

    host.call("setFullscreen", true)
    // Destroying the module while fullscreen must bring the bars back.
    host.definition.destroy()
    assertEquals(WindowInsets.Type.systemBars(), barsRequested())
  }
}
