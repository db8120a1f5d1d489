/*
 * Relaunches its own intent, extras included, against ShakerGameActivity and finishes at once.
 * When ShakerGameActivity.created is set, the existing activity is reordered to the front;
 * otherwise it starts in a new, cleared task.
 */
package com.jalriria;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import timber.log.Timber;

public class SingleTaskActivity extends Activity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		Timber.i( "SingleTaskActivity onCreate" );

		Intent intent = getIntent();
		intent.setClass( SingleTaskActivity.this, ShakerGameActivity.class );
		if ( ShakerGameActivity.created )
			intent.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
		else
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
		startActivity( intent );
		finish();
	}
}
