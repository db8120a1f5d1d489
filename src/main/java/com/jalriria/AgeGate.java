/*
 * Asks for the user's birth year in a non-cancellable dialog, judges age against 18 by year
 * difference, reports analytics events and passes the verdict to native code through
 * onAgeGateResult. An underage answer raises an attempt count kept in default SharedPreferences.
 * Below two attempts, the same gate shows again with the second-attempt title; at two or more,
 * native code gets false. The static show(Activity) builds a new gate on the UI thread, and the
 * static instance field lets hide() dismiss the latest gate's dialog.
 */
package com.jalriria;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;

import com.jalriria.utils.DialogUtils;
import com.jalriria.utils.UUIDUtils;
import com.jalriria.utils.Utils;

import java.util.Calendar;

public class AgeGate
{
	private static final int MINIMUM = 18, MAX_ATTEMPTS = 2;
	private static final String PREF_AGE_GATE_ATTEMPTS = "age_gate_attempts";
	private static AgeGate instance;

	private final Activity activity;
	/**
	 * Set to now by show() and read again by onAgePicked, so age uses the year at the time the
	 * dialog was shown.
	 */
	private final Calendar date = Calendar.getInstance();
	private final SharedPreferences prefs;
	private AlertDialog dialog;
	private int attempts;

	public AgeGate( Activity activity )
	{
		this.activity = activity;
		prefs = PreferenceManager.getDefaultSharedPreferences( activity );
		// A saved count carries over: with 1 stored, the first dialog already shows the
		// second-attempt title and one underage answer gives false.
		attempts = prefs.getInt( PREF_AGE_GATE_ATTEMPTS, 0 );

		instance = this;
	}

	public void show()
	{
		date.setTimeInMillis( System.currentTimeMillis() );

		final int currentYear = date.get( Calendar.YEAR );
		final View content = LayoutInflater.from( activity ).inflate( AppResource.layout.age_gate(), null );
		final NumberPicker yearPicker = content.findViewById( AppResource.id.age_year() );
		yearPicker.setMaxValue( currentYear );
		// With current year Y the picker spans Y-100 to Y.
		yearPicker.setMinValue( currentYear - 100 );
		yearPicker.setValue( 1970 );

		// Set message
		final String msg = attempts == 0 ? activity.getString( AppResource.string.age_gate_title() ) : activity.getString( AppResource.string.age_gate_title_second_attempt() );

		dialog = new AlertDialog.Builder( activity, AppResource.style.Theme_AgeGate() )
				.setMessage( msg )
				.setView( content )
				.setPositiveButton( AppResource.string.age_gate_ok(),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								// Clearing focus makes a year typed into the picker's text field
								// take effect before getValue reads it.
								yearPicker.clearFocus();
								onAgePicked( yearPicker.getValue() );
							}
						} )
				.setOnDismissListener( new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss( DialogInterface dialog )
					{
						// Dismissal of the gate's current dialog clears the static reference, so
						// hide() after this point does nothing; a dialog replaced by the second
						// attempt leaves it.
						if ( dialog == AgeGate.this.dialog )
							instance = null;
					}
				} )
				.setCancelable( false )
				.create();
		// Shown before the next line looks up the message view, since an AlertDialog builds its
		// views only once shown.
		DialogUtils.showDialogAndMaintainSticky( activity, dialog );
		((TextView) dialog.findViewById( android.R.id.message )).setGravity( Gravity.CENTER );

		final ArrayMap<String, String> map = new ArrayMap<>();
		map.put( "uuid", UUIDUtils.getUUID() );
		Utils.reportAnalytics( "ageGate", "verify_age", "view_verify_age", map );

	}

	public static void show( final Activity activity )
	{
		activity.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				new AgeGate( activity ).show();
			}
		} );
	}

	public static void hide()
	{
		if ( instance != null )
			instance.cancel();
	}

	public void cancel()
	{
		if ( dialog != null )
			dialog.dismiss();
	}

	private void onAgePicked( int year )
	{
		// Months are ignored: picking Y-18 in year Y gives 18 and passes even if the birthday is
		// later that year.
		final int ageOfUser = date.get( Calendar.YEAR ) - year;

		final ArrayMap<String, String> map = new ArrayMap<>();
		map.put( "birth_year", Integer.toString( year ) );
		map.put( "uuid", UUIDUtils.getUUID() );

		if ( ageOfUser < MINIMUM )
		{
			attempts++;
			// Stored so that a restart of the app does not reset the attempt limit.
			prefs.edit().putInt( PREF_AGE_GATE_ATTEMPTS, attempts ).apply();
			Utils.reportAnalytics( "ageGate", "verify_age", "under_" + MINIMUM, map );
			if ( attempts >= MAX_ATTEMPTS )
			{
				onAgeGateResult( false );
			}
			else
			{
				Utils.reportAnalytics( "ageGate", "under_" + MINIMUM, "view_cant_enter", map );
				// Runs inside the button click, before the old dialog is dismissed, so the field
				// already holds the new dialog when the old one's dismiss listener fires.
				show();
			}
		}
		else
		{
			Utils.reportAnalytics( "ageGate", "verify_age", "over_" + MINIMUM, map );
			onAgeGateResult( true );
		}

	}

	private static native void onAgeGateResult( boolean over18 );

}
