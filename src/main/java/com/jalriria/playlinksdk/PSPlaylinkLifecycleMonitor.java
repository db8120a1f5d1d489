/*
 * Tracks the app's current activity and the latest view-action intent as the platform reports
 * activity lifecycle events to a single shared instance. Creation records an activity only when
 * none is held, resuming makes the resumed activity current and updates the stored intent, and
 * destroying the held activity drops it. The other callbacks only log. The weak reference and the
 * intent are plain fields read and written without locking.
 */
package com.jalriria.playlinksdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Objects;

////////////////////////////////////////////////////////////////////////////////
/**
 *  Contains a weak activity ref to avoid memory leaks
 *  Intercepts deep link intents
 */
public class PSPlaylinkLifecycleMonitor implements Application.ActivityLifecycleCallbacks {
  private static final String TAG = PSPlaylinkLifecycleMonitor.class.getSimpleName();

  /**
   * Holds a weak reference so the tracked activity can still be collected. After construction it
   * wraps null rather than being null itself.
   */
  private WeakReference<Activity> mCurrentActivityBox = null;
  private Intent                  mDeepLinkIntent = null;
  private static PSPlaylinkLifecycleMonitor sDefaultInstance = null;

////////////////////////////////////////////////////////////////////////////////
// private methods

  private PSPlaylinkLifecycleMonitor() {
    storeActivity(null);
  }

////////////////////////////////////////////////////////////////////////////////
// getter/setter

  private Intent getDeepLinkIntent() { return mDeepLinkIntent; }
  private void setDeepLinkIntent(Intent intent) { mDeepLinkIntent = intent; }

////////////////////////////////////////////////////////////////////////////////
// public methods

  public static PSPlaylinkLifecycleMonitor getDefaultInstance() {
    // The lock is taken only while no instance exists, and the inner check stops two racing
    // threads from each building one.
    if (sDefaultInstance == null) {
      synchronized (PSPlaylinkLifecycleMonitor.class) {
        if (sDefaultInstance == null) {
          sDefaultInstance = new PSPlaylinkLifecycleMonitor();
        }
      }
    }
    return sDefaultInstance;
  }

  public void clearActivityBox() {
    // The referent is cleared and the box dropped, so getCurrent then returns null through its
    // null check.
    mCurrentActivityBox.clear();
    mCurrentActivityBox = null;
  }

  /**
   * Returns null both when no box is held and when the held activity has already been collected.
   */
  public Activity getCurrent() {
    if (mCurrentActivityBox != null) {
      return mCurrentActivityBox.get();
    }else{
      return null;
    }
  }

  public void storeActivity(Activity activity) {
    mCurrentActivityBox = new WeakReference<Activity>(activity);
  }

////////////////////////////////////////////////////////////////////////////////
// required ActivityLifecycleCallbacks implementations

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    Log.v(TAG, String.format("%s::onActivityCreated", TAG));
    Intent intent = activity.getIntent();
    if (intent != null) {
      Log.v(TAG, String.format("%s::onActivityCreated::%s", TAG, intent));
    }

    // Only the first activity created while nothing is held is recorded; later creations leave it
    // alone, as resume updates the tracked activity.
    if (getCurrent() == null) {
      storeActivity(activity);
    }
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    Log.v(TAG, String.format("%s::onActivityDestroyed", TAG));
    Intent intent = activity.getIntent();
    if (intent != null) {
      Log.v(TAG, String.format("%s::onActivityDestroyed::%s", TAG, intent));
    }

    //Remove current activity
    if (getCurrent() == activity) {
      // The comparison is by identity, so destroying an activity other than the tracked one keeps
      // the reference.
      clearActivityBox();
    }
  }

  @Override
  public void onActivityPaused(Activity activity) {
    Log.v(TAG, String.format("%s::onActivityPaused", TAG));
    Intent intent = activity.getIntent();
    if (intent != null) {
      Log.v(TAG, String.format("%s::onActivityPaused::%s", TAG, intent));
    }
  }

  @Override
  public void onActivityResumed(Activity activity) {
    Log.v(TAG, String.format("%s::onActivityResumed", TAG));
    Intent intent = activity.getIntent();
    if (intent != null) {
      Log.v(TAG, String.format("%s::onActivityResumed::%s", TAG, intent));
    }
    // This makes the most recently resumed activity the current one.
    if (activity != getCurrent()) {
      storeActivity(activity);
    }

    if (intent != null && Objects.equals(intent.getAction(), Intent.ACTION_VIEW)) {
      // Because Intent keeps Object's equals, this matches only the same Intent object. Resuming
      // an activity with a view intent stores it, resuming again with that same object clears it,
      // and a third resume stores it again.
      if (Objects.equals(getDeepLinkIntent(), intent)) {
        setDeepLinkIntent(null);
      }else{
        setDeepLinkIntent(intent);
      }
    }
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    Log.v(TAG, String.format("%s::onActivitySaveInstanceState", TAG));
    Intent intent = activity.getIntent();
    if (intent != null) {
      Log.v(TAG, String.format("%s::onActivitySaveInstanceState::%s", TAG, intent));
    }
  }

  @Override
  public void onActivityStarted(Activity activity) {
    Log.v(TAG, String.format("%s::onActivityStarted", TAG));
    Intent intent = activity.getIntent();
    if (intent != null) {
      Log.v(TAG, String.format("%s::onActivityStarted::%s", TAG, intent));
    }
  }

  @Override
  public void onActivityStopped(Activity activity) {
    Log.v(TAG, String.format("%s::onActivityStopped", TAG));
    Intent intent = activity.getIntent();
    if (intent != null) {
      Log.v(TAG, String.format("%s::onActivityStopped::%s", TAG, intent));
    }
  }
}
