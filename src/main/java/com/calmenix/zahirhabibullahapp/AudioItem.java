/*
 * A Parcelable value for one track, passed between screens and services. Two items count as the
 * same track when their url strings are equal; the other fields are not compared. Source decides
 * how AudioService opens the item and whether it can be cached. writeToParcel and CREATOR must
 * keep the same field order.
 */
package com.calmenix.zahirhabibullahapp;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: its texts, its location and where it plays from.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track plays from; the lower-case name is the word that a screen's
	 * {@code _track_types} array gives for it.
	 */
	public enum Source {
		/** A file in the app's assets, under the playlist's folder. */
		ASSET,
		/** A file or URL that can be downloaded into the cache. */
		DOWNLOAD,
		/** A live stream: played from its URL only, never cached. */
		LIVE;

		public boolean isLive() {
			return this == LIVE;
		}

		/** The source that a track-type word names; an unknown word is a download. */
		static Source fromType(String type) {
			// For example, "Live" or "LIVE" gives LIVE, while null or "stream" gives DOWNLOAD,
			// since equalsIgnoreCase is false for null.
			for (Source source : values()) {
				if (source.name().equalsIgnoreCase(type)) {
					return source;
				}
			}
			return DOWNLOAD;
		}
	}

	public String title;
	public String description;
	/** The location: an asset name, or a URL. It is also the item's cache key. */
	public String url;
	public String album;
	public String artist;
	public String year;
	public Source source;

	public AudioItem(String title, String description, String url, Source source) {
		this.title = title;
		this.description = description;
		this.url = url;
		this.source = source;
	}

	/** The item that stands for "no item": it matches no other. */
	public static AudioItem empty() {
		// Its null url makes matches false against every item, itself included.
		return new AudioItem(null, null, null, Source.DOWNLOAD);
	}

	/** True when both are null, or both name the same track. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		// The same reference, including two nulls, is true; exactly one null is false.
		return (a == b) || ((a != null) && a.matches(b));
	}

	/** True when the other item has the same location. */
	public boolean matches(AudioItem other) {
		// Items with a null url never match, not even each other.
		return (other != null) && (url != null) && url.equals(other.url);
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	public boolean isDownloadable() {
		return source == Source.DOWNLOAD;
	}

	/** True when the location is a URL worth showing (anything but an asset). */
	public boolean hasUrl() {
		// True for a LIVE or DOWNLOAD item with a non-empty url.
		return !isAsset() && !TextUtils.isEmpty(url);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(url);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		// source must be non-null here, or name() throws; the read side rebuilds it with valueOf.
		dest.writeString(source.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so title, description and url are read
			// in the order they were written; source is set after the remaining strings.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.source = Source.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
