/*
 * Polls a SurfaceView for ArUco markers on its own handler thread and reports every result through
 * emit as a map that always has the same keys. start posts the first tick. Each tick loads the
 * detector if needed and asks PixelCopy to fill one reused bitmap. The copy callback runs look and
 * then schedules the next tick through again, so only one copy is ever pending. The detector, Mats
 * and bitmap are used only on that thread. stop clears the running flag, drops queued ticks and
 * quits the thread, and after that a late callback emits nothing.
 */
package expo.modules.directpreview

import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.view.PixelCopy
import android.view.SurfaceView
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc
import org.opencv.objdetect.ArucoDetector
import org.opencv.objdetect.Objdetect
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max

/**
 * Finds ArUco markers in the preview of a [SurfaceView]. A few times a second the view is
 * copied into a bitmap, converted to gray and run through the OpenCV marker detector. For
 * every marker found its mid point (as fractions of the frame) goes into a flat list, and the
 * mean top side length and the mean direction of the top sides are reported as size and angle.
 * If OpenCV cannot be loaded, the result says so and the loop keeps polling slowly.
 */
class Markers(
  private val view: SurfaceView,
  private val emit: (Map<String, Any>) -> Unit
) {
  private companion object {
    private const val TAG = "DirectPreview"
    /**
     * Fixed size of the copy bitmap. PixelCopy scales the view into it, so corner coordinates are
     * in this space, which is why points and size are divided by these values.
     */
    private const val WIDTH = 1920
    private const val HEIGHT = 1200
    /**
     * Target period of one cycle, measured from the start of a tick.
     */
    private const val EVERY_MS = 350L
  }

  private val thread = HandlerThread("preview-markers").apply { start() }
  private val handler = Handler(thread.looper)
  private val running = AtomicBoolean(true)

  private var detector: ArucoDetector? = null
  private var rgba: Mat? = null
  private var gray: Mat? = null
  private var bitmap: Bitmap? = null
  /**
   * Set once when loading fails and never cleared, so ready() stays false for the life of this
   * object.
   */
  private var broken: String? = null

  fun start() {
    handler.post { tick() }
  }

  fun stop() {
    running.set(false)
    handler.removeCallbacksAndMessages(null)
    thread.quitSafely()
  }

  private fun again(startedAt: Long) {
    if (!running.get()) return
    // For example, a tick that took 100 ms waits 250 ms more. One that took 400 ms gives -50,
    // which max raises to 60 ms so the thread is never flooded.
    val left = EVERY_MS - (SystemClock.elapsedRealtime() - startedAt)
    handler.postDelayed({ tick() }, max(60L, left))
  }

  /**
   * A failed result still carries zero count, empty points and zero size and angle, so consumers
   * can read every key.
   */
  private fun none(why: String) {
    emit(
      mapOf(
        "ok" to false,
        "why" to why,
        "count" to 0,
        "points" to emptyList<Double>(),
        "size" to 0.0,
        "angle" to 0.0
      )
    )
  }

  // Loads OpenCV and the detector once; a failure is remembered so later calls give up at once.
  private fun ready(): Boolean {
    if (detector != null) return true
    if (broken != null) return false
    return try {
      if (!OpenCVLoader.initLocal()) {
        broken = "no_detector"
        false
      } else {
        detector = ArucoDetector(Objdetect.getPredefinedDictionary(Objdetect.DICT_5X5_1000))
        rgba = Mat()
        gray = Mat()
        true
      }
    } catch (e: Throwable) {
      Log.w(TAG, "the marker detector did not load: ${e.message}")
      broken = "no_detector"
      false
    }
  }

  private fun tick() {
    if (!running.get()) return
    val startedAt = SystemClock.elapsedRealtime()
    if (!ready()) {
      none(broken ?: "no_detector")
      // Keep reporting at a slow rate while the detector is unavailable.
      if (running.get()) handler.postDelayed({ tick() }, 3000)
      return
    }
    // Copying needs a valid surface and a laid-out view, and until both exist the loop keeps
    // polling at the normal rate.
    val surface = view.holder.surface
    if (surface == null || !surface.isValid || view.width <= 0 || view.height <= 0) {
      none("no_picture")
      again(startedAt)
      return
    }
    val target = bitmap
      ?: Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888).also { bitmap = it }
    try {
      PixelCopy.request(view, target, { copyResult ->
        if (!running.get()) return@request
        if (copyResult == PixelCopy.SUCCESS) look(target) else none("copy_$copyResult")
        // Rescheduling only here, after the copy has finished, keeps copies from overlapping.
        again(startedAt)
      }, handler)
    } catch (e: Throwable) {
      none("copy_failed")
      // If request throws, the cycle is still rescheduled so polling continues.
      again(startedAt)
    }
  }

  private fun look(picture: Bitmap) {
    try {
      // The Mats exist only after ready() succeeded.
      val work = rgba ?: return
      val monochrome = gray ?: return
      Utils.bitmapToMat(picture, work)
      Imgproc.cvtColor(work, monochrome, Imgproc.COLOR_RGBA2GRAY)

      val corners = ArrayList<Mat>()
      val ids = Mat()
      detector?.detectMarkers(monochrome, corners, ids)
      val points = ArrayList<Double>(corners.size * 2)
      var sides = 0.0
      var vectorX = 0.0
      var vectorY = 0.0
      val four = FloatArray(8)
      for (marker in corners) {
        // Four corners as eight x/y floats; the mid point is their mean, and the first two
        // corners give the top side used for size and angle.
        if (marker.total() >= 4) {
          marker.get(0, 0, four)
          // For corners with x values 100, 200, 200 and 100, the mean is 150, and 150 / 1920 =
          // 0.078125.
          points.add(((four[0] + four[2] + four[4] + four[6]) / 4.0f / WIDTH).toDouble())
          points.add(((four[1] + four[3] + four[5] + four[7]) / 4.0f / HEIGHT).toDouble())
          val dx = (four[2] - four[0]).toDouble()
          val dy = (four[3] - four[1]).toDouble()
          val length = hypot(dx, dy)
          if (length > 0) {
            sides += length
            vectorX += dx / length
            vectorY += dy / length
          }
        }
        // Every corner Mat is released, including one with fewer than four corners, which adds no
        // point.
        marker.release()
      }
      ids.release()

      // Only markers with at least four corners count. A top side of 192 px for one marker gives a
      // size of 0.1, and dx = dy gives an angle of 45 degrees.
      val count = points.size / 2
      emit(
        mapOf(
          "ok" to true,
          "why" to "",
          "count" to count,
          "points" to points,
          // Mean top side length as a fraction of the frame width.
          "size" to if (count > 0) (sides / count) / WIDTH else 0.0,
          // Direction in degrees of the summed unit vectors along the top sides.
          "angle" to if (count > 0) Math.toDegrees(atan2(vectorY, vectorX)) else 0.0
        )
      )
    } catch (e: Throwable) {
      Log.w(TAG, "a look for markers failed: ${e.message}")
      // Any failure in conversion or detection becomes a failed result rather than stopping the
      // loop.
      none("look_failed")
    }
  }
}
