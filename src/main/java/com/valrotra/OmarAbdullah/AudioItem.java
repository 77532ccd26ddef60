package com.valrotra.OmarAbdullah;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The type comes from the track-types array (or is REMOTE for a feed's
 * episodes) and decides how the player opens the uri.
 */
public class AudioItem implements Parcelable {

    /** A file bundled under assets, opened relative to the playlist's folder. */
    public static final String ASSET = "asset";
    /** A file on the device, by path. */
    public static final String FILE = "file";
    /** A resource uri (android.resource://...). */
    public static final String RESOURCE = "resource";
    /** A remote file: streamed, or downloaded to the cache first. */
    public static final String REMOTE = "remote";
    /** A live stream: played only as it comes, never cached. */
    public static final String STREAM = "stream";
    /** A podcast feed: the playlist builder replaces it with the feed's episodes. */
    public static final String FEED = "feed";

    /**
     * All its fields are null; matches() rules it out by identity only.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String title;
    public String uri;
    public String description;
    public String type;
    public String artist;
    public String album;
    public String year;
    /** Unprocessed date in RSS format; DateParser reads it. */
    public String pubDate;
    public String author;
    public String category;
    /** In seconds; 0 when the feed gave none. */
    public int duration;

    public AudioItem(String title, String uri, String description, String type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    /**
     * A placeholder for "no item" that callers can dereference; it matches no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * The first item may be null, for example the item at an index that is no longer valid.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // False whenever either item is null.
        return a != null && a.matches(b);
    }

    public boolean matches(AudioItem other) {
        // A track is known by uri and title together: the same uri under two titles counts as two
        // tracks. Two non-EMPTY items with null uri and title do match.
        return other != null && this != EMPTY && other != EMPTY && equal(uri, other.uri) && equal(title, other.title);
    }

    public boolean hasUri() {
        // An empty string counts as no uri.
        return uri != null && uri.length() > 0;
    }

    public boolean isAsset() {
        return ASSET.equals(type);
    }

    public boolean isLocalFile() {
        return FILE.equals(type);
    }

    public boolean isResource() {
        return RESOURCE.equals(type);
    }

    public boolean isLiveStream() {
        return STREAM.equals(type);
    }

    /**
     * Only remote files go to the cache; a live stream has no end to download.
     */
    public boolean isDownloadable() {
        return REMOTE.equals(type);
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Ten strings in a fixed order, then duration. createFromParcel reads indices 0 to 9 in
        // that order, so a new field has to go into both.
        out.writeStringArray(new String[]{title, uri, description, type, artist, album, year, pubDate, author, category});
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] values = in.createStringArray();
            AudioItem item = new AudioItem(values[0], values[1], values[2], values[3]);
            item.artist = values[4];
            item.album = values[5];
            item.year = values[6];
            item.pubDate = values[7];
            item.author = values[8];
            item.category = values[9];
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
