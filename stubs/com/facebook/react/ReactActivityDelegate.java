// Stand-in for React Native's ReactActivityDelegate (host code that needs a device): keeps the
// component that JavaScript would render; rendering itself is not rebuilt.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  /** Whether the component renders through Fabric, the new renderer. */
  public boolean isFabricEnabled() {
    return false;
  }

  /** Where React Native would start rendering the component. */
  public void onCreate(Bundle savedInstanceState) {}
}
