// Stand-in for React Native's ReactActivity (host code that needs a device): an Activity that hands
// its creation to the delegate that createReactActivityDelegate gives; no JavaScript is run.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivity extends Activity {
  private ReactActivityDelegate delegate;

  /** The name of the component that JavaScript registers; null here, subclasses give it. */
  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  public ReactActivityDelegate getReactActivityDelegate() {
    return delegate;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate = createReactActivityDelegate();
    delegate.onCreate(savedInstanceState);
  }

  /** With no JavaScript back handler, every back press ends in the default. */
  @Override
  public void onBackPressed() {
    invokeDefaultOnBackPressed();
  }

  /** The platform's default back. */
  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
