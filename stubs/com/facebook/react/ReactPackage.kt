// Stand-in for React Native's ReactPackage (host code that needs a device).
package com.facebook.react

interface ReactPackage
