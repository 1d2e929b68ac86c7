// Stand-in for React Native's ReactHost, the JavaScript runtime's host (needs a device): it
// keeps the packages it was given and runs nothing.
package com.facebook.react

interface ReactHost {
  val packages: List<ReactPackage>
}
