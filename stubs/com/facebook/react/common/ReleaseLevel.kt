// Stand-in for React Native's ReleaseLevel (host code that needs a device).
package com.facebook.react.common

enum class ReleaseLevel { STABLE }
