package com.melnolia.robotsounds.robotvoice.robotaudiosound;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audioplayer_1598173340_7aacabcdc7$19 implements Runnable
{

	final Audioplayer_1598173340_7aacabcdc7 outer;
	
	Audioplayer_1598173340_7aacabcdc7$19( Audioplayer_1598173340_7aacabcdc7 outer )
	{
		this.outer = outer;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog( 3 );
		// Uses the outer activity as the context, so it must run on the UI thread.
		Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
	
}
