/*
 * Requests an internet-less Wi-Fi network matched by SSID and WPA2 passphrase, waits for the
 * system to offer it, and, when a hostPort is given, checks that the rig accepts a socket bound to
 * that network before publishing it in Active.network. join, leave and the registered callback
 * share callback, joinedSsid and Active.network. A failed join calls leave before throwing, so no
 * request stays registered. leave also undoes the process binding that bindProcess makes.
 */
package expo.modules.directpreview

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * The direct Wi-Fi link to the camera rig: asks Android for the rig's own network, which has no
 * internet, and keeps it while joined.
 */
class DirectNetwork(context: Context) {
  /**
   * Carries the message for each way a join fails: Android older than 10, the network never coming
   * up, or the rig not answering.
   */
  class JoinError(message: String) : Exception(message)

  /** The joined network; preview and motion connections open on it while it is set. */
  object Active {
    /**
     * Volatile because join publishes it on the caller's thread, while onLost may clear it on the
     * callback's thread.
     */
    @Volatile var network: Network? = null
  }

  private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
  private var callback: ConnectivityManager.NetworkCallback? = null
  private var joinedSsid: String? = null

  /** Blocks until the rig's Wi-Fi is up and, when hostPort is given, the rig answers there. */
  fun join(secret: String, ssid: String, hostPort: String?, camera: Int) {
    // A repeat join for the same SSID returns at once while the network is still up. A different
    // SSID, or a lost network, falls through to a fresh request.
    if (joinedSsid == ssid && Active.network != null) return
    // Any earlier request is unregistered first, so at most one callback is held.
    if (callback != null) leave()
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) throw JoinError("direct Wi-Fi needs Android 10 or later")
    val specifier = WifiNetworkSpecifier.Builder().setSsid(ssid).setWpa2Passphrase(secret).build()
    val request = NetworkRequest.Builder()
      .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
      .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      .setNetworkSpecifier(specifier)
      .build()
    val available = CompletableFuture<Network?>()
    val requested = object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) { available.complete(network) }
      override fun onUnavailable() { available.complete(null) }
      // Only the published network is cleared, so losing some other network leaves the link alone.
      override fun onLost(network: Network) { if (Active.network == network) Active.network = null }
    }
    callback = requested
    // With a timeout, the system calls onUnavailable when no matching network appears within
    // JOIN_TIMEOUT_MS.
    connectivity.requestNetwork(request, requested, JOIN_TIMEOUT_MS)
    val network = try {
      // Waits one second past the request's own timeout, so onUnavailable normally arrives first.
      // A TimeoutException is handled like null.
      available.get(JOIN_TIMEOUT_MS + 1000L, TimeUnit.MILLISECONDS)
    } catch (_: TimeoutException) {
      null
    }
    if (network == null) {
      leave()
      throw JoinError("Wi-Fi $ssid is not available")
    }
    if (!hostPort.isNullOrEmpty()) {
      try {
        Socket().use { socket ->
          network.bindSocket(socket)
          socket.connect(InetSocketAddress(hostPort.substringBeforeLast(':'), hostPort.substringAfterLast(':').toInt()), REACH_TIMEOUT_MS)
        }
      } catch (_: Exception) {
        leave()
        throw JoinError("camera $camera does not answer at $hostPort")
      }
    }
    // Set only after every check passes, so Active.network never holds a network whose rig failed
    // the check.
    joinedSsid = ssid
    Active.network = network
  }

  fun bindProcess() {
    // Routes the whole process's traffic over Active.network; if it is null, this clears the
    // binding instead.
    connectivity.bindProcessToNetwork(Active.network)
  }

  fun leave() {
    // Errors from unregistering are ignored, so leave still resets all state.
    callback?.let { runCatching { connectivity.unregisterNetworkCallback(it) } }
    callback = null
    joinedSsid = null
    // Cleared whether or not bindProcess was called, so a stale binding never outlives the link.
    connectivity.bindProcessToNetwork(null)
    Active.network = null
  }

  private companion object {
    const val JOIN_TIMEOUT_MS = 30_000
    const val REACH_TIMEOUT_MS = 4_000
  }
}
