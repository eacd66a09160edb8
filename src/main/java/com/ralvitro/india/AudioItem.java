/*
 * Value holder for one track with public fields. Only uri, title and type decide identity, through
 * matches and areSame; description and tags are carried along. All seven fields are written to a
 * Parcel in a fixed order that CREATOR reads back, with the type stored by its enum name.
 */
package com.ralvitro.india;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist, or the tags read for one. Parcelable, since it travels in Bundles and
 * intents.
 */
public class AudioItem implements Parcelable {

	/**
	 * FILE is an asset under the playlist's folder, URL a remote audio file, STREAM a live stream.
	 */
	public enum TrackType {
		FILE, URL, STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	/**
	 * Built with a null title, uri and description and the type FILE.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

	public String title, uri, description, artist, album, year;
	public TrackType trackType;

	public AudioItem(String title, String uri, String description, TrackType trackType) {
		this.title = title;
		this.uri = uri;
		this.description = description;
		this.trackType = trackType;
	}

	/**
	 * The one shared item that stands for no track; it matches no real track.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return trackType == TrackType.FILE;
	}

	public boolean isUrl() {
		// STREAM counts as a url but is not cacheable; only URL tracks are.
		return trackType == TrackType.URL || trackType == TrackType.STREAM;
	}

	public boolean isCacheable() {
		return trackType == TrackType.URL;
	}

	/**
	 * True when other is the same track: same uri, title and type.
	 */
	public boolean matches(AudioItem other) {
		// TextUtils.equals treats two nulls as equal, so EMPTY matches any other FILE item whose
		// uri and title are null.
		return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
				&& trackType == other.trackType;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same; a null and an item do not.
		return a == b || (a != null && a.matches(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(uri);
		out.writeString(description);
		// The type is written by name, and a null type is written as null and read back as null.
		out.writeString(trackType != null ? trackType.name() : null);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Read in the same order writeToParcel writes; changing one means changing the other.
			String title = in.readString();
			String uri = in.readString();
			String description = in.readString();
			String type = in.readString();
			// valueOf throws for a name that is not in the enum.
			AudioItem item = new AudioItem(title, uri, description, type != null ? TrackType.valueOf(type) : null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
