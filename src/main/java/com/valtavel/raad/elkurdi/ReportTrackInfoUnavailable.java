/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying the track info is
 * unavailable.
 */
package com.valtavel.raad.elkurdi;

import android.widget.Toast;

final class ReportTrackInfoUnavailable implements Runnable {
	final Audio626793 owner;

	ReportTrackInfoUnavailable(Audio626793 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
