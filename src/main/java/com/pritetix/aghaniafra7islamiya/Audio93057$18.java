package com.pritetix.aghaniafra7islamiya;

final class Audio93057$18
	implements Runnable
{

	final Audio93057 this$0;
	final AudioItem item;

	@Override
	public final void run()
	{
		// This fills the track fields with only the item's title and description and leaves the
		// rest empty.
		this$0.removeDialog(3);
		Audio93057.access$5000(this$0);
		Audio93057.access$5200(this$0);
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackDescription = item.description;
		Audio93057.access$4800(this$0);
		// As with the metadata callback, the ready flag is set before dialog 2 appears.
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}

	Audio93057$18(Audio93057 audio93057, AudioItem audioitem)
	{
		this$0 = audio93057;
		item = audioitem;
	}
}
