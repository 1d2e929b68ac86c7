// Stand-in for Expo's ApplicationLifecycleDispatcher (host code): hands the application's create
// and configuration changes on to the listeners registered with it.
package expo.modules

import android.app.Application
import android.content.res.Configuration
import java.util.concurrent.CopyOnWriteArrayList

object ApplicationLifecycleDispatcher {
  interface Listener {
    fun onCreate(application: Application) {}

    fun onConfigurationChanged(newConfig: Configuration) {}
  }

  private val listeners = CopyOnWriteArrayList<Listener>()

  fun register(listener: Listener) {
    listeners.add(listener)
  }

  fun onApplicationCreate(application: Application) = listeners.forEach { it.onCreate(application) }

  fun onConfigurationChanged(application: Application, newConfig: Configuration) =
    listeners.forEach { it.onConfigurationChanged(newConfig) }
}
