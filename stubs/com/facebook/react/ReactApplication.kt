// Stand-in for React Native's ReactApplication (host code that needs a device).
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
