// Stand-in for React Native's generated PackageList (autolinking, host code): no native package
// is linked here.
package com.facebook.react

import android.app.Application

class PackageList(application: Application) {
  val packages: ArrayList<ReactPackage> = ArrayList()
}
