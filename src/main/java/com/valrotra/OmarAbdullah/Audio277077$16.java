package com.valrotra.OmarAbdullah;

final class Audio277077$16
implements StreamInfoReader.Listener {
	Audio277077$16(Audio277077 activity, AudioItem item) {
	this.activity = activity;
	this.item = item;
}

@Override
public final void onError(String html, int errorCode) {
	// Only error codes -3 and -1 keep the returned HTML; other errors leave the last bad HTML
	// unchanged.
	if ((errorCode == -3 || errorCode == -1)) {
		this.activity.lastBadHtml = html;
	}
}

@Override
public final void onStreamInfo(StreamStats si) {
	Audio277077.access$3300(this.activity, this.item, si);
}

final Audio277077 activity;
final AudioItem item;
}
