// Stand-in for the Agora RTC SDK's user info (not served): a user's uid and account.
package io.agora.rtc.models;

public class UserInfo {
    public int uid;
    public String userAccount;
}
