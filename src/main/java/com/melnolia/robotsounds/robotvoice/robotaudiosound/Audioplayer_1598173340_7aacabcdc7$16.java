package com.melnolia.robotsounds.robotvoice.robotaudiosound;

/**
 * Listener that passes fetched track info for one item back to its outer activity.
 */
final class Audioplayer_1598173340_7aacabcdc7$16 implements TrackInfoFetcher.Listener
{

	final Audioplayer_1598173340_7aacabcdc7 outer;
	final AudioItem item;
	
	Audioplayer_1598173340_7aacabcdc7$16( Audioplayer_1598173340_7aacabcdc7 outer, AudioItem item )
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo( TrackInfo details )
	{
		outer.applyTrackInfo( item, details );
	}
	
	@Override
	public final void onError( String error, int code )
	{
		// Only codes -3 and -1 record the error text; all other codes are ignored.
		if( code == -3 || code == -1 )
		{
			outer.trackInfoError = error;
		}
	}
}
