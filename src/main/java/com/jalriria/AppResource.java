/*
 * Wraps the app's generated resource ID class in instance methods grouped by resource type,
 * reached through the static holder fields declared at the top. Each accessor only returns the
 * matching compile-time ID, so callers get an int to resolve through an Android Context rather
 * than the resource itself. Several accessors return IDs whose resource names differ from the
 * method names. Two static methods return fixed strings instead of IDs.
 */
package com.jalriria;

import com.jalriria.popslots.R;

public class AppResource {
    /**
     * The holders keep no state, so one shared instance of each serves every caller.
     */
    public static final Layout layout = new Layout();
    public static final Id id = new Id();
    /**
     * Integer and String here are the nested classes below, not the java.lang types, because the
     * nested names shadow those inside this file.
     */
    public static final Integer integer = new Integer();
    public static final String string = new String();
    public static final Array array = new Array();
    public static final Style style = new Style();
    public static final Drawable drawable = new Drawable();
    public static final Mipmap mipmap = new Mipmap();
    public static final Raw raw = new Raw();

    public static class Layout {
        /**
         * Layout IDs for the age gate screen and a text box layout; the layout inflater takes
         * these, not view objects.
         */
        public int age_gate() {
            return R.layout.age_gate;
        }

        public int textbox() {
            return R.layout.textbox;
        }
    }

    public static class Id {
        /**
         * Resource ID of the year input view, valid only inside a view inflated from a layout that
         * declares it.
         */
        public int age_year() {
            return R.id.age_year;
        }
    }

    /**
     * Written as java.lang.String because the nested String class below would otherwise be picked
     * for the return type.
     */
    public static java.lang.String getUUIDSuffixId() {
        return ".jalriria.popslots";
    }

    /**
     * Returns a constant that is independent of the package names used elsewhere in this file.
     */
    public static java.lang.String getPreferenceName() {
        return "com.bigcasino";
    }

    /**
     * Holds int IDs for string resources; the text itself is looked up at run time, so it can vary
     * by locale while the ID stays fixed.
     */
    public static class String {
        public int STR_DISCONNECT_POPUP_TITLE() {
            return R.string.STR_DISCONNECT_POPUP_TITLE;
        }

        public int STR_DISCONNECT_POPUP_MESSAGE() {
            return R.string.STR_DISCONNECT_POPUP_MESSAGE;
        }

        public int STR_DISCONNECT_POPUP_BUTTON() {
            return R.string.STR_DISCONNECT_POPUP_BUTTON;
        }

        public int STR_UPDATE_VERSION_TITLE() {
            return R.string.STR_UPDATE_VERSION_TITLE;
        }

        public int STR_UPDATE_VERSION_MSG_MANDATORY() {
            return R.string.STR_UPDATE_VERSION_MSG_MANDATORY;
        }

        public int STR_UPDATE_VERSION_BTN_UPDATE() {
            return R.string.STR_UPDATE_VERSION_BTN_UPDATE;
        }

        public int age_gate_title() {
            return R.string.age_gate_title;
        }

        public int age_gate_title_second_attempt() {
            return R.string.age_gate_title_second_attempt;
        }

        public int age_gate_ok() {
            return R.string.age_gate_ok;
        }

        public int STR_INACTIVE_POPUP_TITLE() {
            return R.string.STR_INACTIVE_POPUP_TITLE;
        }

        public int STR_INACTIVE_POPUP_MESSAGE() {
            return R.string.STR_INACTIVE_POPUP_MESSAGE;
        }

        public int STR_INACTIVE_POPUP_BUTTON() {
            return R.string.STR_INACTIVE_POPUP_BUTTON;
        }

        public int default_notification_channel_id() {
            return R.string.default_notification_channel_id;
        }

        public int NOTIFICATIONS_BONUSES_GROUP_NAME() {
            return R.string.NOTIFICATIONS_BONUSES_GROUP_NAME;
        }

        public int NOTIFICATIONS_BONUSES_CHANNEL_NAME() {
            return R.string.NOTIFICATIONS_BONUSES_CHANNEL_NAME;
        }

        public int NOTIFICATIONS_BONUSES_CHANNEL_DESCRIPTION() {
            return R.string.NOTIFICATIONS_BONUSES_CHANNEL_DESCRIPTION;
        }

        public int GAME_REQUEST_TITLE() {
            return R.string.GAME_REQUEST_TITLE;
        }

        public int GAME_REQUEST_MESSAGE() {
            return R.string.GAME_REQUEST_MESSAGE;
        }

        public int facebook_app_id() {
            return R.string.facebook_app_id;
        }

        public int facebook_test_app_id() {
            return R.string.facebook_test_app_id;
        }

        public int facebook_client_token() {
            return R.string.facebook_client_token;
        }

        public int facebook_test_client_token() {
            return R.string.facebook_test_client_token;
        }

        public int helpshift_domain() {
            return R.string.helpshift_domain;
        }

        public int helpshift_app_id_android() {
            return R.string.helpshift_app_id_android;
        }

        public int xsolla_login_project_id() {
            return R.string.xsolla_login_project_id;
        }

        /**
         * These four accessors add a prefix that the resource names lack, so trace them by the
         * resource name on the return line.
         */
        public int playlink_amazon_api_key() {
            return R.string.amazon_api_key;
        }

        public int playlink_amazon_secret() {
            return R.string.amazon_secret;
        }

        public int playlink_google_api_key() {
            return R.string.android_api_key;
        }

        public int playlink_google_secret() {
            return R.string.android_secret;
        }

        public int fcm_sender_id() {
            return R.string.fcm_sender_id;
        }

        public int onesignal_develop_app_id() {
            return R.string.onesignal_develop_app_id;
        }

        public int onesignal_prod_app_id() {
            return R.string.onesignal_prod_app_id;
        }

        public int STR_CONNECTION_FAILED_POPUP_TITLE() {
            return R.string.STR_CONNECTION_FAILED_POPUP_TITLE;
        }

        public int STR_CONNECTION_FAILED_POPUP_MESSAGE() {
            return R.string.STR_CONNECTION_FAILED_POPUP_MESSAGE;
        }

        public int STR_CONNECTION_FAILED_POPUP_BUTTON() {
            return R.string.STR_CONNECTION_FAILED_POPUP_BUTTON;
        }

        public int STR_TITLE_APP_IS_RUNNING() {
            return R.string.STR_TITLE_APP_IS_RUNNING;
        }

        public int STR_DESC_TAP_RETURN_TO_GAME() {
            return R.string.STR_DESC_TAP_RETURN_TO_GAME;
        }
    }

    /**
     * Returns IDs of two permission string arrays; the resource names in the generated class are
     * spelled differently from these method names.
     */
    public static class Array {
        public int fb_permissions_classic() {
            return R.array.fb_permisions_classic;
        }

        public int fb_permissions_limited() {
            return R.array.fb_permisions_limited;
        }
    }

    public static class Style {
        /**
         * Maps the shorter method name to an app-specific theme resource name.
         */
        public int Theme_AgeGate() {
            return R.style.Theme_PopSlots_AgeGate;
        }

        public int TextDialog() {
            return R.style.TextDialog;
        }
    }

    public static class Integer {
        /**
         * Three project IDs, one per environment; nothing here chooses between them, so the caller
         * decides which applies.
         */
        public int xsolla_project_id_prod() {
            return R.integer.xsolla_project_id_prod;
        }

        public int xsolla_project_id_qa() {
            return R.integer.xsolla_project_id_qa;
        }

        public int xsolla_project_id_dev() {
            return R.integer.xsolla_project_id_dev;
        }
    }

    public static class Drawable {
        /**
         * Shares its name with the raw resource below, but the two live in different resource
         * types and have distinct IDs.
         */
        public int notification() {
            return R.drawable.notification;
        }
    }

    public static class Mipmap {
        public int ic_launcher() {
            return R.mipmap.ic_launcher;
        }
    }

    public static class Raw {
        /**
         * Raw resources are packaged as plain files, unlike the drawable of the same name above.
         */
        public int notification() {
            return R.raw.notification;
        }
    }
}
