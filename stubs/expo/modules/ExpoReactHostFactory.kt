// Stand-in for Expo's ExpoReactHostFactory (host code that needs a device): the host it gives
// keeps the package list and runs no JavaScript.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    object : ReactHost {
      override val packages = packageList
    }
}
