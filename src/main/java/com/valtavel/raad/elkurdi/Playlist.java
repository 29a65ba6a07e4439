/*
 * Holds an ordered track list, its current index and a play order, and moves through that order
 * for next and previous under a lock on the Playlist class that setCurrentIndex and syncState
 * share. PlaylistFile saves a playlist as JSON to an app-private file and reads it back, and its
 * mode tells how the last load or save ended. PlaylistExpander builds a playlist from parallel
 * resource arrays. It can replace playlist entries with the tracks that parseEntries finds in text
 * fetched by readText or by HTTP. The constructors that convert between Playlist and PlaylistFile
 * copy the track and shuffle lists, but the AudioItem objects in them are shared.
 */
package com.valtavel.raad.elkurdi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with the screen it belongs to, its play order (sequential or a
 * shuffle order), its repeat mode and the current track.
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum UpdateMode {
        MANUAL, AUTOMATIC
    }

    /**
     * MANUAL is a user's next or previous; AUTOMATIC is the end of a track.
     */
    public enum Advance {
        MANUAL, AUTOMATIC
    }

    public String id;
    public String name;
    public String title;
    public String ownerClassName;
    public String folder;
    public String date;
    public String description;
    public String creator;
    public String header;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public UpdateMode updateMode = UpdateMode.MANUAL;
    public long timestamp;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track; a value outside the items is treated the same way by getItem and
     * getCurrentItem.
     */
    private int currentIndex = -1;

    /**
     * build uses this constructor, so every field not set there keeps the default declared above.
     */
    Playlist() {
    }

    /**
     * Converts a loaded playlist file.
     */
    public Playlist(PlaylistFile file, Context context) {
        id = file.id;
        name = file.name;
        title = file.title;
        ownerClassName = file.ownerClassName;
        folder = file.folder;
        date = file.date;
        description = file.description;
        creator = file.creator;
        header = file.header;
        shuffleMode = file.shuffleMode;
        repeatMode = file.repeatMode;
        updateMode = file.updateMode;
        timestamp = file.timestamp;
        // Only the list is copied, so later edits to this playlist's list leave the file's list
        // unchanged.
        items = new ArrayList<>(file.items);
        shuffleOrder = file.shuffleOrder != null ? new ArrayList<>(file.shuffleOrder) : null;
        // A saved index that no longer fits the items becomes -1; for example, index 5 with 3
        // items gives no current track.
        currentIndex = isValidIndex(file.currentIndex) ? file.currentIndex : -1;
    }

    /**
     * True when the screen's track types hold a PLAYLIST entry, which only expansion turns into
     * tracks.
     */
    public static boolean isExpandable(Context context) {
        // Each type string is parsed with no uri, and the first one that yields PLAYLIST ends the
        // scan.
        for (String type : context.getResources().getStringArray(R.array.Audio626793_track_types)) {
            if (AudioItem.Type.parse(type, null) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playback moves the current index on the service's thread while the screen compares
     * playlists on its own: every change of the play position holds this lock, and syncState
     * waits for a change under way to end.
     */
    public static void syncState() {
        // Entering and leaving the empty block is its whole effect; nothing is read, and a new
        // change may start as soon as it returns.
        synchronized (Playlist.class) {
        }
    }

    public int size() {
        // A null items list counts as empty, so size, isValidIndex and getItem do not throw on it.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // This is the same lock that moveNext and movePrevious hold, so a direct set cannot land
        // in the middle of a move.
        synchronized (Playlist.class) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // The -1 check keeps "no current track" from matching index -1.
        return index != -1 && index == currentIndex;
    }

    /**
     * The key of a track in the download cache: its uri.
     */
    public String getCacheKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The same playlist, perhaps another instance of it: the ids match.
     */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even the same instance, so playlists without ids are never
        // treated as the same.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * A new random play order; the current track, if any, comes first.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        // Example with 4 items and current index 2: the shuffle gives [3,2,0,1], removing 2 gives
        // [3,0,1], and the final order is [2,3,0,1].
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove drop the element equal to the index rather than the
            // element at that position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * The play order: the shuffle order in SHUFFLE mode (made anew when it does not fit the
     * items), else the items in their order.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // If the item count has changed since the last shuffle, a new order is made. This
            // replaces shuffleOrder, so reading the play order can change the stored state.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // In sequential mode a new identity order 0..size-1 is built on every call.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track of the play order. At the end of a track, ONE_TRACK repeats it;
     * past the last track ALL_TRACKS starts again and the other modes stop. Returns false when
     * the current track stays.
     */
    public boolean moveNext(Advance advance) {
        synchronized (Playlist.class) {
            if (size() == 0) {
                return false;
            }
            // A user's next still moves on; only the end of a track keeps the index. The result is
            // true, so the caller plays the same track again.
            if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                    && isValidIndex(currentIndex)) {
                return true;
            }
            List<Integer> order = playOrder();
            // indexOf gives -1 when there is no current track, so the move goes to the first track
            // of the order. Sequential example with 3 items: current 2 gives position 3, so OFF
            // returns false and ALL_TRACKS wraps to index 0.
            int position = order.indexOf(currentIndex) + 1;
            if (position >= order.size()) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                position = 0;
            }
            currentIndex = order.get(position);
            return true;
        }
    }

    /**
     * Moves to the previous track of the play order; before the first, ALL_TRACKS goes to the
     * last and the other modes stay.
     */
    public boolean movePrevious() {
        synchronized (Playlist.class) {
            if (size() == 0) {
                return false;
            }
            List<Integer> order = playOrder();
            // There is no ONE_TRACK case here, so at the first track ONE_TRACK stays put just as
            // OFF does.
            int position = order.indexOf(currentIndex);
            if (position == -1) {
                // With no current track, previous goes to the first track of the order, not the
                // last.
                position = 0;
            } else if (--position < 0) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                // Example with order [2,0,1] and current 2: the position becomes -1, and
                // ALL_TRACKS wraps to position 2, which is index 1.
                position = order.size() - 1;
            }
            currentIndex = order.get(position);
            return true;
        }
    }

    /**
     * The entries of an .m3u or .pls playlist text, in order, with the titles it gives.
     */
    public static List<AudioItem> parseEntries(String text) {
        List<AudioItem> entries = new ArrayList<>();
        String title = null;
        // Both LF and CRLF line ends split the text, and trimming makes indentation and trailing
        // spaces harmless.
        for (String rawLine : text.split("\r?\n")) {
            String line = rawLine.trim();
            if (line.startsWith("#EXTINF:")) {
                int comma = line.indexOf(',');
                // "#EXTINF:123,Song A" gives the title "Song A". It is used by the next plain
                // entry line only. With no comma, that entry's title falls back to its uri.
                title = comma >= 0 ? line.substring(comma + 1).trim() : null;
            } else if (line.matches("(?i)File\\d+=.*")) {
                String uri = line.substring(line.indexOf('=') + 1).trim();
                // PLS entries are appended in the order their lines appear, not by the number in
                // the key.
                entries.add(new AudioItem(uri, uri, null, AudioItem.Type.parse(null, uri)));
            } else if (line.matches("(?i)Title\\d+=.*")) {
                // Offset 5 skips "Title". The number picks the entry by its position among the
                // entries added so far, so a TitleN line only takes effect after its FileN line. A
                // number out of range is ignored.
                int number = Integer.parseInt(line.substring(5, line.indexOf('=')));
                if (number >= 1 && number <= entries.size()) {
                    entries.get(number - 1).title = line.substring(line.indexOf('=') + 1).trim();
                }
            } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")
                    && !line.matches("(?i)(Length\\d+|NumberOfEntries|Version)=.*")) {
                entries.add(new AudioItem(line, title != null ? title : line, null,
                        AudioItem.Type.parse(null, line)));
                // Clearing the title keeps one #EXTINF from naming later lines.
                title = null;
            }
        }
        return entries;
    }

    /**
     * A playlist as it is stored: the app's file of that name holds it as JSON.
     */
    public static class PlaylistFile {
        public enum Mode {
            PENDING, RUNNING, DONE, CANCELLED, FAILED
        }

        /**
         * The field is volatile, so a CANCELLED written from another thread is seen by the checks
         * inside load.
         */
        public volatile Mode mode = Mode.PENDING;
        public long timestamp;
        String id;
        String name;
        String title;
        String ownerClassName;
        String folder;
        String date;
        String description;
        String creator;
        String header;
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.UpdateMode updateMode = Playlist.UpdateMode.MANUAL;
        List<AudioItem> items = new ArrayList<>();
        List<Integer> shuffleOrder;
        int currentIndex = -1;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            title = playlist.title;
            ownerClassName = playlist.ownerClassName;
            folder = playlist.folder;
            date = playlist.date;
            description = playlist.description;
            creator = playlist.creator;
            header = playlist.header;
            shuffleMode = playlist.shuffleMode;
            repeatMode = playlist.repeatMode;
            updateMode = playlist.updateMode;
            timestamp = playlist.timestamp;
            items = new ArrayList<>(playlist.items);
            shuffleOrder = playlist.shuffleOrder != null ? new ArrayList<>(playlist.shuffleOrder) : null;
            currentIndex = playlist.getCurrentIndex();
        }

        public boolean isCancelled() {
            return mode == Mode.CANCELLED;
        }

        /**
         * Reads the file; a missing one throws FileNotFoundException. A file that is not a
         * playlist leaves the mode FAILED; a cancel while reading leaves it CANCELLED.
         */
        public void load(Context context, String fileName) throws IOException {
            mode = Mode.RUNNING;
            String text;
            // The whole file is decoded as UTF-8 before parsing, and the stream is closed before
            // any JSON work begins.
            try (InputStream in = context.openFileInput(fileName)) {
                text = readText(in);
            }
            try {
                JSONObject json = new JSONObject(text);
                // The timestamp, the three modes, currentIndex and items are required, and a
                // missing one ends in FAILED. Text fields are optional. Fields read before a
                // failure keep their new values.
                timestamp = json.getLong("timestamp");
                id = json.optString("id", null);
                name = json.optString("name", null);
                title = json.optString("title", null);
                ownerClassName = json.optString("ownerClassName", null);
                folder = json.optString("folder", null);
                date = json.optString("date", null);
                description = json.optString("description", null);
                creator = json.optString("creator", null);
                header = json.optString("header", null);
                shuffleMode = Playlist.ShuffleMode.valueOf(json.getString("shuffleMode"));
                repeatMode = Playlist.RepeatMode.valueOf(json.getString("repeatMode"));
                updateMode = Playlist.UpdateMode.valueOf(json.getString("updateMode"));
                currentIndex = json.getInt("currentIndex");
                JSONArray array = json.getJSONArray("items");
                items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    // Cancelling between items returns with a partial item list and the mode still
                    // CANCELLED.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.optString("uri", null),
                            entry.optString("title", null), entry.optString("description", null),
                            AudioItem.Type.valueOf(entry.getString("type")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    items.add(item);
                }
                JSONArray order = json.optJSONArray("shuffleOrder");
                // This is cleared first, so loading a file without an order into a reused object
                // does not keep the previous order.
                shuffleOrder = null;
                if (order != null) {
                    shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        shuffleOrder.add(order.getInt(i));
                    }
                }
                // A cancel that comes after the last item check still wins over DONE.
                if (!isCancelled()) {
                    mode = Mode.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                mode = Mode.FAILED;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            // The JSON is built in full before the file is opened, so a JSON failure throws
            // without touching the stored file.
            mode = Mode.RUNNING;
            String text;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", id);
                json.put("name", name);
                json.put("title", title);
                json.put("ownerClassName", ownerClassName);
                json.put("folder", folder);
                json.put("date", date);
                json.put("description", description);
                json.put("creator", creator);
                json.put("header", header);
                json.put("shuffleMode", shuffleMode.name());
                json.put("repeatMode", repeatMode.name());
                json.put("updateMode", updateMode.name());
                json.put("currentIndex", currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    entry.put("type", item.type.name());
                    array.put(entry);
                }
                json.put("items", array);
                if (shuffleOrder != null) {
                    // The key is written only for a shuffle order, and load reads a missing key as
                    // no order.
                    json.put("shuffleOrder", new JSONArray(shuffleOrder));
                }
                text = json.toString();
            } catch (JSONException e) {
                mode = Mode.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier content of the file. A write failure throws with
            // the mode left RUNNING.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                // The text is encoded as UTF-8 to match readText's decoding in load.
                out.write(text.getBytes("UTF-8"));
            }
            mode = Mode.DONE;
        }
    }

    /**
     * Builds a playlist from the screen's four parallel resource arrays (file, title,
     * description, type). setTracks takes the entries as they are; expand also replaces each
     * PLAYLIST entry by the tracks of the playlist it names, read from the app's assets or over
     * HTTP.
     */
    public static class PlaylistExpander {
        public enum Source {
            RESOURCES
        }

        public enum State {
            PENDING, RUNNING, DONE, CANCELLED, FAILED
        }

        /**
         * The app's context, kept from the screen's expander so the manager's expander can read
         * asset playlists.
         */
        private static Context appContext;

        public String id;
        public String name;
        public Source source = Source.RESOURCES;
        public UpdateMode updateMode = UpdateMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public String date;
        public String description;
        public String creator;
        public String header;
        /**
         * The field is volatile, so cancel() called on another thread is seen by expand's checks
         * between entries.
         */
        public volatile State state = State.PENDING;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * This constructor only stores the shared context, which is static, so the last expander
         * created this way sets it for all. Its id and name stay null.
         */
        public PlaylistExpander(Context context) {
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // The items from any earlier call are dropped. The files array sets the count, and
            // shorter arrays fall back in track().
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(track(files, titles, descriptions, types, i));
            }
            state = State.DONE;
            return this;
        }

        /**
         * An unreadable PLAYLIST entry is left out; a cancel stops at the next entry, and no track
         * at all fails.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // An expander cancelled before it starts stays CANCELLED, so build gives null.
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            // The list is cleared so that a repeated expand does not append to the last result.
            items.clear();
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                AudioItem entry = track(files, titles, descriptions, types, i);
                if (entry.type != AudioItem.Type.PLAYLIST) {
                    items.add(entry);
                    continue;
                }
                try {
                    for (AudioItem item : parseEntries(read(entry.uri))) {
                        // parseEntries passes no description, so each expanded track takes the
                        // description of the playlist entry it came from.
                        if (item.description == null) {
                            item.description = entry.description;
                        }
                        items.add(item);
                    }
                } catch (IOException e) {
                    // The failure is only printed, and expansion goes on with the next entry.
                    e.printStackTrace();
                }
            }
            if (!isCancelled()) {
                // For example, resources holding only two unreadable playlist entries end FAILED,
                // and build then returns null.
                state = items.isEmpty() ? State.FAILED : State.DONE;
            }
            return this;
        }

        private static AudioItem track(String[] files, String[] titles, String[] descriptions,
                String[] types, int i) {
            String uri = files[i];
            // A missing title falls back to the uri and a missing description to null. A missing
            // type is parsed from null and the uri.
            return new AudioItem(uri, i < titles.length ? titles[i] : uri,
                    i < descriptions.length ? descriptions[i] : null,
                    AudioItem.Type.parse(i < types.length ? types[i] : null, uri));
        }

        private static String read(String uri) throws IOException {
            // Only http and https URIs are downloaded. Anything else is opened as an asset path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                return PlaylistDownloader.download(new URL(uri));
            }
            // This is null until an expander has been built with a Context.
            if (appContext == null) {
                throw new IOException("No context to read " + uri);
            }
            try (InputStream in = appContext.getAssets().open(uri)) {
                return readText(in);
            }
        }

        /**
         * The playlist, stamped now; null when expanding was cancelled or gave no track.
         */
        public Playlist build() {
            // A PENDING expander is not refused; it builds a playlist with no tracks.
            if (state == State.CANCELLED || state == State.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            // With no id, the name serves as the id, and the title is always the name.
            playlist.id = id != null ? id : name;
            playlist.name = name;
            playlist.title = name;
            playlist.ownerClassName = className;
            playlist.date = date;
            playlist.description = description;
            playlist.creator = creator;
            playlist.header = header;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The list is copied so a later expand on this expander leaves the built playlist
            // unchanged.
            playlist.items = new ArrayList<>(items);
            playlist.timestamp = System.currentTimeMillis();
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // currentIndex is still -1 here, so no track is pinned first in the shuffled
                // order.
                playlist.shuffle();
            }
            return playlist;
        }
    }

    static String readText(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        // The bytes are decoded as UTF-8 to match save. The caller's try-with-resources closes the
        // stream.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        char[] buffer = new char[4096];
        int count;
        // The text is read in chunks of up to 4096 chars until read returns -1 at end of stream.
        while ((count = reader.read(buffer)) != -1) {
            text.append(buffer, 0, count);
        }
        return text.toString();
    }
}
