/*
 * Immutable description of one playlist sound, made by filling a Builder and calling build, and
 * passed between components as a Parcelable. Its URI decides where it plays from: isRemote covers
 * http and https addresses, isAsset covers paths with no scheme. equals compares all seven fields,
 * while hashCode uses only the URI, which keeps equal items hashing alike.
 */
package com.cyritix.wakeupringtones;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sound of a playlist: a file in the app's assets, or a remote address.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        AUDIO_FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Built once from a builder with every field null, so its type falls back to AUDIO_FILE.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public final String uri;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String year;
    public final Type type;

    AudioItem(Builder builder) {
        uri = builder.uri;
        title = builder.title;
        description = builder.description;
        album = builder.album;
        artist = builder.artist;
        year = builder.year;
        // A null type becomes AUDIO_FILE, so type is never null and writeToParcel can call name()
        // on it.
        type = builder.type != null ? builder.type : Type.AUDIO_FILE;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * A remote item has an http or https address; anything else names a file in the assets.
     */
    public boolean isRemote() {
        if (uri == null) {
            return false;
        }
        final String scheme = Uri.parse(uri).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public boolean isAsset() {
        return uri != null && uri.length() > 0 && Uri.parse(uri).getScheme() == null;
    }

    /**
     * Only an address others can open is worth showing or sharing.
     */
    public boolean hasPublicUri() {
        return isRemote();
    }

    /**
     * Trims an address and drops a trailing slash, so two spellings of one address compare equal.
     */
    public static String normalizeUri(String uri) {
        String result = uri.trim();
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and an item do not, since equals rejects null.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        return ObjectUtils.areEqual(uri, other.uri)
                && ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(description, other.description)
                && ObjectUtils.areEqual(album, other.album)
                && ObjectUtils.areEqual(artist, other.artist)
                && ObjectUtils.areEqual(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashing only the URI is consistent with equals, because items that are equal have equal
        // URIs.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in CREATOR, field for field, or the
        // fields come back swapped.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            final Builder builder = new Builder();
            builder.uri = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.album = in.readString();
            builder.artist = in.readString();
            builder.year = in.readString();
            // valueOf restores the type from the name that writeToParcel wrote.
            builder.type = Type.valueOf(in.readString());
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public String album;
        public String artist;
        public String year;
        public Type type;

        public AudioItem build() {
            // The constructor copies the builder's fields, so changing the builder afterwards
            // leaves an item already built as it was.
            return new AudioItem(this);
        }
    }
}
