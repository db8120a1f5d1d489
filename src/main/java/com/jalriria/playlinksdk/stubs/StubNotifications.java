/*
 * Implements PSDomainNotifications with empty method bodies, so every activation, notification and
 * intent callback returns at once without using its arguments or keeping any state.
 */
package com.jalriria.playlinksdk.stubs;

import android.content.Intent;

import com.jalriria.playlinksdk.api.PSDomainNotifications;

import java.util.Map;

public class StubNotifications implements PSDomainNotifications {

  @Override
  public void activate(String deviceToken) {}

  /**
   * Like the one-argument overload, this ignores the token and sender id, even when null.
   */
  @Override
  public void activate(String deviceToken, String senderId) {}

  @Override
  public void deactivate() {}

  @Override
  public void notificationReceived(Intent notificationIntent) {}

  @Override
  public void notificationPresented(Intent notificationIntent) {}

  @Override
  public void remoteMessageReceived(Map<String, String> remoteMessage) {}

  @Override
  public void onNewIntent(Intent intent) {}
}
