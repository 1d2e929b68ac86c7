/*
 * Hides or shows the status and navigation bars. On Android 11 and later this goes through the
 * window's insets controller, with a swipe showing the bars for a while. Older versions set the
 * decor view's legacy flags instead, where immersive sticky gives the same swipe behaviour.
 */
package expo.modules.directpreview

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController

/** Hides the status and navigation bars, or shows them again; a swipe shows them for a while. */
fun setFullscreenOn(activity: Activity, enabled: Boolean) {
  val window = activity.window
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
    // If the window has no controller yet, the call does nothing.
    val controller = window.insetsController ?: return
    if (enabled) {
      controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
      controller.hide(WindowInsets.Type.systemBars())
    } else {
      controller.show(WindowInsets.Type.systemBars())
    }
  } else {
    @Suppress("DEPRECATION")
    window.decorView.systemUiVisibility = if (enabled) {
      View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    } else {
      View.SYSTEM_UI_FLAG_VISIBLE
    }
  }
}

/**
 * Shows the bars again.
 */
fun clearFullscreenOn(activity: Activity) = setFullscreenOn(activity, false)
