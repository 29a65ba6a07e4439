/*
 * Run on the owner screen, it drops dialog 3, resets the owner's track-info fields and puts up
 * dialog 2 without reading any tags from the file.
 */
package com.valtavel.raad.elkurdi;

// Shows the track info dialog with only the item's own title and description
final class ShowItemInfo implements Runnable {
	final Audio626793 owner;
	final AudioItem item;

	ShowItemInfo(Audio626793 owner, AudioItem itemParam)
	{
		this.owner = owner;
		item = itemParam;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.refreshTrackInfo();

		owner.trackInfoTitle = item.title;

		// No tags are fetched on this path, so these fields are set empty rather than left from an
		// earlier item.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoViews();

		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
