package com.pritetix.aghaniafra7islamiya;

final class Audio93057$16
	implements TrackMetadataFetcher.ResultListener
{

	final Audio93057 outer;
	final AudioItem item;

	@Override
	public final void onError(String text, int errorCode)
	{
		// Only codes -1 and -3 keep their message text. Every other error code is ignored.
		switch(errorCode)
		{
		default:
			break;

		case -1: 
		case -3: 
			outer.trackInfoErrorMessage = text;
			break;
		}
	}

	@Override
	public final void onResult(TrackMetadata metadata)
	{
		// The result is passed on together with the item this listener was created for.
		Audio93057.access$3000(outer, item, metadata);
	}

	Audio93057$16(Audio93057 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
}
