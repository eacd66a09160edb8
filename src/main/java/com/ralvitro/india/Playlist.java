/*
 * Models a playlist as an ordered list of AudioItems and a current index, and moves that index
 * forward or back under the sequential or shuffled order and the repeat mode. Builder assembles
 * lists either from resource arrays or by expanding "playlist" links into the tracks of remote
 * .m3u or .pls files. build() copies the builder's items. PlaylistLoader writes a list as JSON to
 * app-private storage and rebuilds it through a Builder. readHeader must run before readPlaylist,
 * because readPlaylist parses the JSON that readHeader kept.
 */
package com.ralvitro.india;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of AudioItems with its id, folder, modes and current index. An asset track lives at
 * "folder/uri", or at uri alone when folder is empty.
 */
public class Playlist {

	public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/**
	 * How a list's link entries are expanded; AUTOMATIC, the only mode, is by its PlaylistManager.
	 */
	public enum ExpandMode { AUTOMATIC }

	/**
	 * MANUAL is the user's next; AUTOMATIC is the end of a track.
	 */
	public enum AdvanceReason { MANUAL, AUTOMATIC }

	public String id, title, description, category, author, artwork, folder;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	public PlaylistMode playlistMode;
	public RepeatMode repeatMode;
	/**
	 * A copy of the builder's items; nothing in this class adds to it or removes from it after
	 * construction, so item indexes and the shuffle order stay in step.
	 */
	private final List<AudioItem> items;
	/**
	 * The shuffled play order (item indexes) that SHUFFLE follows; null until shuffle() runs.
	 */
	private int[] order;
	/**
	 * -1 means no current track; setCurrentIndex accepts any value, and getCurrentItem then
	 * returns null for one out of range.
	 */
	private int currentIndex = -1;

	private Playlist(Builder builder) {
		id = builder.id;
		title = builder.title;
		description = builder.description;
		category = builder.category;
		author = builder.author;
		artwork = builder.artwork;
		folder = builder.folder;
		playlistMode = builder.playlistMode;
		repeatMode = builder.repeatMode;
		items = new ArrayList<>(builder.items);
	}

	/**
	 * True when any of the track types is "playlist", a link that the PlaylistManager expands.
	 */
	public static boolean hasExpandableTracks(Context context, int typesResId, int filesResId) {
		// Only typesResId is read; filesResId plays no part in the answer.
		return Arrays.asList(context.getResources().getStringArray(typesResId)).contains("playlist");
	}

	/**
	 * Called as a screen merges its list into the one the service holds; a hook with no work.
	 */
	public static void beginMerge() {
	}

	public int getNumTracks() {
		return items.size();
	}

	/**
	 * Returns null for an index outside the list.
	 */
	public AudioItem getAudioItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * Returns -1 when no track is current.
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getAudioItem(currentIndex);
	}

	public String getUri(int index) {
		AudioItem item = getAudioItem(index);
		return item != null ? item.uri : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex && isValidIndex(index);
	}

	/**
	 * Uses AudioItem.matches and returns the first hit, so with duplicates the earliest index
	 * wins.
	 */
	public int indexOfItem(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A null uri never matches, not even an item whose uri is null, so the result is -1.
	 */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * True when other is the same playlist (same id), though perhaps another object.
	 */
	public boolean isSameList(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	public boolean isSameObject(Object other) {
		return this == other;
	}

	/**
	 * True when other plays in the same order: both unshuffled, or shuffled alike.
	 */
	public boolean hasSameOrder(Playlist other) {
		// Only the order arrays are compared, not playlistMode; two lists never shuffled both hold
		// null, which Arrays.equals counts as equal.
		return other != null && Arrays.equals(order, other.order);
	}

	/**
	 * Makes a new shuffled play order that starts with the current track.
	 */
	public void shuffle() {
		// Inside-out Fisher-Yates: each i takes a random slot j no greater than i, and the slot's
		// old value moves to i. Example with 3 items: i=0 gives [0]; i=1, j=0 gives [1,0]; i=2,
		// j=1 gives [1,2,0].
		Random random = new Random();
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			int j = random.nextInt(i + 1);
			order[i] = order[j];
			order[j] = i;
		}
		// Swaps the current track into slot 0 so play continues from it; continuing the example
		// with currentIndex 2, [1,2,0] becomes [2,1,0]. With currentIndex -1 nothing matches and
		// the drawn order stays.
		for (int k = 0; k < order.length; k++) {
			if (order[k] == currentIndex) {
				order[k] = order[0];
				order[0] = currentIndex;
			}
		}
	}

	/**
	 * Moves to the next track in play order (the shuffled one under SHUFFLE); with no current
	 * track, to the first. At the end of a track (AUTOMATIC) ONE_TRACK stays on it. Past the last
	 * track ALL_TRACKS wraps round, while the others return false and leave the index as it is.
	 */
	public boolean moveToNext(AdvanceReason reason) {
		// Checked before move so that repeat-one never advances at the end of a track, while a
		// MANUAL next still leaves it.
		if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		return move(1);
	}

	/**
	 * Moves to the previous track in play order; before the first, as moveToNext past the last.
	 */
	public boolean moveToPrevious() {
		return move(-1);
	}

	private boolean move(int step) {
		int n = items.size();
		boolean shuffled = playlistMode == PlaylistMode.SHUFFLE;
		// Shuffles on the first move in SHUFFLE mode; later moves reuse the same order until
		// shuffle() is called again.
		if (shuffled && order == null) {
			shuffle();
		}
		int position = -1;
		// Finds where currentIndex sits in play order; for -1 or an index out of range nothing
		// matches and position stays -1.
		for (int k = 0; k < n; k++) {
			if ((shuffled ? order[k] : k) == currentIndex) {
				position = k;
			}
		}
		// With no current track the step is ignored and play starts at position 0, so even
		// moveToPrevious picks the first track in play order.
		position = position < 0 ? 0 : position + step;
		if (position < 0 || position >= n) {
			if (repeatMode != RepeatMode.ALL_TRACKS || n == 0) {
				return false;
			}
			// Wraps only under ALL_TRACKS: with 4 tracks, position 4 becomes 0 and -1 becomes 3.
			// An empty list returns false before this line.
			position = (position + n) % n;
		}
		// Under SHUFFLE the position maps back through order to an item index.
		currentIndex = shuffled ? order[position] : position;
		return true;
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		// The whole body is decoded at once, so a multi-byte character split across two reads
		// still comes out whole.
		return out.toString("UTF-8");
	}

	/**
	 * Builds a screen's list (Builder(Context)), or is the expander (Builder(id, title)) whose
	 * addTracks turns each "playlist" link into the tracks of the .m3u or .pls it names. The
	 * expander runs on a worker thread and may be cancelled from another.
	 */
	public static class Builder {
		/**
		 * Used for both connecting and reading, so a link whose server stalls fails rather than
		 * blocking the expander.
		 */
		private static final int TIMEOUT_MILLIS = 15000;
		/**
		 * Matches PLS lines such as "File2=..." in any case; group 1 is the key, group 2 the entry
		 * number and group 3 the value.
		 */
		private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title|length)(\\d+)=(.*)");
		/**
		 * A key's position here is its slot in an entry, the same uri, title, length layout the
		 * M3U entries use.
		 */
		private static final List<String> PLS_KEYS = Arrays.asList("file", "title", "length");

		public String id, title, description, category, author, artwork, folder;
		public ExpandMode expandMode;
		public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * volatile because cancel() may come from another thread; addTracks writes RUNNING and
		 * DONE only if it finds the state not CANCELLED.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		/**
		 * For a screen's list; the screen sets id to its class name, the folder and the modes.
		 */
		public Builder(Context context) {
		}

		/**
		 * For the expander; the fields not passed stay null and the modes keep their defaults.
		 */
		public Builder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds the tracks of the four arrays. Used for lists without links, so nothing is fetched.
		 */
		public Builder addTracksFromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			// The four arrays are read side by side by index.
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		/**
		 * Adds one track per entry, a "playlist" link as the tracks it names over HTTP; a link it
		 * cannot fetch stays one track. Stops early when cancelled.
		 */
		public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// A cancel before the call leaves the state CANCELLED, and the loop below then never
			// runs.
			if (!isCancelled()) {
				state = PlaylistLoader.LoaderState.RUNNING;
			}
			// titles, descriptions and types are indexed by i, so each must be at least as long as
			// files. Cancellation is checked between entries only, so a fetch already under way
			// finishes first, within the timeouts.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				// A non-link entry, or a link that yields nothing, becomes one track: "file" maps
				// to FILE, "stream" to STREAM and anything else, "playlist" included, to URL.
				if (!"playlist".equals(types[i]) || !addLinkedTracks(files[i], titles[i], descriptions[i])) {
					AudioItem.TrackType type = "file".equals(types[i]) ? AudioItem.TrackType.FILE
							: "stream".equals(types[i]) ? AudioItem.TrackType.STREAM : AudioItem.TrackType.URL;
					items.add(new AudioItem(titles[i], files[i], descriptions[i], type));
				}
			}
			if (!isCancelled()) {
				state = PlaylistLoader.LoaderState.DONE;
			}
			return this;
		}

		/**
		 * Fetches a .m3u or .pls and adds its entries, titled from the file where it names them.
		 * An entry of length -1 ("#EXTINF:-1", "LengthN=-1") is a live stream. False when the
		 * link cannot be fetched or holds no entries.
		 */
		private boolean addLinkedTracks(String link, String title, String description) {
			try {
				URL url = new URL(link);
				String body = fetch(url).trim();
				// A body is PLS when it starts with the [playlist] header, in any case; any other
				// body is read as M3U.
				boolean pls = body.toLowerCase(Locale.US).startsWith("[playlist]");
				// Keyed by entry number, so PLS entries come out in numeric order whatever order
				// their lines appear in; M3U entries get 0, 1, 2 as they are found.
				TreeMap<Integer, String[]> entries = new TreeMap<>();
				String[] entry = new String[3]; // uri, title, length
				// Splits on runs of line breaks and the whitespace around them, so blank lines and
				// CRLF endings yield no empty lines.
				for (String line : body.split("\\s*[\\r\\n]+\\s*")) {
					Matcher m = PLS_LINE.matcher(line);
					if (pls && m.matches()) {
						Integer number = Integer.valueOf(m.group(2));
						// Lines with the same number fill one entry, and a repeated key overwrites
						// the earlier value; "File1=a" and "Title1=One" make entry 1 with uri a
						// and title One.
						if (!entries.containsKey(number)) {
							entries.put(number, new String[3]);
						}
						entries.get(number)[PLS_KEYS.indexOf(m.group(1).toLowerCase(Locale.US))] = m.group(3);
					} else if (!pls && line.startsWith("#EXTINF:")) {
						// "#EXTINF:-1,Radio" gives length "-1" and title "Radio"; without a comma
						// the whole rest is the length and the title stays null.
						int comma = line.indexOf(',');
						entry[2] = (comma < 0 ? line.substring(8) : line.substring(8, comma)).trim();
						entry[1] = comma < 0 ? null : line.substring(comma + 1).trim();
					} else if (!pls && line.length() > 0 && !line.startsWith("#")) {
						// A non-comment line is the uri that closes the pending entry, together
						// with any EXTINF read before it; a fresh entry then starts.
						entry[0] = line;
						entries.put(entries.size(), entry);
						entry = new String[3];
					}
				}
				List<AudioItem> tracks = new ArrayList<>();
				for (String[] e : entries.values()) {
					// A PLS entry with only a title or a length has no uri and is dropped.
					if (e[0] != null) {
						// A relative uri resolves against the link's own address, so a bare file
						// name lands beside the list file; an entry without its own title takes
						// the link's title.
						tracks.add(new AudioItem(TextUtils.isEmpty(e[1]) ? title : e[1], new URL(url, e[0]).toString(),
								description, "-1".equals(e[2]) ? AudioItem.TrackType.STREAM : AudioItem.TrackType.URL));
					}
				}
				// Tracks are gathered first and added together, so a malformed uri in any entry,
				// which throws before this point, adds none of the link's tracks.
				items.addAll(tracks);
				return !tracks.isEmpty();
			} catch (IOException e) {
				// A fetch or parse failure returns false, so addTracks adds the link itself as one
				// URL track.
				return false;
			}
		}

		private static String fetch(URL url) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try {
				// Only 200 is accepted; any other status, other 2xx codes included, becomes an
				// IOException.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				return readAll(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		}

		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		/**
		 * The constructor copies the items, so later changes to the builder do not reach the built
		 * list.
		 */
		public Playlist build() {
			return new Playlist(this);
		}
	}

	/**
	 * Saves a playlist to a private JSON file with the time of saving, and reads it back:
	 * readHeader reads the file and that time, readPlaylist the list. Its callers judge the age.
	 */
	public static class PlaylistLoader {

		/**
		 * Builder keeps its own state in these values as well.
		 */
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * May be set to CANCELLED from another thread; the loader never overwrites that.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/**
		 * When the file that readHeader read was saved, in milliseconds since the epoch.
		 */
		public long timestampMillis;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * CANCELLED is sticky: once another thread has set it, later RUNNING, DONE or FAILED
		 * writes are dropped.
		 */
		private void setState(LoaderState next) {
			if (state != LoaderState.CANCELLED) {
				state = next;
			}
		}

		/**
		 * Throws FileNotFoundException when there is no such file; a file that is no saved
		 * playlist leaves the loader failed.
		 */
		public void readHeader(Context context, String fileName) throws IOException {
			setState(LoaderState.RUNNING);
			boolean done = false;
			// openFileInput's FileNotFoundException for a missing file passes on to the caller,
			// and the finally still marks the loader FAILED.
			try (InputStream in = context.openFileInput(fileName)) {
				json = new JSONObject(readAll(in));
				// A file without timestampMillis throws JSONException here and so counts as no
				// saved playlist.
				timestampMillis = json.getLong("timestampMillis");
				done = true;
			} catch (JSONException e) {
				// not a saved playlist: hasFailed() tells the caller
			} finally {
				setState(done ? LoaderState.DONE : LoaderState.FAILED);
			}
		}

		/**
		 * Builds the list from what readHeader read.
		 */
		public Playlist readPlaylist(Context context) throws IOException {
			setState(LoaderState.RUNNING);
			try {
				// save's put of a null value leaves the key out, and optString with a null
				// fallback turns an absent field back into null.
				Builder builder = new Builder(json.optString("id", null), json.optString("title", null));
				builder.description = json.optString("description", null);
				builder.category = json.optString("category", null);
				builder.author = json.optString("author", null);
				builder.artwork = json.optString("artwork", null);
				builder.folder = json.optString("folder", null);
				// A stored mode that is not a constant name throws IllegalArgumentException, which
				// the catch below turns into a failure.
				builder.playlistMode = PlaylistMode.valueOf(json.optString("playlistMode", PlaylistMode.SEQUENTIAL.name()));
				builder.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					// trackType is required: getString throws for a missing one, which fails the
					// whole read.
					builder.items.add(new AudioItem(track.optString("title", null), track.optString("uri", null),
							track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("trackType"))));
				}
				setState(LoaderState.DONE);
				return builder.build();
			} catch (JSONException | IllegalArgumentException e) {
				// Parse errors and unknown enum names both end as IOException, after the state is
				// set to FAILED.
				setState(LoaderState.FAILED);
				throw new IOException(e);
			}
		}

		/**
		 * Writes the playlist given to the constructor, stamped with the current time.
		 */
		public void save(Context context, String fileName) throws IOException {
			setState(LoaderState.RUNNING);
			boolean done = false;
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					// readPlaylist reads trackType and the two modes back with valueOf, so the
					// text written for each must be its constant name.
					tracks.put(new JSONObject().put("title", item.title).put("uri", item.uri)
							.put("description", item.description).put("trackType", item.trackType));
				}
				// The stamp is the time of this save, which readHeader later reads into
				// timestampMillis.
				JSONObject json = new JSONObject().put("timestampMillis", System.currentTimeMillis())
						.put("id", playlist.id).put("title", playlist.title).put("description", playlist.description)
						.put("category", playlist.category).put("author", playlist.author).put("artwork", playlist.artwork)
						.put("folder", playlist.folder).put("playlistMode", playlist.playlistMode)
						.put("repeatMode", playlist.repeatMode).put("tracks", tracks);
				// MODE_PRIVATE replaces any earlier file of the same name.
				try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes("UTF-8"));
				}
				done = true;
			} catch (JSONException e) {
				// Wrapped so callers handle a single exception type; the finally marks the loader
				// FAILED.
				throw new IOException(e);
			} finally {
				// An IOException while writing also leaves done false, so the loader ends FAILED
				// while the exception passes on.
				setState(done ? LoaderState.DONE : LoaderState.FAILED);
			}
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
	}
}
