package com.valrotra.OmarAbdullah;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks a screen shows and the service plays, with the current index, the play order and
 * the modes. Screens and the service share one instance once they hold the same playlist.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum SortOrder { MANUAL }

    /** MANUAL moves on whatever the repeat mode; COMPLETED repeats the track under ONE_TRACK. */
    public enum TrackChangeReason { MANUAL, COMPLETED }

    /** The identity: screens set one of the two, the managers keep both through expansion. */
    public String id;
    public String name;
    /** The screen that shows an item of this playlist, and a part of its name (before the '/' of the identity). */
    public String className;
    public String classNameFragment;
    /** Asset sub-folder of the bundled tracks; empty for none. */
    public String folder;
    public String artist, genre, album, artworkUrl;
    public String description, imageUrl, author, link;
    public String albumId, artworkId, subtitleId, detailsId;

    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex;
    /** Item indexes in play order while shuffled. */
    private int[] order;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        // An empty list has no current track: the index is -1, so getCurrentItem returns null.
        currentIndex = items.isEmpty() ? -1 : 0;
        // This is the text before the first '/' of the id, or of the name when the id is null:
        // "news/daily" gives "news". With both null, String.valueOf yields the text "null".
        classNameFragment = String.valueOf(id != null ? id : name).split("/")[0];
    }

    /**
     * A playlist is expandable when a track is a feed: its episodes are fetched by the playlist
     * manager, off the main thread, and saved for a day.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(trackFilesResId);
        // The loop stops at the shorter array. files only bounds the loop; it is not read here.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.FEED.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists are whole once built or read, so there is nothing to load before comparing.
     */
    public static void ensureLoaded() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // An index out of range gives null rather than an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String uriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * The index is not checked against the size. From an index outside the list, advance goes to
     * the first track in play order, and moveToPrevious wraps only under ALL_TRACKS.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // An index outside the list is never current, even -1 on an empty playlist.
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins when the list holds the same track twice.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.equal(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Only id and name are compared; to compare the tracks, use hasSameTracks.
        return other != null && AudioItem.equal(id, other.id) && AudioItem.equal(name, other.name);
    }

    /** The very instance: a screen and the service share one once it is adopted. */
    public boolean isEquivalentTo(Object other) {
        return this == other;
    }

    public boolean hasSameTracks(Playlist other) {
        // The same tracks in another order count as different.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A new random order that starts with the current track, so the others all play after it.
     */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        if (isValidIndex(currentIndex)) {
            // remove(Object) drops the value, whereas remove(int) would drop the element at that
            // position. Four tracks with current 2 and a shuffle of [3, 2, 0, 1] give [2, 3, 0,
            // 1].
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        // The order holds every index once. playOrder shuffles afresh when the list size no longer
        // matches.
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /**
     * Moves to the next track in play order. Past the last one only ALL_TRACKS starts over;
     * otherwise nothing moves and false is returned.
     */
    public boolean advance(TrackChangeReason reason) {
        // The current index stays, and the result is false only when there is no valid current
        // track.
        if (reason == TrackChangeReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        // playPosition is -1 when the current index is not in the play order, so this starts at
        // position 0. When playOrder has to shuffle, the new order begins with the current track,
        // so position 1 comes next.
        int position = playPosition() + 1;
        if (position >= items.size()) {
            // An empty list never wraps, since position 0 would lie outside the array.
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder()[position];
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first one only ALL_TRACKS wraps.
     */
    public boolean moveToPrevious() {
        int position = playPosition() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = playOrder()[position];
        return true;
    }

    private int[] playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            // A fresh identity order is built on each call: index i plays at position i.
            int[] sequence = new int[items.size()];
            for (int i = 0; i < sequence.length; i++) {
                sequence[i] = i;
            }
            return sequence;
        }
        // A mode read from preferences after a load has no order yet.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order;
    }

    private int playPosition() {
        int[] playOrder = playOrder();
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist from the four parallel track arrays. A feed track is replaced by the
     * feed's episodes, fetched over HTTP, so that form of addTracks must run off the main thread.
     */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public ExpandMode expandMode;
        public SortOrder sortOrder;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityClass;
        public String artist, genre, album, artworkUrl;
        public String description, imageUrl, author, link;
        public String albumId, artworkId, subtitleId, detailsId;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /**
         * files sets the count, so titles, descriptions and trackTypes must be at least as long. A
         * cancel stops between tracks, and the tracks added so far stay.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if (AudioItem.FEED.equals(trackTypes[i])) {
                        addEpisodes(files[i]);
                    } else {
                        items.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                // running drops back even on failure, so isRunning turns false either way.
                running = false;
            }
            return this;
        }

        /** Null when a feed could not be read, so the manager reports ERROR_EXPANDING. */
        public Playlist build() {
            // This is set even on failure, so isPending turns false after any build.
            finished = true;
            if (failed) {
                return null;
            }
            // The list is copied, so tracks added after build do not reach this playlist.
            Playlist playlist = new Playlist(id, name, new ArrayList<AudioItem>(items));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.className = detailActivityClass;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.album = album;
            playlist.artworkUrl = artworkUrl;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.albumId = albumId;
            playlist.artworkId = artworkId;
            playlist.subtitleId = subtitleId;
            playlist.detailsId = detailsId;
            return playlist;
        }

        /** True until tracks are added or the playlist is built. */
        public boolean isPending() {
            return !running && !finished && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(in, null);
                AudioItem episode = null;
                // A cancel stops mid-feed without marking a failure; the episodes parsed so far
                // are kept.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        // itunes:duration and duration alike, with or without namespace processing
                        String tag = parser.getName().substring(parser.getName().indexOf(':') + 1);
                        // Prefixed tags match too, so itunes:title or itunes:author also sets the
                        // field, and the later tag wins.
                        if ("item".equals(tag)) {
                            // Tags outside an item, such as the channel's own title, are skipped
                            // because episode is still null.
                            episode = new AudioItem(null, null, null, AudioItem.REMOTE);
                        } else if (episode != null) {
                            if ("enclosure".equals(tag)) {
                                // The url attribute is read without a namespace. An enclosure
                                // lacking it leaves uri null, and the episode is dropped.
                                episode.uri = parser.getAttributeValue(null, "url");
                            } else if ("title".equals(tag)) {
                                episode.title = parser.nextText();
                            } else if ("description".equals(tag)) {
                                episode.description = parser.nextText();
                            } else if ("pubDate".equals(tag)) {
                                episode.pubDate = parser.nextText();
                            } else if ("author".equals(tag)) {
                                episode.author = parser.nextText();
                            } else if ("category".equals(tag)) {
                                episode.category = parser.nextText();
                            } else if ("duration".equals(tag)) {
                                episode.duration = toSeconds(parser.nextText());
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG && episode != null && parser.getName().equals("item")) {
                        // An item without an enclosure has nothing to play.
                        if (episode.uri != null) {
                            items.add(episode);
                        }
                        // Resetting here keeps tags between items out of the last episode.
                        episode = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** "1:02:03", "2:03" or "123" as seconds. */
        private static int toSeconds(String duration) {
            int seconds = 0;
            try {
                // "1:02:03" gives (1 × 60 + 2) × 60 + 3 = 3723. An empty or non-numeric part, as
                // in "" or "1:xx", makes the whole duration 0.
                for (String part : duration.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part);
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Saves a playlist to a private file as JSON with the save time, and reads it back in two
     * steps: open reads the time, so that a stale file's tracks need not be read.
     */
    public static class PlaylistFileIo {
        public enum LoaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread; the reader and writer then stop. */
        public volatile LoaderState state = LoaderState.IDLE;
        /** Wall-clock time of the save, in ms. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistFileIo() {
        }

        public PlaylistFileIo(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException for a missing file; a file that is no playlist fails. */
        public void open(Context context, String fileName) throws IOException {
            // After a cancel this changes nothing, because moveTo keeps CANCELLED.
            moveTo(LoaderState.READING);
            InputStream in = context.openFileInput(fileName);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // A cancel stops the reading. The partial text is still parsed, and a parse
                // failure then leaves the state CANCELLED.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A missing or non-numeric timestamp throws here, like unparsable text, and the
                // state becomes FAILED. open still returns normally, so callers check hasFailed.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
            } finally {
                in.close();
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            if (isCancelled() || json == null) {
                return null;
            }
            try {
                JSONObject object = json.getJSONObject("playlist");
                JSONArray array = object.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    AudioItem item = new AudioItem(null, null, null, null);
                    fromJson(item, array.getJSONObject(i));
                    items.add(item);
                }
                // id and name come back through fromJson. The fragment is first computed from two
                // nulls, then replaced by the saved one when the file holds it.
                Playlist result = new Playlist(null, null, items);
                fromJson(result, object);
                // currentIndex is private, so the reflective copy misses it. The shuffle order is
                // not saved, so playOrder draws a new one on first use. playerState is not saved
                // either and stays Stopped.
                result.currentIndex = object.getInt("currentIndex");
                // An unknown constant name throws IllegalArgumentException, which is reported
                // below as not a playlist file. Renaming a mode constant therefore makes older
                // files unreadable.
                result.shuffleMode = ShuffleMode.valueOf(object.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
                moveTo(LoaderState.DONE);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist file", e);
            }
        }

        public void write(Context context, String fileName) throws IOException {
            moveTo(LoaderState.WRITING);
            try {
                JSONArray array = new JSONArray();
                // This needs the instance made with a playlist.
                for (AudioItem item : playlist.items) {
                    array.put(toJson(item));
                }
                JSONObject object = toJson(playlist)
                        .put("items", array)
                        .put("currentIndex", playlist.currentIndex)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name());
                // The timestamp is the time of this write, and open later reads it back.
                String text = new JSONObject().put("timestamp", System.currentTimeMillis()).put("playlist", object).toString();
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        private void moveTo(LoaderState next) {
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        // The public String and int fields of AudioItem and Playlist, by name.
        private static JSONObject toJson(Object object) throws JSONException {
            JSONObject json = new JSONObject();
            try {
                // getFields lists only public fields, inherited ones included, so private state
                // such as currentIndex is left out.
                for (Field field : object.getClass().getFields()) {
                    if (isSaved(field)) {
                        // putOpt skips nulls. A null field is therefore absent from the file and
                        // keeps the constructor's value on reading.
                        json.putOpt(field.getName(), field.get(object));
                    }
                }
            } catch (IllegalAccessException e) {
                throw new JSONException(e.toString());
            }
            return json;
        }

        private static boolean isSaved(Field field) {
            // Enums and other types, such as the modes and playerState, are not copied here.
            return !Modifier.isStatic(field.getModifiers()) && (field.getType() == String.class || field.getType() == int.class);
        }

        private static void fromJson(Object object, JSONObject json) throws JSONException {
            try {
                for (Field field : object.getClass().getFields()) {
                    if (json.has(field.getName()) && isSaved(field)) {
                        // A value of another type, such as a number for a String field, makes set
                        // throw IllegalArgumentException, which readPlaylist reports as not a
                        // playlist file.
                        field.set(object, json.get(field.getName()));
                    }
                }
            } catch (IllegalAccessException e) {
                throw new JSONException(e.toString());
            }
        }
    }
}
