/*
 * Parcelable value for one track. Its kind decides how it is played (asset, http(s) URL, live
 * stream) and whether it can be downloaded. Two items count as the same track when type, URI and
 * title match, which AudioService uses to resume instead of restarting. The parcel holds the three
 * constructor strings, the type name, then the optional fields, and CREATOR reads them back in
 * that order.
 */
package com.prisaria.app;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a remote file, a live stream or a podcast feed.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, URL, STREAM, PODCAST;

        boolean isLiveStream() {
            return this == STREAM;
        }

        /** The track type as the playlist's type array writes it; anything unknown is a URL. */
        static Type fromName(String name) {
            // Case-insensitive match against the constant names: "stream" gives STREAM, while
            // "video" or null gives URL.
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return URL;
        }
    }

    /**
     * One shared empty item, with empty strings rather than nulls.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.URL);

    String title, description, album, artist, info, uri;
    Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    boolean isRemote() {
        return !isAsset() && (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    boolean isDownloadable() {
        // A live stream has no end, so it is never downloadable even when remote.
        return isRemote() && !type.isLiveStream();
    }

    boolean matches(AudioItem other) {
        return (other != null) && (type == other.type) && equal(uri, other.uri) && equal(title, other.title);
    }

    static boolean isSameItem(AudioItem a, AudioItem b) {
        // The same reference, including both null, counts as the same; otherwise a null a gives
        // false.
        return (a == b) || ((a != null) && a.matches(b));
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(info);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the reads follow the write order uri,
            // title, description, type; valueOf needs the exact name written by name().
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.info = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
