/*
 * Drives AgeGate on a real ShakerGameActivity under Robolectric. Each test shows the gate, sets a
 * birth year, presses OK, then checks the calls Engine recorded and the analytics events logged.
 * Birth years count back from the current year, so the tests hold in any year.
 */
package com.jalriria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalriria.popslots.R;
import com.jalriria.utils.UUIDUtils;

import engine.Engine;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The engine shows the age gate on the game activity and hears the answer. */
@RunWith(RobolectricTestRunner.class)
public class AgeGateTest {
    private final int year = Calendar.getInstance().get(Calendar.YEAR);
    private ShakerGameActivity game;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(ShakerGameActivity.class).setup().get();
        // Cleared after setup, so calls made during startup do not count toward the results
        // checked here.
        Engine.clear();
    }

    private AlertDialog shown() {
        // Runs whatever AgeGate posted to the main thread before fetching the newest dialog.
        shadowOf(game.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private void pick(AlertDialog dialog, int birthYear) {
        ((NumberPicker) dialog.findViewById(R.id.age_year)).setValue(birthYear);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets posted work finish, so the engine call and any follow-up dialog are in place before
        // the asserts.
        shadowOf(game.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        // The prompt is shown as the dialog's message, so android.R.id.message holds it.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private List<String> ageGateEvents() {
        List<String> names = new ArrayList<>();
        for (FirebaseAnalytics.Event e : FirebaseAnalytics.getInstance(game).getEvents()) {
            // Keeps only the gate's events, as context/event, and checks that each one carries the
            // install uuid.
            if (e.params != null && "ageGate".equals(e.params.getString("feature"))) {
                names.add(e.params.getString("context") + "/" + e.name);
                assertEquals(UUIDUtils.getUUID(), e.params.getString("uuid"));
            }
        }
        return names;
    }

    @Test
    public void adultPassesAtFirstAttempt() {
        AgeGate.show(game);
        AlertDialog dialog = shown();
        assertEquals(game.getString(R.string.age_gate_title), message(dialog));
        NumberPicker picker = dialog.findViewById(R.id.age_year);
        assertEquals(year, picker.getMaxValue());
        assertEquals(year - 100, picker.getMinValue());
        // The picker spans the last hundred years and opens on 1970.
        assertEquals(1970, picker.getValue());
        assertEquals(game.getString(R.string.age_gate_ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // shown without leaving the game's immersive mode
        View decor = dialog.getWindow().getDecorView();
        // The activity's immersive flag was copied onto the dialog and FLAG_NOT_FOCUSABLE cleared
        // again, as showDialogAndMaintainSticky does.
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        assertEquals(0, dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // Born exactly 18 years before this year counts as adult, so one true result reaches the
        // engine.
        pick(dialog, year - 18);
        assertArrayEquals(new Object[] {true}, Engine.last("AgeGate.onAgeGateResult"));
        assertFalse(dialog.isShowing());
        assertEquals(List.of("verify_age/view_verify_age", "verify_age/over_18"), ageGateEvents());
    }

    @Test
    public void tooYoungTwiceIsRefused() {
        AgeGate.show(game);
        pick(shown(), year - 17);
        // A first under-18 answer sends nothing to the engine and shows a second attempt instead.
        assertNull(Engine.last("AgeGate.onAgeGateResult"));
        AlertDialog second = shown();
        assertEquals(game.getString(R.string.age_gate_title_second_attempt), message(second));

        pick(second, year - 10);
        assertArrayEquals(new Object[] {false}, Engine.last("AgeGate.onAgeGateResult"));
        // Only the second refusal is reported; the cant_enter view is logged between the two
        // attempts.
        assertEquals(1, Engine.count("AgeGate.onAgeGateResult"));
        assertEquals(List.of("verify_age/view_verify_age", "verify_age/under_18", "under_18/view_cant_enter",
                "verify_age/view_verify_age", "verify_age/under_18"), ageGateEvents());
    }

    @Test
    public void anUnderAgeAnswerStillCountsAfterARestart() {
        AgeGate.show(game);
        pick(shown(), year - 17);
        game = Robolectric.buildActivity(ShakerGameActivity.class).setup().get(); // the app starts again
        // The first under-18 answer outlives the old activity, so this show opens straight on the
        // second-attempt prompt.
        AgeGate.show(game);
        AlertDialog again = shown();
        assertEquals(game.getString(R.string.age_gate_title_second_attempt), message(again));
        pick(again, year - 17);
        assertArrayEquals(new Object[] {false}, Engine.last("AgeGate.onAgeGateResult"));
    }

    @Test
    public void hideDismissesTheGate() {
        AgeGate.show(game);
        AlertDialog dialog = shown();
        // hide() dismisses the gate without giving the engine any answer.
        AgeGate.hide();
        shadowOf(game.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(0, Engine.count("AgeGate.onAgeGateResult"));
    }
}
