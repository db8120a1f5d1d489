/*
 * Small helpers: analytics events to Firebase, build-variant checks, and intents for opening URLs
 * and sending mail.
 */
package com.jalriria.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.collection.ArrayMap;
import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalriria.ShakerApplication;
import com.jalriria.popslots.BuildConfig;

import org.json.JSONObject;

import java.io.File;
import java.util.Map;

import timber.log.Timber;

public class Utils {

    /**
     * Each event goes to Firebase Analytics under its event name; feature and context travel as
     * parameters beside the event's own. params may be null.
     */
    public static void reportAnalytics(String feature, String context, String event, ArrayMap<String, String> params) {
        Bundle bundle = new Bundle();
        // Put first, so a params entry named feature or context replaces these; for example,
        // params {context: shop} overrides the context argument.
        bundle.putString("feature", feature);
        bundle.putString("context", context);
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        Timber.d("reportAnalytics %s/%s/%s %s", feature, context, event, params);
        FirebaseAnalytics.getInstance(ShakerApplication.get()).logEvent(event, bundle);
    }

    public static boolean isAmazonFlavor() {
        // FLAVOR is "google" in this variant, so this returns false here.
        return "amazon".equals(BuildConfig.FLAVOR);
    }

    public static boolean isDevelopVersion() {
        return BuildConfig.DEBUG;
    }

    /**
     * Opens the URL in whatever app handles it (the browser).
     */
    public static void openUrl(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Timber.e(e, "No activity to open %s", url);
        }
    }

    /**
     * The map as a JSON object, e.g. {"storageUsed":"internal"}.
     */
    public static String mapToString(Map<String, String> map) {
        // An empty map gives "{}"; every value is a string, so numbers come out quoted.
        return new JSONObject(map).toString();
    }

    /**
     * Lets the user pick a mail app; the attachment is shared through the app's FileProvider.
     */
    public static void sendMail(Activity activity, String subject, String body, String attachmentPath, String[] recipients) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // This MIME type narrows the chooser toward mail apps.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // Null recipients leave the To field empty for the user to fill in.
        if (recipients != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        }
        if (attachmentPath != null) {
            // The authority must match the FileProvider declared for this package, and the file
            // must lie under its configured paths, or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(attachmentPath));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Gives the chosen mail app read access to the shared file.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        activity.startActivity(Intent.createChooser(intent, subject));
    }
}
