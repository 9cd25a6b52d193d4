/*
 * Holds a playlist's metadata and ordered tracks and moves them between memory and a JSON file in
 * the app's private storage. FileTask.load reads and parses the file into its json field, which
 * the public constructor then turns into a Playlist. FileTask.save writes the playlist given to
 * FileTask(Playlist) through toJson. Expander instead fills a fresh playlist from four parallel
 * arrays and copies its metadata fields in when getPlaylist is called. Both helpers keep a
 * volatile state that, once CANCELLED, stops work between steps.
 */
package com.velvevia.denny_caknan.offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. FileTask reads and writes it as a JSON file of the app; Expander builds
 * its tracks from string arrays.
 */
public class Playlist {

    public static class Track {

        public final String fileName;
        public final String title;
        public final String description;
        public final String type;

        public Track(String fileName, String title, String description, String type) {

            this.fileName = fileName;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public String title;
    public String author;
    public String imageUrl;
    public String category;
    public String language;
    public final List<Track> tracks = new ArrayList<>();

    private Playlist(String id, String title) {

        this.id = id;
        this.title = title;
    }

    /**
     * The playlist that the task loaded.
     */
    public Playlist(FileTask fileTask, Context context) {

        // Needs a task whose load reached DONE, since only then is json set. Missing keys become
        // null, and a missing tracks array gives no tracks.
        final JSONObject json = fileTask.json;

        id = json.optString("id", null);
        title = json.optString("title", null);
        author = json.optString("author", null);
        imageUrl = json.optString("imageUrl", null);
        category = json.optString("category", null);
        language = json.optString("language", null);

        final JSONArray trackArray = json.optJSONArray("tracks");

        for (int i = 0; trackArray != null && i < trackArray.length(); i++) {

            final JSONObject track = trackArray.optJSONObject(i);
            tracks.add(new Track(track.optString("fileName", null), track.optString("title", null),
                    track.optString("description", null), track.optString("type", null)));
        }
    }

    private JSONObject toJson() throws JSONException {

        final JSONArray trackArray = new JSONArray();

        for (Track track : tracks) {
            trackArray.put(new JSONObject().put("fileName", track.fileName).put("title", track.title)
                    .put("description", track.description).put("type", track.type));
        }

        // Android's org.json drops a key whose value is null, so null fields are left out of the
        // file and read back as null through the constructor's optString fallbacks.
        return new JSONObject().put("id", id).put("title", title).put("author", author).put("imageUrl", imageUrl)
                .put("category", category).put("language", language).put("tracks", trackArray);
    }

    /**
     * Loads or saves a playlist file. timestamp is the time the file was saved.
     */
    public static class FileTask {

        public enum State {
            IDLE, CONNECTING, DOWNLOADING, DONE, CANCELLED, FAILED
        }

        public volatile State state = State.IDLE;

        public long timestamp;

        private final Playlist playlist;

        private JSONObject json;

        public FileTask() {

            this(null);
        }

        public FileTask(Playlist playlist) {

            this.playlist = playlist;
        }

        public boolean isCancelled() {

            return state == State.CANCELLED;
        }

        /**
         * Reads the app's file fileName; a missing file throws FileNotFoundException, an unreadable
         * one IOException.
         */
        public void load(Context context, String fileName) throws IOException {

            // A task already marked CANCELLED keeps that state; each step below only advances the
            // state when the task is not cancelled.
            if (!isCancelled()) {
                state = State.CONNECTING;
            }

            final File file = context.getFileStreamPath(fileName);

            // A missing path or a directory fails here, before any stream is opened.
            if (!file.isFile()) {
                state = State.FAILED;
                throw new FileNotFoundException(file.getPath());
            }

            // The file's modification time, in milliseconds, stands for when it was saved.
            timestamp = file.lastModified();

            final StringBuilder text = new StringBuilder();

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8))) {

                if (!isCancelled()) {
                    state = State.DOWNLOADING;
                }

                // readLine strips line breaks, which JSON does not need between tokens. Reading
                // stops early once the task is cancelled.
                for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine()) {
                    text.append(line);
                }

                // A cancelled load leaves json unset and the state CANCELLED rather than DONE.
                if (!isCancelled()) {
                    json = new JSONObject(text.toString());
                    state = State.DONE;
                }

            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Writes the task's playlist to the app's file fileName.
         */
        public void save(Context context, String fileName) throws IOException {

            // Needs a task made with FileTask(Playlist), because the no-argument constructor
            // leaves playlist null. MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {

                out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
                state = State.DONE;

            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist of the given id and title with one track for each entry of the arrays.
     */
    public static class Expander {

        public enum State {
            IDLE, SEARCHING, EXPANDING, DONE, CANCELLED
        }

        public volatile State state = State.IDLE;

        public String author;
        public String imageUrl;
        public String category;
        public String language;

        private final Playlist playlist;

        public Expander(String id, String title) {

            // Uses the private constructor, so the other fields start null and tracks starts empty
            // until expand and getPlaylist fill them.
            playlist = new Playlist(id, title);
        }

        public void cancel() {

            state = State.CANCELLED;
        }

        public boolean isCancelled() {

            return state == State.CANCELLED;
        }

        public Expander expand(String[] fileNames, String[] titles, String[] descriptions, String[] trackTypes) {

            // Searching: only entries that all four arrays hold make a track
            if (!isCancelled()) {
                state = State.SEARCHING;
            }

            // Only indices present in all four arrays become tracks. With lengths 5, 5, 4 and 6,
            // count is 4 and the extra entries are ignored.
            final int count = Math.min(Math.min(fileNames.length, titles.length), Math.min(descriptions.length, trackTypes.length));

            if (!isCancelled()) {
                state = State.EXPANDING;
            }

            // Tracks are appended to the same playlist, so calling expand twice adds them twice. A
            // cancel between iterations keeps the tracks added so far.
            for (int i = 0; i < count && !isCancelled(); i++) {
                playlist.tracks.add(new Track(fileNames[i], titles[i], descriptions[i], trackTypes[i]));
            }

            if (!isCancelled()) {
                state = State.DONE;
            }

            return this;
        }

        public Playlist getPlaylist() {

            // Metadata is copied at each call, so set these fields before calling getPlaylist; the
            // same Playlist instance is returned each time.
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.language = language;

            return playlist;
        }
    }
}
