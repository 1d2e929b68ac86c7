// Stand-in for React Native's DefaultNewArchitectureEntryPoint (host code that needs a device):
// the release level to load at, and whether Fabric is on.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  /** Read when React Native is loaded; set it before. */
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  /** Fabric, the new renderer, is on once React Native is loaded. */
  var fabricEnabled: Boolean = false
    internal set
}
