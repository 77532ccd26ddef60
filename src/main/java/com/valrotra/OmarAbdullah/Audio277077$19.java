package com.valrotra.OmarAbdullah;

import android.widget.Toast;

final class Audio277077$19
implements Runnable {
	Audio277077$19(Audio277077 activity) {
	this.activity = activity;
}

@Override
public final void run() {
	// Dismisses dialog 3 and reports with a toast that the track info could not be loaded; no info
	// dialog is shown.
	this.activity.removeDialog(3);
	Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}

final Audio277077 activity;
}
