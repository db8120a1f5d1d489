/*
 * Gives code in this package int resource ids from the app's generated R class through plain
 * methods. Each resource type has a nested class with one getter per resource, and one shared
 * static instance of each is exposed, so calls read as AppResource.string.age_gate_ok(). The
 * getters hold no state and return the R constant on every call. Two static methods return fixed
 * strings.
 */
package com.bridavo;

import com.jalriria.popslots.R;

/**
 * Maps resource names to R ids through methods, so com.bridavo code never imports R directly.
 */
public class AppResource
{
	public static final Layout layout = new Layout();
	public static final Id id = new Id();
	/**
	 * The nested classes named Integer and String hide java.lang.Integer and java.lang.String
	 * everywhere inside AppResource, so code in this file that needs the standard types must write
	 * them fully qualified.
	 */
	public static final Integer integer = new Integer();
	public static final String string = new String();
	public static final Array array = new Array();
	public static final Style style = new Style();
	public static final Drawable drawable = new Drawable();
	public static final Mipmap mipmap = new Mipmap();
	public static final Raw raw = new Raw();

	/**
	 * Declared as java.lang.String because a bare String here would mean the nested
	 * AppResource.String class.
	 */
	public static java.lang.String getPreferenceName()
	{
		return "com.bigcasino";
	}

	public static java.lang.String getUUIDSuffixId()
	{
		return ".scene53.popslots";
	}

	public static class Layout
	{
		public int textbox()
		{
			return R.layout.textbox;
		}

		public int age_gate()
		{
			return R.layout.age_gate;
		}
	}

	public static class Id
	{
		public int age_year()
		{
			return R.id.age_year;
		}
	}

	/**
	 * These return ids of integer resources, not their values; a caller has to resolve them
	 * through Resources.getInteger.
	 */
	public static class Integer
	{
		public int xsolla_project_id_dev()
		{
			return R.integer.xsolla_project_id_dev;
		}

		public int xsolla_project_id_qa()
		{
			return R.integer.xsolla_project_id_qa;
		}

		public int xsolla_project_id_prod()
		{
			return R.integer.xsolla_project_id_prod;
		}
	}

	/**
	 * These are ids, not text: AgeGate resolves age_gate_title() through Activity.getString and
	 * hands age_gate_ok() straight to setPositiveButton, which accepts an id.
	 */
	public static class String
	{
		public int helpshift_app_id_android()
		{
			return R.string.helpshift_app_id_android;
		}

		public int helpshift_domain()
		{
			return R.string.helpshift_domain;
		}

		public int GAME_REQUEST_TITLE()
		{
			return R.string.GAME_REQUEST_TITLE;
		}

		public int GAME_REQUEST_MESSAGE()
		{
			return R.string.GAME_REQUEST_MESSAGE;
		}

		public int age_gate_title()
		{
			return R.string.age_gate_title;
		}

		public int age_gate_title_second_attempt()
		{
			return R.string.age_gate_title_second_attempt;
		}

		public int age_gate_ok()
		{
			return R.string.age_gate_ok;
		}

		public int fcm_sender_id()
		{
			return R.string.fcm_sender_id;
		}

		public int xsolla_login_project_id()
		{
			return R.string.xsolla_login_project_id;
		}

		public int default_notification_channel_id()
		{
			return R.string.default_notification_channel_id;
		}

		public int NOTIFICATIONS_BONUSES_CHANNEL_NAME()
		{
			return R.string.NOTIFICATIONS_BONUSES_CHANNEL_NAME;
		}

		public int NOTIFICATIONS_BONUSES_CHANNEL_DESCRIPTION()
		{
			return R.string.NOTIFICATIONS_BONUSES_CHANNEL_DESCRIPTION;
		}

		public int NOTIFICATIONS_BONUSES_GROUP_NAME()
		{
			return R.string.NOTIFICATIONS_BONUSES_GROUP_NAME;
		}

		/**
		 * In this getter and the three after it, the method names differ from the R field names
		 * they return, so renaming one of those resources means changing only the field reference
		 * here.
		 */
		public int playlink_google_secret()
		{
			return R.string.android_secret;
		}

		public int playlink_google_api_key()
		{
			return R.string.android_api_key;
		}

		public int playlink_amazon_secret()
		{
			return R.string.amazon_secret;
		}

		public int playlink_amazon_api_key()
		{
			return R.string.amazon_api_key;
		}

		public int STR_UPDATE_VERSION_TITLE()
		{
			return R.string.STR_UPDATE_VERSION_TITLE;
		}

		public int STR_UPDATE_VERSION_MSG_MANDATORY()
		{
			return R.string.STR_UPDATE_VERSION_MSG_MANDATORY;
		}

		public int STR_UPDATE_VERSION_BTN_UPDATE()
		{
			return R.string.STR_UPDATE_VERSION_BTN_UPDATE;
		}

		public int STR_CONNECTION_FAILED_POPUP_TITLE()
		{
			return R.string.STR_CONNECTION_FAILED_POPUP_TITLE;
		}

		public int STR_CONNECTION_FAILED_POPUP_MESSAGE()
		{
			return R.string.STR_CONNECTION_FAILED_POPUP_MESSAGE;
		}

		public int STR_CONNECTION_FAILED_POPUP_BUTTON()
		{
			return R.string.STR_CONNECTION_FAILED_POPUP_BUTTON;
		}

		public int STR_DISCONNECT_POPUP_TITLE()
		{
			return R.string.STR_DISCONNECT_POPUP_TITLE;
		}

		public int STR_DISCONNECT_POPUP_MESSAGE()
		{
			return R.string.STR_DISCONNECT_POPUP_MESSAGE;
		}

		public int STR_DISCONNECT_POPUP_BUTTON()
		{
			return R.string.STR_DISCONNECT_POPUP_BUTTON;
		}

		public int STR_INACTIVE_POPUP_TITLE()
		{
			return R.string.STR_INACTIVE_POPUP_TITLE;
		}

		public int STR_INACTIVE_POPUP_MESSAGE()
		{
			return R.string.STR_INACTIVE_POPUP_MESSAGE;
		}

		public int STR_INACTIVE_POPUP_BUTTON()
		{
			return R.string.STR_INACTIVE_POPUP_BUTTON;
		}
	}

	public static class Array
	{
		/**
		 * The array resource names differ in spelling from the method names; the R field names
		 * must match the resources as declared.
		 */
		public int fb_permissions_classic()
		{
			return R.array.fb_permisions_classic;
		}

		public int fb_permissions_limited()
		{
			return R.array.fb_permisions_limited;
		}
	}

	public static class Style
	{
		public int TextDialog()
		{
			return R.style.TextDialog;
		}

		/**
		 * AgeGate passes this id as the AlertDialog theme; it returns the Theme_PopSlots_AgeGate
		 * style, not one named Theme_AgeGate.
		 */
		public int Theme_AgeGate()
		{
			return R.style.Theme_PopSlots_AgeGate;
		}
	}

	public static class Drawable
	{
		public int notification()
		{
			return R.drawable.notification;
		}
	}

	public static class Mipmap
	{
		public int ic_launcher()
		{
			return R.mipmap.ic_launcher;
		}
	}

	public static class Raw
	{
		/**
		 * Same method name as Drawable.notification but a raw resource, so the two return
		 * different ids.
		 */
		public int notification()
		{
			return R.raw.notification;
		}
	}
}
