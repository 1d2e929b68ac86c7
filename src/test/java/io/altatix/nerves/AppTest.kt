/*
 * Checks the app's startup under Robolectric. It verifies that MainActivity brings up React Native
 * with the new architecture, the app theme and the "main" component, that Back behaves differently
 * by SDK level, and that configuration changes reach Expo's lifecycle listeners. A listener
 * registered once for the class records each created Application and each configuration change for
 * the tests to inspect.
 */
package io.altatix.nerves

import android.app.Application
import android.content.res.Configuration
import android.os.Build
import org.robolectric.RuntimeEnvironment
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
  companion object {
    val created = mutableListOf<Application>()
    val configurations = mutableListOf<Configuration>()

    @BeforeClass
    @JvmStatic
    fun listen() {
      // Registered before any activity is built, so the application's creation is recorded.
      ApplicationLifecycleDispatcher.register(object : ApplicationLifecycleDispatcher.Listener {
        override fun onCreate(application: Application) { created.add(application) }
        override fun onConfigurationChanged(newConfig: Configuration) { configurations.add(newConfig) }
      })
    }
  }

  @Test
  fun appStartsReactNativeAndTheMainComponent() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals(ReleaseLevel.STABLE, ReactNativeApplicationEntryPoint.loadedLevel)
    // The newest application the listener saw is the one this activity runs in.
    assertSame(activity.application, created.last())
    assertEquals(R.style.AppTheme, activity.themeResId)
    assertEquals("main", activity.reactActivityDelegate.mainComponentName)
    assertTrue(activity.reactActivityDelegate.isFabricEnabled)
    assertTrue(DefaultNewArchitectureEntryPoint.fabricEnabled)
  }

  @Test
  fun backFinishesOnNewAndroidAndMovesTheTaskBackOnOld() {
    val current = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // At the test's default SDK level, Back finishes the activity.
    current.onBackPressed()
    assertTrue(current.isFinishing)

    val sdk = Build.VERSION.SDK_INT
    // Forces SDK_INT to 30 by reflection. The finally block restores it so later tests see the
    // real level.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    try {
      val old = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      old.onBackPressed()
      // On SDK 30, Back moves the task to the back instead of finishing.
      assertTrue(shadowOf(old).isTaskMovedToBack)
      assertFalse(old.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
  }

  @Test
  fun configurationChangeReachesExpoListeners() {
    val change = Configuration().apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
    (RuntimeEnvironment.getApplication() as MainApplication).onConfigurationChanged(change)
    assertSame(change, configurations.last())
  }
}
