package com.melnolia.robotsounds.robotvoice.robotaudiosound;

/**
 * Shows the info dialog for an item with only its title and description, leaving the other fields
 * empty.
 */
final class Audioplayer_1598173340_7aacabcdc7$18 implements Runnable
{

	final Audioplayer_1598173340_7aacabcdc7 outer;
	final AudioItem item;
	
	Audioplayer_1598173340_7aacabcdc7$18( Audioplayer_1598173340_7aacabcdc7 outer, AudioItem item )
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog( 3 );
		outer.clearTrackFields();
		// Playback is reset before the fields are filled, unlike the details path where it is
		// reset afterwards.
		outer.resetPlayback();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoNotes = "";
		outer.infoDescription = item.description;
		outer.updateDisplay();
		outer.infoReady = true;
		outer.showDialog( 2 );
	}
	
}
