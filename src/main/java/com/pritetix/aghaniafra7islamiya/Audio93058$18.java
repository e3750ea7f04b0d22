package com.pritetix.aghaniafra7islamiya;

/**
 * Shows dialog 2 with only the item's title and path. Artist, album, year and comment are all
 * blank.
 */
final class Audio93058$18 implements Runnable
{
	final Audio93058 outer;
	final AudioItem item;
	
	Audio93058$18(Audio93058 audio, AudioItem audioItem)
	{
		super();
		outer = audio;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio93058.access$5000(outer);
		Audio93058.access$5200(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoPath = item.path;
		Audio93058.access$4800(outer);
		outer.infoAvailable = true;
		outer.showDialog(2);
	}
}
