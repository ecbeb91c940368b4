/*
 * Carries one recognized track's metadata, filled through its setters by the JSON parser, and
 * moves it between Android components as a Parcelable.
 */
package com.brirebex.musicclient;

import android.os.Parcel;
import android.os.Parcelable;

public class DoresoMusicTrack implements Parcelable {
  private String name;
  private String artistName;
  private String album;
  private String imageUrl;
  /**
   * Set to 0 by the parser when the result omits play_offset.
   */
  private long playOffset;
  /**
   * Set to -1 by the parser when the result has no usable rating.
   */
  private double rating;
  private long duration;

  /**
   * Reads fields in exactly the order writeToParcel writes them, four strings then long, double,
   * long; changing one order without the other assigns values to the wrong fields.
   */
  public static final Creator<DoresoMusicTrack> CREATOR = new Creator<DoresoMusicTrack>() {
    public DoresoMusicTrack createFromParcel(Parcel source) {
      DoresoMusicTrack track = new DoresoMusicTrack();
      track.setName(source.readString());
      track.setArtistName(source.readString());
      track.setAlbum(source.readString());
      track.setImageUrl(source.readString());
      track.setPlayOffset(source.readLong());
      track.setRating(source.readDouble());
      track.setDuration(source.readLong());
      return track;
    }

    // Used by Parcel to size arrays of tracks; entries start null.
    public DoresoMusicTrack[] newArray(int size) {
      return new DoresoMusicTrack[size];
    }
  };

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(name);
    dest.writeString(artistName);
    dest.writeString(album);
    dest.writeString(imageUrl);
    dest.writeLong(playOffset);
    dest.writeDouble(rating);
    dest.writeLong(duration);
  }

  /**
   * Returns 0 because no field holds a file descriptor.
   */
  public int describeContents() {
    return 0;
  }

  public final String getName() {
    return name;
  }

  public final void setName(String name) {
    this.name = name;
  }

  public final String getArtistName() {
    return artistName;
  }

  public final void setArtistName(String artistName) {
    this.artistName = artistName;
  }

  public final String getAlbum() {
    return album;
  }

  public final void setAlbum(String album) {
    this.album = album;
  }

  public final String getImageUrl() {
    return imageUrl;
  }

  public final void setImageUrl(String image) {
    this.imageUrl = image;
  }

  public final long getPlayOffset() {
    return playOffset;
  }

  public final void setPlayOffset(long playOffset) {
    this.playOffset = playOffset;
  }

  public final double getRating() {
    return rating;
  }

  public final void setRating(double rating) {
    this.rating = rating;
  }

  public final void setDuration(long duration) {
    this.duration = duration;
  }
}
