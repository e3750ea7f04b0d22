package com.pritetix.aghaniafra7islamiya;

/**
 * Callback tied to one AudioItem. It hands the load result back to the outer instance together
 * with that item.
 */
final class Audio93058$16 implements TrackLoaderCallbacks.TrackCallback
{
	final Audio93058 outer;
	final AudioItem item;
	
	Audio93058$16(Audio93058 audio, AudioItem audioItem)
	{
		super();
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackLoaded(TrackResult result)
	{
		Audio93058.access$3000(outer, item, result);
	}

	@Override
	public final void onStatus(String value, int focusChange)
	{
		// Only focus changes -3 and -1 record the status message. Every other value is ignored.
		switch (focusChange)
		{
			case -3:
			case -1:
                outer.statusMessage = value;
				break;

			default:
				break;
		}
	}
}
