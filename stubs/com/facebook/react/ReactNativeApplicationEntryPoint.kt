// Stand-in for React Native's ReactNativeApplicationEntryPoint (host code that needs a device):
// loading React Native here reads the release level and turns the new architecture on; no native
// library is loaded.
package com.facebook.react

import android.content.Context
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

object ReactNativeApplicationEntryPoint {
  /** The release level React Native was loaded at; null until it is loaded. */
  var loadedLevel: ReleaseLevel? = null
    private set

  fun loadReactNative(context: Context) {
    loadedLevel = DefaultNewArchitectureEntryPoint.releaseLevel
    DefaultNewArchitectureEntryPoint.fabricEnabled = true
  }
}
