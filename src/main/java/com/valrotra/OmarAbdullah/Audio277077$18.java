package com.valrotra.OmarAbdullah;

final class Audio277077$18
implements Runnable {
	Audio277077$18(Audio277077 activity, AudioItem item) {
	this.activity = activity;
	this.item = item;
}

@Override
public final void run() {
	// Same result as a tag load with no tag: dialog 3 is dismissed and only the title and
	// description are kept.
	this.activity.removeDialog(3);
	Audio277077.access$5300(this.activity);
	Audio277077.access$5500(this.activity);
	this.activity.trackInfoTitle = this.item.title;
	// Tag fields are reset to empty strings so values from a previous track do not remain.
	this.activity.trackInfoArtist = "";
	this.activity.trackInfoAlbum = "";
	this.activity.trackInfoYear = "";
	this.activity.trackInfoShoutcast = "";
	this.activity.trackInfoDescription = this.item.description;
	Audio277077.access$5100(this.activity);
	this.activity.showingTrackInfo = true;
	this.activity.showDialog(2);
}

final Audio277077 activity;
final AudioItem item;
}
