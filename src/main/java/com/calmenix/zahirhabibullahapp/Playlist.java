/*
 * Holds one screen's items in a package-private list, plus public fields that savedFields finds by
 * reflection. Every public non-static, non-transient field is copied by copyFields and written by
 * toJson, so adding such a field puts it in the file with no other change. Navigation keeps
 * currentIndex as an item index and maps it to a place in the playing order: either the item order
 * or, in SHUFFLE, a lazily drawn order list. PlaylistExpander fills the items from resource
 * arrays, and PlaylistLoader writes and reads the JSON in app-private files.
 */
package com.calmenix.zahirhabibullahapp;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks that one screen plays, with the playlist's own fields, its current track and its
 * repeat and shuffle modes. The playlist managers build playlists with {@link PlaylistExpander}
 * and keep them in a file with {@link PlaylistLoader}.
 */
public class Playlist {

	/** How a playlist came to be. */
	public enum PlaylistSource {
		/** Built by the app from a screen's track arrays. */
		AUTOMATIC
	}

	/** What follows the end of a track. */
	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/** The order in which tracks follow each other. */
	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/** Why the playlist moves on to another track. */
	public enum AdvanceReason {
		/** The user asked for the next track. */
		MANUAL,
		/** The current track played to its end. */
		TRACK_END
	}

	/** The key of the playlist, e.g. "Audio153562/playlist_1". */
	public String id;
	public String title;
	public String description;
	public String author;
	public String category;
	public String imageUrl;
	public String link;
	public String artist;
	public String album;
	public String genre;
	public String copyright;
	public String publishDate;
	public String version;
	public String type;
	public String options;
	public String settings;
	public String extras;
	public String metadata;
	public String resourceName;
	public String storageLocation;
	public String sourceUrl;
	public String fileUrl;
	public String base;
	public String parentFolderId;
	public String rootFolderId;
	public String sortOrder;
	/** The class name of the screen that owns the playlist. */
	public String ownerClassName;
	/** The asset folder of the asset items; null or "" for the root of the assets. */
	public String folder;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** The index of the current item, -1 for none. */
	public int currentIndex = -1;
	/** The position in the current item, in milliseconds. */
	public int currentPosition;
	public boolean removeUnavailableAssets;
	public boolean expanded;
	/** The state of the player that plays this playlist; not saved. */
	public transient AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/**
	 * Items are in playing order when not shuffled. The list is not public, so savedFields skips
	 * it, and toJson writes it separately under "items".
	 */
	final List<AudioItem> items = new ArrayList<>();
	/** The shuffled order of the item indexes, or null before the first shuffle. */
	private List<Integer> order;

	Playlist() {
	}

	/**
	 * True when the screen's track arrays are there to be expanded by its playlist manager.
	 */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		// Needs at least one file and a types array of the same length; titles and descriptions
		// are not checked, since expand tolerates shorter arrays. For example, 3 files and 2 types
		// give false, and a missing resource gives false instead of throwing.
		try {
			Resources res = context.getResources();
			int count = res.getStringArray(filesArrayRes).length;
			return (count > 0) && (res.getStringArray(typesArrayRes).length == count);
		}
		catch (Resources.NotFoundException e) {
			return false;
		}
	}

	/**
	 * Called by a screen before it compares its playlist with the service's. Playlists keep no
	 * shared state, so there is nothing to reset.
	 */
	public static void reset() {
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return items.get(index);
	}

	/** The cache key of the item at the index: its location. */
	public String getItemKey(int index) {
		return items.get(index).url;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		// Returns null when no item is current, for example at index -1 or at an index left over
		// from a longer list.
		return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
	}

	/**
	 * There is no range check. getCurrentItem returns null for an out-of-range index, and advance
	 * starts again at the first place.
	 */
	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	public boolean isCurrentIndex(int index) {
		// -1 never counts as current, even when currentIndex itself is -1.
		return (index != -1) && (index == currentIndex);
	}

	/** The index of the first item that matches the given one, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	/** The index of the first item at the given location, or -1. */
	public int indexOf(String url) {
		for (int i = 0; i < items.size(); i++) {
			if ((url != null) && url.equals(items.get(i).url)) {
				return i;
			}
		}
		return -1;
	}

	/** True when the other playlist has the same key: it is the same playlist. */
	public boolean matches(Playlist other) {
		// Two playlists without an id never match, not even a playlist with itself.
		return (other != null) && (id != null) && id.equals(other.id);
	}

	/** True when the other is this very object. */
	public boolean isSameAs(Object other) {
		return this == other;
	}

	/** True when the other is this playlist, or holds the same items in the same order. */
	public boolean hasSameOrder(Playlist other) {
		if (other == this) {
			return true;
		}
		if ((other == null) || (other.size() != size())) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			// Compared pairwise by position with AudioItem.matches; the shuffle order is not
			// compared.
			if (!items.get(i).matches(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Draws a new order for the SHUFFLE mode. */
	public void shuffle() {
		order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		// Draws a permutation of 0..size-1. With 3 items, [2, 0, 1] plays item 2 first. A new call
		// draws a new order, which can move the current item to another place.
		Collections.shuffle(order);
	}

	/** The place of the item index in the playing order. */
	private int positionOf(int index) {
		// In SHUFFLE this is a linear search through order; an index not in it, such as -1, gives
		// -1.
		return isShuffled() ? order.indexOf(index) : index;
	}

	private int indexAt(int position) {
		return isShuffled() ? order.get(position) : position;
	}

	private boolean isShuffled() {
		// This query has a side effect: it redraws the order when none exists yet or the item
		// count has changed, so indexAt never reads a stale order. Turning SHUFFLE off and on
		// again with the same count reuses the old order.
		if ((shuffleMode == ShuffleMode.SHUFFLE) && ((order == null) || (order.size() != items.size()))) {
			shuffle();
		}
		return shuffleMode == ShuffleMode.SHUFFLE;
	}

	/** Moves to the item before the current one in the playing order, from the first to the last. */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		// Example, not shuffled, with 3 items: from index 0 the position becomes -1 and wraps to
		// 2. With no current item (-1) the position is -2, which also wraps to the last item.
		int position = positionOf(currentIndex) - 1;
		currentIndex = indexAt((position < 0) ? items.size() - 1 : position);
	}

	/**
	 * Moves to the item that follows the current one. At a track's end, ONE_TRACK stays on it,
	 * and past the last item only ALL_TRACKS starts again at the first; a manual move always does.
	 *
	 * @return false when there is no item to move to
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// ONE_TRACK only holds at a track's end with a valid current item; a manual advance moves
		// on as usual.
		if ((reason == AdvanceReason.TRACK_END) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
			return true;
		}
		int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
		// Example with 3 items, current at place 2: TRACK_END under OFF returns false and leaves
		// currentIndex as it was. ALL_TRACKS, or a MANUAL advance, goes to place 0.
		if (position >= items.size()) {
			if ((reason == AdvanceReason.TRACK_END) && (repeatMode != RepeatMode.ALL_TRACKS)) {
				return false;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/** Copies the playlist's own fields, the ones that its file holds. */
	static void copyFields(Playlist from, Playlist to) {
		try {
			for (Field field : savedFields()) {
				field.set(to, field.get(from));
			}
		}
		catch (IllegalAccessException e) {
			// A saved field must not be final, because setting a final field through reflection
			// throws IllegalAccessException, which ends here.
			throw new IllegalStateException(e);
		}
	}

	private static List<Field> savedFields() {
		List<Field> fields = new ArrayList<>();
		for (Field field : Playlist.class.getFields()) {
			// Excludes static and transient public fields such as playbackState. getFields never
			// returns private or package fields such as items and order.
			if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
				fields.add(field);
			}
		}
		return fields;
	}

	JSONObject toJson() throws JSONException, IllegalAccessException {
		JSONObject json = new JSONObject();
		for (Field field : savedFields()) {
			Object value = field.get(this);
			// Enums are stored by name. A null String is put as null, which JSONObject.put drops,
			// so the key is absent and fromJson keeps the field's default.
			json.put(field.getName(), (value instanceof Enum) ? ((Enum<?>) value).name() : value);
		}
		JSONArray array = new JSONArray();
		for (AudioItem item : items) {
			// Each item stores title, description, url, album, artist, year and source; null
			// values are left out here as well.
			array.put(new JSONObject().put("title", item.title).put("description", item.description)
					.put("url", item.url).put("album", item.album).put("artist", item.artist)
					.put("year", item.year).put("source", item.source.name()));
		}
		return json.put("items", array);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	static Playlist fromJson(JSONObject json) throws JSONException, IllegalAccessException {
		Playlist playlist = new Playlist();
		for (Field field : savedFields()) {
			// A missing key keeps the default of a new Playlist, for example currentIndex -1 or
			// repeatMode OFF.
			if (!json.has(field.getName())) {
				continue;
			}
			Class<?> type = field.getType();
			if (type == int.class) {
				field.setInt(playlist, json.getInt(field.getName()));
			}
			else if (type == boolean.class) {
				field.setBoolean(playlist, json.getBoolean(field.getName()));
			}
			else if (type.isEnum()) {
				// An unknown enum name throws IllegalArgumentException, which load turns into an
				// IOException.
				field.set(playlist, Enum.valueOf((Class) type, json.getString(field.getName())));
			}
			else {
				// Every other type is read as a String, so a saved field must be an int, boolean,
				// enum or String to load back; a long field, for example, would fail here.
				field.set(playlist, json.getString(field.getName()));
			}
		}
		JSONArray array = json.getJSONArray("items");
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			// optString with a null default keeps absent values null; url and source must be
			// present.
			AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
					o.getString("url"), AudioItem.Source.valueOf(o.getString("source")));
			item.album = o.optString("album", null);
			item.artist = o.optString("artist", null);
			item.year = o.optString("year", null);
			playlist.items.add(item);
		}
		return playlist;
	}

	/**
	 * Builds a playlist: from a screen's four parallel track arrays (files, titles, descriptions,
	 * track types), with the fields set on it.
	 */
	public static class PlaylistExpander extends Playlist {
		/**
		 * volatile because cancel and the state queries can run on a different thread from expand.
		 */
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;

		/** A builder for a screen, which sets the key and modes itself. */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** Adds the tracks of the screen's track arrays, read from the resources. */
		public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		/** Adds one item for each file; the other arrays give its title, description and track type. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			started = true;
			running = true;
			// cancelled is checked before each item, so a cancel from another thread stops the
			// loop after the current item. The items added so far stay, but build then returns
			// null.
			for (int i = 0; (i < files.length) && !cancelled; i++) {
				// An array shorter than files gives null for the missing entries: with 3 files and
				// 2 titles, the third item gets a null title.
				items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], AudioItem.Source.fromType(at(trackTypes, i))));
			}
			running = false;
			return this;
		}

		private static String at(String[] array, int i) {
			return (i < array.length) ? array[i] : null;
		}

		/** The playlist built so far, or null once cancelled. */
		public Playlist build() {
			if (cancelled) {
				return null;
			}
			Playlist playlist = new Playlist();
			// Only the saved fields are copied, so the builder's started, running and cancelled
			// flags stay behind.
			copyFields(this, playlist);
			// The new playlist gets its own list but shares the AudioItem objects with the
			// builder.
			playlist.items.addAll(items);
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** True before the first tracks are added. */
		public boolean isPending() {
			return !started && !cancelled;
		}

		public boolean isRunning() {
			return running;
		}
	}

	/**
	 * Reads and writes a playlist file in the app's files: a JSON object with the save time in
	 * epoch milliseconds ("timestamp") and the playlist ("playlist").
	 */
	public static class PlaylistLoader {
		public enum LoaderState {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/** Set to CANCELLED from another thread to stop the loader. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** The save time that the last load read. */
		public long timestamp;
		private final Playlist playlist;
		private Playlist loaded;

		/** A loader that reads a file. */
		public PlaylistLoader() {
			this(null);
		}

		/** A loader that writes the given playlist. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file: its save time goes to {@link #timestamp}, its playlist to
		 * {@link #toPlaylist}. A file without a playlist leaves the loader failed.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file
		 * @throws IOException                    when the file cannot be read as a playlist
		 */
		public void load(Context context, String filename) throws IOException {
			// begin returns false only after a cancel; the file is then not opened and nothing is
			// loaded.
			if (!begin()) {
				return;
			}
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, n);
				}
				// The whole file is read before parsing and decoded as UTF-8, the encoding save
				// writes.
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				JSONObject body = json.optJSONObject("playlist");
				// A file without a playlist object leaves loaded null and the state FAILED without
				// throwing, so callers must check isFailed as well as catch.
				loaded = (body == null) ? null : fromJson(body);
				finish((body == null) ? LoaderState.FAILED : LoaderState.DONE);
			}
			catch (JSONException | IllegalAccessException | RuntimeException e) {
				// Parse errors, including a bad enum name from fromJson, become an IOException
				// that names the file, so callers handle a single exception type.
				finish(LoaderState.FAILED);
				throw new IOException("Unreadable playlist file " + filename, e);
			}
			catch (IOException e) {
				finish(LoaderState.FAILED);
				throw e;
			}
		}

		/** The playlist that {@link #load} read. */
		public Playlist toPlaylist(Context context) {
			// Returns null before any load, when the load was skipped after a cancel, or when the
			// file held no playlist.
			return loaded;
		}

		/** Writes the playlist with the time now as its save time. */
		public void save(Context context, String filename) throws IOException {
			if (!begin()) {
				return;
			}
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				// Precondition: the loader was built with a playlist to write.
				JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
						.put("playlist", playlist.toJson());
				out.write(json.toString().getBytes("UTF-8"));
				// DONE is set before the stream closes; if closing fails, the IOException catch
				// still ends the run in FAILED.
				finish(LoaderState.DONE);
			}
			catch (JSONException | IllegalAccessException e) {
				finish(LoaderState.FAILED);
				throw new IOException(e);
			}
			catch (IOException e) {
				finish(LoaderState.FAILED);
				throw e;
			}
		}

		private boolean begin() {
			// A cancel before begin makes load and save return at once. A cancel during a run is
			// only seen when finish is called.
			if (state == LoaderState.CANCELLED) {
				return false;
			}
			state = LoaderState.RUNNING;
			return true;
		}

		/** Sets the end state, unless a cancel came first. */
		private void finish(LoaderState end) {
			// CANCELLED is final: once set, neither begin nor finish replaces it.
			if (state != LoaderState.CANCELLED) {
				state = end;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
	}
}
