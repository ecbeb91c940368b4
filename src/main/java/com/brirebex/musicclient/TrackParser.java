/*
 * Turns the client's JSON array of matches into DoresoMusicTrack objects, giving each missing or
 * mistyped field a default.
 */
package com.brirebex.musicclient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TrackParser {
  /**
   * Returns null if the text is not a JSON array; if an element is not an object, the array is
   * returned with that slot and later ones left null.
   */
  protected static DoresoMusicTrack[] parseTracks(String jsonStr) {
    DoresoMusicTrack[] tracks = null;
    try {
      JSONArray jsonArr = new JSONArray(jsonStr);
      int length = jsonArr.length();
      tracks = new DoresoMusicTrack[length];
      for (int i = 0; i < length; i++) {
        tracks[i] = parseTrack(jsonArr.getJSONObject(i));
      }
    } catch (JSONException e) {
    }

    return tracks;
  }

  /**
   * Each field has its own try so one bad key only defaults that field: empty strings, play offset
   * 0, rating -1 and duration 0.
   */
  private static DoresoMusicTrack parseTrack(JSONObject jsonObj) {
    DoresoMusicTrack track = new DoresoMusicTrack();
    try {
      track.setName(jsonObj.getString("name"));
    } catch (Exception e) {
      track.setName("");
    }
    try {
      track.setArtistName(jsonObj.getString("artist_name"));
    } catch (Exception e) {
      track.setArtistName("");
    }
    try {
      track.setAlbum(jsonObj.getString("album"));
    } catch (Exception e) {
      track.setAlbum("");
    }
    try {
      track.setImageUrl(jsonObj.getString("image"));
    } catch (Exception e) {
      track.setImageUrl("");
    }
    try {
      track.setPlayOffset(jsonObj.getLong("play_offset"));
    } catch (Exception e) {
      track.setPlayOffset(0);
    }
    try {
      track.setRating(jsonObj.getDouble("rating"));
    } catch (Exception e) {
      track.setRating(-1);
    }
    try {
      track.setDuration(jsonObj.getLong("duration"));
    } catch (Exception e) {
      track.setDuration(0);
    }
    return track;
  }
}
