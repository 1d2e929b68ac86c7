// Stand-in for Expo's AppContext (host code): the Android context and the current activity that
// the host hands to its modules.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, @Volatile var currentActivity: Activity?)
