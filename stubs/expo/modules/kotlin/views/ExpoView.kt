// Stand-in for Expo's ExpoView (host code): a view group that keeps the AppContext and hands its
// events to whoever mounted it.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.FrameLayout
import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, val appContext: AppContext) : FrameLayout(context) {
  /** Set by the view definition that created the view: event name and body. */
  @Volatile internal var eventSink: ((String, Map<String, Any?>) -> Unit)? = null
}
