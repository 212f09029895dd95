package com.melnolia.robotsounds.robotvoice.robotaudiosound;

/**
 * Fills the info fields for one item from fetched details and then shows the info dialog.
 */
final class Audioplayer_1598173340_7aacabcdc7$17 implements DetailsListener
{
	final Audioplayer_1598173340_7aacabcdc7 outer;
	final AudioItem item;
	
	Audioplayer_1598173340_7aacabcdc7$17( Audioplayer_1598173340_7aacabcdc7 outer, AudioItem item )
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onDetails( TrackInfo details )
	{
		// Dialog 3 is closed before dialog 2 is shown with the new fields.
		outer.removeDialog( 3 );
		outer.clearTrackFields();
		outer.infoTitle = item.title;
		// Null details leave artist, album and genre as empty strings rather than null.
		if( details != null )
		{
			outer.infoArtist = details.artist;
			outer.infoAlbum = details.album;
			outer.infoGenre = details.genre;
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoNotes = "";
		outer.infoDescription = item.description;
		outer.updateDisplay();
		// Marked ready only after updateDisplay so the fields are complete first.
		outer.infoReady = true;
		outer.resetPlayback();
		outer.showDialog( 2 );
	}
}
