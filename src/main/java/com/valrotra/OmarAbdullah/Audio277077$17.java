package com.valrotra.OmarAbdullah;

final class Audio277077$17
implements TrackTagListener {
	Audio277077$17(Audio277077 activity, AudioItem item) {
	this.activity = activity;
	this.item = item;
}

@Override
public final void onTagLoaded(TrackTag iTag) {
	// Dialog 3 is dismissed before dialog 2 shows the track info.
	this.activity.removeDialog(3);
	Audio277077.access$5300(this.activity);
	this.activity.trackInfoTitle = this.item.title;
	// With no tag, the artist, album and year are cleared to empty strings so values from an
	// earlier track are not shown.
	if ((iTag != null)) {
		this.activity.trackInfoArtist = iTag.artist;
		this.activity.trackInfoAlbum = iTag.album;
		this.activity.trackInfoYear = iTag.year;
	} else {
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
	}
	// Shoutcast info is always cleared here, whether or not a tag was loaded.
	this.activity.trackInfoShoutcast = "";
	this.activity.trackInfoDescription = this.item.description;
	Audio277077.access$5100(this.activity);
	this.activity.showingTrackInfo = true;
	Audio277077.access$5500(this.activity);
	this.activity.showDialog(2);
}

final Audio277077 activity;
final AudioItem item;
}
