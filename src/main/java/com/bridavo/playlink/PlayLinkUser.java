/*
 * Signs the player into the PlayLink SDK from a string map of player fields, copies the profile
 * onto the SDK customer after login, and reports the outcome to native code through
 * onLoginResultNative. login chooses JWT, anonymous or identity login, and a PSLoginCallback
 * holding a copy of the map handles the result. mergeGuestToSocial chains with it: when no
 * customer is logged in, it starts an anonymous login tagged needToMerge. That login's success
 * callback calls mergeGuestToSocial again to merge the anonymous account into the social identity.
 * The remaining methods are thin customer-attribute helpers, most acting only while logged in.
 */
package com.bridavo.playlink;

import androidx.collection.ArrayMap;

import com.jalriria.playlinksdk.PlayLinkSDK;
import com.jalriria.playlinksdk.api.PSDomainAuthentication;
import com.jalriria.playlinksdk.configuration.PSUserIdentityCredentials;
import com.jalriria.playlinksdk.enums.PSGender;
import com.jalriria.playlinksdk.enums.PSUserIdentityType;
import com.jalriria.playlinksdk.errors.PSAuthenticationError;
import com.jalriria.playlinksdk.errors.PSError;
import com.bridavo.Scene53App;
import com.bridavo.utils.DialogUtils;
import com.bridavo.utils.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class PlayLinkUser {

	private static String TAG = "PlayLink_Player";

	/**
	 * Implemented in native code; receives true once a login or merge chain succeeds and false
	 * after any failed one.
	 */
	private native static void onLoginResultNative(boolean success);

	private static String jwt = "";

	public static void login(HashMap<String, String> user_data) {
		Utils.reportAnalytics("playlink", "login", "login_attempt", null);

		PSLoginCallback loginCallback = new PSLoginCallback(user_data);

		// JWT login is chosen only when a token is held and the map carries no needToMerge entry;
		// otherwise identity credentials are built from the map.
		if(!jwt.isEmpty() && user_data.get("needToMerge") == null) {
			PlayLinkSDK.auth().loginWithJWT(jwt, loginCallback);
		} else {
			Utils.reportAnalytics("playlink", "login", "login_jwt_empty", null);
			PSUserIdentityCredentials credentials = PSUserIdentityCredentials.newIdentity();
			// The map must hold USER_ID, USER_INSTALL_DATE as milliseconds since the epoch,
			// USER_EMAIL and USER_LOGIN_TYPE; a missing key or non-numeric date throws here,
			// before any SDK call, and no native result is sent.
			credentials.addUserIdentityOfType(PSUserIdentityType.PlayerID, user_data.get("USER_ID"));
			credentials.setUserCreationDate(new Date(Long.parseLong(user_data.get("USER_INSTALL_DATE"))));
			// An empty USER_EMAIL means no email identity is added.
			if (!user_data.get("USER_EMAIL").isEmpty()) {
				credentials.addUserIdentityOfType(PSUserIdentityType.Email, user_data.get("USER_EMAIL"));
			}

			// Anon logs in with just the player ID and email. Other types go through login:
			// Facebook adds USER_AUTH_ID as a FacebookID, Firebase adds it as an AppleID, and any
			// other value adds no extra identity.
			if (user_data.get("USER_LOGIN_TYPE").equals("Anon")) {
				PlayLinkSDK.auth().loginWithAnonymousUser(credentials, loginCallback);
			} else {
				if (user_data.get("USER_LOGIN_TYPE").equals("Facebook")) {
					credentials.addUserIdentityOfType(PSUserIdentityType.FacebookID, user_data.get("USER_AUTH_ID"));
				}
				if (user_data.get("USER_LOGIN_TYPE").equals("Firebase")) {
					credentials.addUserIdentityOfType(PSUserIdentityType.AppleID, user_data.get("USER_AUTH_ID"));
				}
				PlayLinkSDK.auth().login(credentials, loginCallback);
			}
		}
	}

	public static void updateEmail(String email) {
	}



	private static class PSLoginCallback implements PSDomainAuthentication.LoginCallback,
													PSDomainAuthentication.MergeCallback {
		HashMap<String, String> user_data;

		public PSLoginCallback(HashMap<String, String> user_data) {
			// The map is copied, so the callback's edits during a merge leave the caller's map
			// untouched and later caller edits do not reach the callback.
			this.user_data = new HashMap<String, String>(user_data);
		}

		@Override
		public void onSuccess(PSUserIdentityCredentials credentials) {
			// Success goes to analytics before the profile sync, so it is counted even if the sync
			// below throws.
			ArrayMap<String, String> params = new ArrayMap<>();
			params.put("player_network_id", PlayLinkSDK.customer().getPlayerNetworkId());
			Utils.reportAnalytics("playlink", "login", "login_success", params);
			// Every profile field is read from the map; a missing key or unparsable number throws,
			// the catch skips the remaining setters, and the login still counts as successful.
			try {
				Timber.tag(TAG).d("Login succeeded");

				PlayLinkSDK.customer().setAppVersion(user_data.get("USER_APP_VERSION"));
				PlayLinkSDK.customer().setAppSegmentationLabel(user_data.get("USER_SEG"));
				// Birthday is epoch milliseconds, and empty means it is left unset; SUPPORT_CODE
				// follows the same empty-means-skip rule.
				if (!user_data.get("USER_BIRTHDAY").isEmpty()) {
					PlayLinkSDK.customer().setBirthDate(new Date(Long.parseLong(user_data.get("USER_BIRTHDAY"))));
				}
				updateGender(user_data.get("USER_GENDER"));
				PlayLinkSDK.customer().setCountry(user_data.get("USER_COUNTRY"));
				PlayLinkSDK.customer().setPSHostEmail(user_data.get("USER_VIP_HOST_EMAIL"));
				if (!user_data.get("SUPPORT_CODE").isEmpty()) {
					PlayLinkSDK.customer().setPSSupportCode(user_data.get("SUPPORT_CODE"));
				}
				PlayLinkSDK.customer().setFirstName(user_data.get("USER_FIRST_NAME"));
				PlayLinkSDK.customer().setLastName(user_data.get("USER_LAST_NAME"));
				// USER_LEVEL and USER_PURCHASE_COUNT must parse as whole numbers: "12" works,
				// while "12.5" throws; the purchase total is always sent in USD.
				PlayLinkSDK.customer().setLevel(Long.valueOf(user_data.get("USER_LEVEL")));
				PlayLinkSDK.customer().setTotalPurchaseCount(Long.valueOf(user_data.get("USER_PURCHASE_COUNT")));
				PlayLinkSDK.customer().setTotalPurchaseAmount(Double.valueOf(user_data.get("USER_PURCHASE_SUM")), "USD");

				PlayLinkSDK.customer().setLPBalance(Double.valueOf(user_data.get("USER_LP_BALANCE")));
			} catch (RuntimeException | Error e) {
				Timber.tag(TAG).e(e);
				ArrayMap<String, String> exceptionParams = new ArrayMap<>();
				exceptionParams.put("errorMsg", String.valueOf(e.getMessage()));
				Utils.reportAnalytics("playlink", "login", "customer-exception", exceptionParams);
			}

			// Anonymous first step of a merge: the flag and saved type are removed and
			// USER_LOGIN_TYPE gets the original social type back. The merge starts instead of
			// reporting to native, and the merge's own callback later sends the result.
			if (user_data.get("needToMerge") == "true") {
				user_data.remove("needToMerge");
				String origLogin = user_data.get("ORIG_USER_LOGIN_TYPE");
				user_data.remove("ORIG_USER_LOGIN_TYPE");
				user_data.put("USER_LOGIN_TYPE", origLogin);
				mergeGuestToSocial(user_data);
				return;
			}
			PlayLinkUser.onLoginResultNative(true);
		}

		@Override
		public void onFailure(PSAuthenticationError psAuthenticationError) {
			Timber.tag(TAG).i("onLoginFailure code = %d, message = %s",
							psAuthenticationError.getErrorCode(), psAuthenticationError.getLocalizedMessage());

			ArrayMap<String, String> params = new ArrayMap<>();
			params.put("errorCode", Integer.toString(psAuthenticationError.getErrorCode()));
			params.put("errorMsg", psAuthenticationError.getLocalizedMessage());

			// The held JWT is added to the analytics parameters only for this exact message.
			if (psAuthenticationError.getLocalizedMessage().equals("Invalid or expired Login JWT in Authorization")) {
				params.put("jwt", jwt);
			}

			PSError.ThirdPartyError thirdPartyError = psAuthenticationError.getThirdPartyError();
			if (thirdPartyError != null) {
				// Only the first third-party error info is reported, together with the third-party
				// HTTP code.
				if (!thirdPartyError.getErrorInfos().isEmpty()) {
					PSError.ThirdPartyError.ErrorInfo thirdPartyErrorInfo =
							thirdPartyError.getErrorInfos().get(0);
					params.put("ThirdParty_errorCode", thirdPartyErrorInfo.code);
					params.put("ThirdParty_errorMsg", thirdPartyErrorInfo.message);
					params.put("ThirdParty_httpCode", Integer.toString(thirdPartyError.mErrorCode));
				}
			}

			// Develop builds show every parameter except jwt in an alert on the main activity,
			// written as key(value) pairs separated by spaces.
			if (Utils.isDevelopVersion()) {
				String lastSdkErrorMsg = "PlayLink onLoginFailure - ";
				for (Map.Entry<String, String> entry : params.entrySet()) {
					if (entry.getKey().equals("jwt")) {
						continue;
					}
					lastSdkErrorMsg += entry.getKey()+"("+entry.getValue()+") ";
				}
				DialogUtils.showSimpleAlert(
					Scene53App.get().getMainActivity(),
					"ALERT",
					lastSdkErrorMsg,
					"OK"
				);
			}

			Utils.reportAnalytics("playlink", "login", "login_failed", params);
			// Native code gets false after the analytics report, for plain logins and merge steps
			// alike.
			PlayLinkUser.onLoginResultNative(false);
		}
	}

	/**
	 * Changes the caller's map when no customer is logged in. USER_EMAIL and USER_LOGIN_TYPE must
	 * be present: the merge adds the email when non-empty and USER_AUTH_ID as a FacebookID or
	 * AppleID by type, then merges with a callback that reports to native.
	 */
	public static void mergeGuestToSocial(HashMap<String, String> user_data) {
		if (!PlayLinkSDK.customer().isLoggedIn()) {
			Timber.tag(TAG).d("Merge non logged-in user");

			// log in anonymously first; the merge is resumed from the login callback
			user_data.put("needToMerge", "true");
			String origLogin = user_data.get("USER_LOGIN_TYPE");
			user_data.remove("USER_LOGIN_TYPE");
			// Switching to Anon sends login down the anonymous path; the social type is kept under
			// ORIG_USER_LOGIN_TYPE for the success callback to restore.
			user_data.put("USER_LOGIN_TYPE", "Anon");
			user_data.put("ORIG_USER_LOGIN_TYPE", origLogin);

			PlayLinkUser.login(user_data);
			return;
		}

		Utils.reportAnalytics("playlink", "login", "login_merge_attempt", null);

		PSUserIdentityCredentials credentials = PSUserIdentityCredentials.newIdentity();

		if (!user_data.get("USER_EMAIL").isEmpty()) {
			credentials.addUserIdentityOfType(PSUserIdentityType.Email, user_data.get("USER_EMAIL"));
		}

		PSLoginCallback loginCallback = new PSLoginCallback(user_data);

		if (user_data.get("USER_LOGIN_TYPE").equals("Facebook")) {
			credentials.addUserIdentityOfType(PSUserIdentityType.FacebookID, user_data.get("USER_AUTH_ID"));
		}
		if (user_data.get("USER_LOGIN_TYPE").equals("Firebase")) {
			credentials.addUserIdentityOfType(PSUserIdentityType.AppleID, user_data.get("USER_AUTH_ID"));
		}

		PlayLinkSDK.auth().mergeAnonymousAccount(credentials, loginCallback);
	}

	public static void logout() {
		// The outcome is only logged and sent to analytics; native code is not told.
		PlayLinkSDK.auth().logout(new PSDomainAuthentication.LogoutCallback() {
			@Override
			public void onSuccess() {
				Timber.tag(TAG).d("Logout succeeded");
				Utils.reportAnalytics("playlink", "login", "logout_success", null);
			}

			@Override
			public void onFailure(PSAuthenticationError psAuthenticationError) {
				Timber.tag(TAG).e("Logout failed! reason = " + psAuthenticationError.getLocalizedMessage());

				ArrayMap<String, String> params = new ArrayMap<>();
				params.put("errorMsg", String.valueOf(psAuthenticationError.getMessage()));
				Utils.reportAnalytics("playlink", "login", "Logout_failed", params);

			}
		});
	}

	public static void setCustomCustomerAttribute(String name, String value) {
		try {
			PlayLinkSDK.customer().setCustomAppAttribute(name, value);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public static void removeCustomCustomerAttribute(String name) {
		try {
			PlayLinkSDK.customer().removeCustomAppAttribute(name);
		} catch (Exception exception) {
			Timber.tag(TAG).e(exception.getMessage());
		}
	}

	public static String getCustomCustomerAttribute(String name) {
		try {
			// A stored value that is not a String fails the cast and, like any other exception
			// here, yields null.
			return (String) PlayLinkSDK.customer().getCustomAppAttribute(name);
		} catch (Exception exception) {
			Timber.tag(TAG).e(exception.getMessage());
			return null;
		}
	}

	public static String getPlayerNetworkId() {
		// Returns the literal "NA" when no customer is logged in.
		if(PlayLinkSDK.customer().isLoggedIn()){
			return PlayLinkSDK.customer().getPlayerNetworkId();
		} else {
			return "NA";
		}
	}

	public static void updateGender(String gender) {
		if(PlayLinkSDK.customer().isLoggedIn()){
			// Matching is case-sensitive: "male" and "female" map to their values, and anything
			// else, such as "Male", sets UNKNOWN. A null gender throws while logged in; nothing
			// happens when logged out.
			if (gender.equals("male"))
			{
				PlayLinkSDK.customer().setGender(PSGender.MALE);
			}
			else if (gender.equals("female"))
			{
				PlayLinkSDK.customer().setGender(PSGender.FEMALE);
			}
			else
			{
				PlayLinkSDK.customer().setGender(PSGender.UNKNOWN);
			}
		}
	}

	public static void updateLP(double LPbalance) {
		// The balance is ignored while no customer is logged in.
		if(PlayLinkSDK.customer().isLoggedIn()){
			PlayLinkSDK.customer().setLPBalance(LPbalance);
		}
	}

}
