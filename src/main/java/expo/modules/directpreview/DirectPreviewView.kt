package expo.modules.directpreview

import android.content.Context
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

// Pulls an H.265 preview stream over HTTP and hardware-decodes it onto a
// SurfaceView. Unless the link is held (`#held`), a preview token is leased
// from the session endpoint on the same host and port and renewed while viewing.
class DirectPreviewView(context: Context, appContext: AppContext) :
  ExpoView(context, appContext), SurfaceHolder.Callback {

  private companion object {
    private const val TAG = "DirectPreview"
    private const val LEASE_ENDED = "lease_ended"
    private const val SESSION_PATH = "/preview/v1/session?transport=h265"
    private const val RENEW_AFTER_MS = 10_000L
    private const val STARVED_AFTER_MS = 8_000L
    private const val KEEPER_TICK_MS = 2_000L
    private const val HELD_REFUSAL_LIMIT = 3
    private const val TOKEN_WAIT_TRIES = 20
    private const val TOKEN_WAIT_STEP_MS = 100L
  }

  private val onStatus by MapEventDispatcher()

  private val surfaceView = SurfaceView(context).apply {
    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
  }

  private val running = AtomicBoolean(false)
  private val leaseBusy = AtomicBoolean(false)
  private val generation = AtomicInteger(0)
  private val starvedReported = AtomicBoolean(false)
  private var heldRefusals = 0
  private var heldRefused = false
  @Volatile private var sessionUrl: String? = null
  @Volatile private var streamUrl: String? = null
  @Volatile private var leaseHeld = false
  @Volatile private var token = ""
  @Volatile private var leaseAt = 0L
  @Volatile private var workerStartedAt = 0L
  @Volatile private var everDelivered = false
  /**
   * This aspect is used for layout until the decoder reports the real frame size.
   */
  @Volatile private var frameWidth = Decoder.WIDTH
  @Volatile private var frameHeight = Decoder.HEIGHT
  @Volatile private var surfaceReady = false
  @Volatile private var worker: Thread? = null
  @Volatile private var keeper: Thread? = null
  @Volatile private var fillScreen = false
  private var priorOrientation: Int? = null

  init {
    addView(surfaceView)
    surfaceView.holder.addCallback(this)
  }

  // Force landscape while mounted; the prior orientation is restored on detach.
  private fun takeLandscape() {
    val activity = appContext.currentActivity ?: return
    // Only the first call records the prior orientation, so a second attach doesn't save landscape
    // as the value to restore.
    if (priorOrientation == null) priorOrientation = activity.requestedOrientation
    activity.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    Log.i(TAG, "orientation -> landscape")
  }

  private fun releaseOrientation() {
    val activity = appContext.currentActivity ?: return
    priorOrientation?.let {
      activity.requestedOrientation = it
      Log.i(TAG, "orientation restored")
    }
    priorOrientation = null
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    takeLandscape()
  }

  // A `#held` ref marks a held link: it never leases a token itself.
  fun setStreamUrl(url: String?) {
    Log.i(TAG, "setStreamUrl ${url ?: "null"}")
    val prior = streamUrl
    streamUrl = if (url.isNullOrBlank()) null else url
    leaseHeld = streamUrl?.let {
      // `ref` is the part after `#`. An unparseable URL counts as not held.
      runCatching { URL(it).ref == "held" }.getOrDefault(false)
    } ?: false
    sessionUrl = streamUrl?.let { u ->
      runCatching {
        val parsed = URL(u)
        "${parsed.protocol}://${parsed.host}:${if (parsed.port != -1) parsed.port else parsed.defaultPort}$SESSION_PATH"
      }.getOrNull()
    }
    // A new URL stops the running worker first, so the next one starts on it at once.
    if (streamUrl != null) { if (streamUrl != prior) stop(); startWorker() } else stop()
  }

  // false = show the content in full (default), true = flood + crop.
  fun setFill(fill: Boolean) {
    if (fillScreen == fill) return
    fillScreen = fill
    post { requestLayout() }
  }

  fun setToken(previewToken: String?) {
    token = previewToken ?: ""
  }

  override fun surfaceCreated(holder: SurfaceHolder) {
    Log.i(TAG, "surfaceCreated")
    surfaceReady = true
    startWorker()
  }

  override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

  override fun surfaceDestroyed(holder: SurfaceHolder) {
    surfaceReady = false
    // Only `running` is cleared here. The worker exits, and `surfaceCreated` starts a new one.
    running.set(false)
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    releaseOrientation()
    stop()
  }

  fun stop() {
    // Bumping the generation makes `alive` false for the current worker and keeper even if
    // `running` is set again by a later start.
    generation.incrementAndGet()
    running.set(false)
    worker?.interrupt()
    worker = null
    keeper?.interrupt()
    keeper = null
  }

  private fun startWorker() {
    if (!surfaceReady || streamUrl == null) {
      Log.i(TAG, "startWorker skipped surfaceReady=$surfaceReady url=${streamUrl != null}")
      return
    }
    // Both `surfaceCreated` and `setStreamUrl` call this, so the compare-and-set keeps it to one
    // live worker.
    if (!running.compareAndSet(false, true)) return
    val gen = generation.incrementAndGet()
    everDelivered = false
    starvedReported.set(false)
    workerStartedAt = System.currentTimeMillis()
    // The finally clears `running` only if no newer start has bumped the generation. Otherwise an
    // old worker exiting late would cancel its successor's run.
    worker = Thread { try { loop(gen) } finally { if (generation.get() == gen) running.set(false) } }.also { it.start() }
    // Independent keeper — renews the lease and watches for a starved
    // stream even while the worker is blocked mid-recv.
    keeper = Thread { keep(gen) }.also { it.start() }
  }

  private fun alive(gen: Int) = running.get() && generation.get() == gen

  // Two jobs, on a tick independent of the worker's read cycle:
  //  1. renew the lease every RENEW_AFTER_MS so it never expires mid-viewing
  //  2. starved watchdog — report "starved" if STARVED_AFTER_MS pass without
  //     a single frame, even while the worker blocks mid-recv
  private fun keep(gen: Int) {
    while (alive(gen)) {
      val now = System.currentTimeMillis()
      if (!leaseHeld && token.isNotEmpty() &&
          now - leaseAt > RENEW_AFTER_MS && leaseBusy.compareAndSet(false, true)) {
        try {
          // This is stamped before the attempt, so a failed renewal waits another RENEW_AFTER_MS
          // instead of retrying on every 2 s tick.
          leaseAt = now
          acquireLease(gen)
        } finally {
          leaseBusy.set(false)
        }
      }
      // `starvedReported` limits this to one "starved" report per worker start.
      if (!everDelivered && now - workerStartedAt > STARVED_AFTER_MS &&
          starvedReported.compareAndSet(false, true)
      ) {
        if (alive(gen)) {
          Log.i(TAG, "starved: no frame after ${now - workerStartedAt} ms")
          status("starved", "no frame after 8 s")
        }
      }
      try {
        Thread.sleep(KEEPER_TICK_MS)
      } catch (_: InterruptedException) {
        break
      }
    }
  }

  private fun status(state: String, detail: String = "", fps: Double = 0.0) {
    onStatus(mapOf("state" to state, "detail" to detail, "fps" to fps))
  }

  private fun loop(gen: Int) {
    heldRefusals = 0
    var tokenWaits = 0
    // Backoff doubles from 400 ms on each failure and is capped at 6 s: 400, 800, 1600, 3200,
    // 6000.
    var backoff = 400L
    while (alive(gen)) {
      val url = streamUrl ?: break
      if (token.isEmpty() && leaseHeld) {
        // Held links never acquire a lease here; wait for a token to be set.
        tokenWaits += 1
        // With TOKEN_WAIT_TRIES × TOKEN_WAIT_STEP_MS, a held link waits about 2 s for a token
        // before reporting failure.
        if (tokenWaits <= TOKEN_WAIT_TRIES) {
          if (tokenWaits == 1) status("starting")
          try { Thread.sleep(TOKEN_WAIT_STEP_MS) } catch (_: InterruptedException) { }
        } else {
          status("failed", LEASE_ENDED)
          try { Thread.sleep(backoff) } catch (_: InterruptedException) { }
          backoff = (backoff * 2).coerceAtMost(6_000L)
        }
        continue
      }
      if (token.isEmpty() && !acquireLease(gen)) {
        if (!alive(gen)) return
        status("starting")
        try { Thread.sleep(backoff) } catch (_: InterruptedException) { }
        backoff = (backoff * 2).coerceAtMost(6_000L)
        tokenWaits = 0
        continue
      }
      tokenWaits = 0
      heldRefused = false
      val clean = stream(url, gen)
      if (!alive(gen)) return
      // Any delivered frame counts as clean and resets backoff. A held refusal has already sent
      // its own status, so it skips "reconnecting".
      if (clean) { status("reconnecting"); backoff = 400 }
      else if (heldRefused) { backoff = (backoff * 2).coerceAtMost(6_000) }
      else { status("reconnecting"); backoff = (backoff * 2).coerceAtMost(6_000) }
      try { Thread.sleep(backoff) } catch (_: InterruptedException) { }
    }
  }

  // Opens on DirectNetwork's network when one is set, else on the default route.
  private fun open(urlStr: String): HttpURLConnection {
    val net = DirectNetwork.Active.network
    val conn = if (net != null) net.openConnection(URL(urlStr)) else URL(urlStr).openConnection()
    Log.i(TAG, "open $urlStr viaNetwork=${net != null}")
    return conn as HttpURLConnection
  }

  private fun acquireLease(gen: Int): Boolean {
    if (leaseHeld || !alive(gen)) return false
    val url = sessionUrl ?: return false
    var conn: HttpURLConnection? = null
    return try {
      conn = open(url).apply { connectTimeout = 5000; readTimeout = 30_000 }
      if (conn.responseCode != 200) return false
      val body = conn.inputStream.bufferedReader().readText()
      val parsed = Regex("\"token\"\\s*:\\s*\"([^\"]*)\"").find(body)?.groupValues?.getOrNull(1) ?: ""
      // A lease that answers after `stop()` or a restart is dropped so it can't overwrite the
      // newer run's token.
      if (!alive(gen)) return false
      // An empty parse keeps the previous token, and the result reports whether any token is held.
      if (parsed.isNotEmpty()) { token = parsed; leaseAt = System.currentTimeMillis() }
      Log.i(TAG, "lease acquired=${token.isNotEmpty()}")
      token.isNotEmpty()
    } catch (error: Exception) {
      Log.i(TAG, "lease failed: $error")
      false
    } finally {
      runCatching { conn?.disconnect() }
    }
  }

  private fun stream(urlStr: String, gen: Int): Boolean {
    // Without a valid surface this returns false like a failed connection, so backoff grows until
    // the surface returns.
    val surface = surfaceView.holder?.surface ?: return false
    if (!surface.isValid) return false
    val decoder = Decoder(surface) { w, h ->
      frameWidth = w
      frameHeight = h
      post { requestLayout() } // re-fit the SurfaceView to the new frame aspect
    }
    var conn: HttpURLConnection? = null
    var video: H265Stream? = null
    var fps = 0
    var delivered = false
    return try {
      conn = open(urlStr).apply {
        connectTimeout = 5000
        readTimeout = 15_000
        if (token.isNotEmpty()) setRequestProperty("X-Preview-Token", token)
      }
      val code = conn.responseCode
      // `responseCode` can block for up to connectTimeout plus readTimeout, so the run is
      // rechecked before any status is sent.
      if (!alive(gen)) return false
      if (leaseHeld && (code == 401 || code == 503)) {
        heldRefusals += 1
        heldRefused = true
        // On a held link a 401, or HELD_REFUSAL_LIMIT 503s in a row, end the
        // preview; fewer 503s keep it starting.
        if (code == 401 || heldRefusals >= HELD_REFUSAL_LIMIT) {
          status("failed", LEASE_ENDED)
        } else {
          status("starting")
        }
        return false
      }
      // A 200 resets the count so only consecutive 503s reach HELD_REFUSAL_LIMIT.
      if (code == 200) heldRefusals = 0
      if (code != 200) {
        // On an unheld link, clearing the token makes the loop lease a fresh one before
        // reconnecting.
        if (code == 401 || code == 503) { token = ""; leaseAt = 0; status("starting"); return false }
        status("failed", "stream error $code"); return false
      }
      val stream = H265Stream(conn.inputStream)
      video = stream
      val eye = CaptureHub.eyeOf(urlStr)
      val transportConn = CaptureHub.nextConnection()
      var lastMark = System.currentTimeMillis()
      var first = true
      while (alive(gen)) {
        val au = stream.next() ?: break
        CaptureHub.offer(eye, transportConn, au.sequence, au.captureNs, au.payload)
        // `first` is true only for the first access unit of each connection.
        if (!decoder.feed(au.payload, first)) break
        delivered = true
        everDelivered = true
        fps += 1
        val now = System.currentTimeMillis()
        if (now - lastMark > 1000) {
          val dt = now - lastMark
          // Example: 31 frames over 1033 ms reports about 30.0 fps.
          status("live", "", fps * 1000.0 / dt)
          fps = 0
          lastMark = now
        }
        first = false
      }
      delivered
    } catch (_: Exception) {
      delivered
    } finally {
      decoder.release()
      runCatching { video?.close() }
      runCatching { conn?.disconnect() }
    }
  }

  // The SurfaceView is measured to the whole view; onLayout then sizes and
  // places it to the frame's aspect.
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    val w = MeasureSpec.getSize(widthMeasureSpec)
    val h = MeasureSpec.getSize(heightMeasureSpec)
    surfaceView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
    setMeasuredDimension(w, h)
  }

  // Fit the stream's true aspect to the view (contain, or cover when
  // fillScreen is set), then centre it.
  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    val width = r - l
    val height = b - t
    if (width <= 0 || height <= 0) return
    val aspect = frameWidth.toDouble() / frameHeight
    // Fit (contain): show the whole frame, may letterbox.
    // Flood (cover): fill the view, overflow cropped by the oversized SurfaceView.
    var w = width
    // Example: a 2400×1080 view with a 3840×1200 frame (aspect 3.2) gives h = 750. Contain keeps
    // 2400×750 centred at oy = 165. Fill grows it to 3456×1080 at ox = −528, so the sides are
    // cropped.
    var h = (width / aspect).toInt()
    if (if (fillScreen) h < height else h > height) {
      h = height
      w = (height * aspect).toInt()
    }
    val ox = (width - w) / 2
    val oy = (height - h) / 2
    surfaceView.layout(ox, oy, ox + w, oy + h)
  }
}
