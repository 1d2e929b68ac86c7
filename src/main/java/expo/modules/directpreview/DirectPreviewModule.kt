package expo.modules.directpreview

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps
import java.io.File

// Expo module for the direct link, calibration captures (via CaptureHub),
// fullscreen mode and the DirectPreviewView.
class DirectPreviewModule : Module() {
  /**
   * Null until the first joinDirect and again after leaveDirect or destroy.
   */
  private var direct: DirectNetwork? = null

  /** Directory under the app's files dir that holds calibration captures. */
  private fun captureRoot(): File =
    File(appContext.reactContext?.filesDir ?: error("No Android context"), "calibration-captures")

  /** Capture names from JS become file paths; refuse traversal. */
  private fun captureName(name: String): String {
    // Only lowercase letters, digits and hyphens, 1 to 40 characters, so slashes, dots and the
    // empty string fail; "a/../b" is rejected before it reaches a path.
    require(name.matches(Regex("^[a-z0-9-]{1,40}$"))) { "bad capture name" }
    return name
  }

  override fun definition() = ModuleDefinition {
    Name("DirectPreview")

    AsyncFunction("joinDirect") { secret: String, ssid: String, hostPort: String?, camera: Int ->
      val context = appContext.reactContext
        ?: throw DirectNetwork.JoinError("No Android context")
      // Later joins reuse the same DirectNetwork, which is created only once per module lifetime.
      var link = direct
      if (link == null) {
        link = DirectNetwork(context)
        direct = link
      }
      link.join(secret, ssid, hostPort, camera)
      // Only runs if join returned without throwing; a failed join leaves the instance stored but
      // unbound.
      link.bindProcess()
      true
    }

    // Toggles fullscreen on the current Activity's window; resolves false when
    // no activity is attached.
    AsyncFunction("setFullscreen") { enabled: Boolean ->
      appContext.currentActivity?.let { activity ->
        activity.runOnUiThread { setFullscreenOn(activity, enabled) }
        // Resolves as soon as the change is posted to the UI thread, before it has run.
        true
      } ?: false
    }

    /** Starts a capture run under the capture root; a blank stream counts as absent. */
    AsyncFunction("startCapture") { name: String, stream: String?, token: String? ->
      CaptureHub.start(
        captureRoot(),
        captureName(name),
        if (stream.isNullOrBlank()) null else stream,
        token
      )
    }

    AsyncFunction("captureProgress") { CaptureHub.progressJson() }

    AsyncFunction("stopCapture") { promise: Promise ->
      CaptureHub.stop(promise)
    }

    /** Deletes a capture run by name. */
    AsyncFunction("removeCapture") { name: String ->
      CaptureHub.remove(captureRoot(), captureName(name))
    }

    /** Uploads one part of a file; the promise settles when the upload ends. */
    AsyncFunction("uploadPart") { file: String, offset: Double, length: Double, url: String, headers: Map<String, String>, promise: Promise ->
      CaptureHub.uploadPart(file, offset.toLong(), length.toLong(), url, headers, promise)
    }

    AsyncFunction("leaveDirect") {
      direct?.leave()
      // Cleared so the next joinDirect builds a fresh DirectNetwork.
      direct = null
      true
    }

    // Release the direct link and restore the window when the module is destroyed.
    OnDestroy {
      direct?.leave()
      direct = null

      // Fullscreen is undone only if an activity is still attached.
      appContext.currentActivity?.let { activity ->
        activity.runOnUiThread { clearFullscreenOn(activity) }
      }
    }

    View(DirectPreviewView::class) {
      UseCSSProps()
      Prop("token") { view: DirectPreviewView, value: String? ->
        setToken(view, value)
      }
      Prop("fill") { view: DirectPreviewView, value: Boolean? ->
        setFill(view, value)
      }
      Prop("streamUrl") { view: DirectPreviewView, value: String? ->
        setStreamUrl(view, value)
      }
      Events("onStatus")
      OnViewDestroys { view: DirectPreviewView -> clearView(view) }
    }
  }
}
