package com.ZalleRio.BoySongs.AppMusics;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks, with the fields that identify where it came from.
 */
final class Playlist {

    final String id;
    final String name;
    String source = "";
    int version;
    String category = "";
    String tag = "";
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Builds the playlist from a file that was read.
     */
    Playlist(PlaylistFile file, Context context) {
        this(file.playlist.id, file.playlist.name);
        source = file.playlist.source;
        version = file.playlist.version;
        category = file.playlist.category;
        tag = file.playlist.tag;
        tracks.addAll(file.playlist.tracks);
    }

    /**
     * The playlist in file form: a timestamp, the playlist's fields, then its tracks.
     */
    static final class PlaylistFile {

        enum FileState { READING, WRITING, DONE, FAILED, CANCELLED }

        volatile FileState state;
        /**
         * When the file was written, in milliseconds since the epoch.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the app's private file; a missing file throws FileNotFoundException and an
         * unreadable one leaves the state FAILED. Reading stops once the state turns CANCELLED.
         */
        void read(Context context, String fileName) throws IOException {
            state = FileState.READING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
                timestamp = in.readLong();
                playlist = new Playlist(in.readUTF(), in.readUTF());
                playlist.source = in.readUTF();
                playlist.version = in.readInt();
                playlist.category = in.readUTF();
                playlist.tag = in.readUTF();
                for (int n = in.readInt(); n > 0 && !isCancelled(); n--) {
                    playlist.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(),
                            in.readUTF()));
                }
            } catch (IOException ie) {
                state = FileState.FAILED;
                throw ie;
            }
            if (state == FileState.READING) {
                state = FileState.DONE;
            }
        }

        void write(DataOutputStream dos) throws IOException {
            timestamp = System.currentTimeMillis();
            dos.writeLong(timestamp);
            dos.writeUTF(playlist.id);
            dos.writeUTF(playlist.name);
            dos.writeUTF(playlist.source);
            dos.writeInt(playlist.version);
            dos.writeUTF(playlist.category);
            dos.writeUTF(playlist.tag);
            dos.writeInt(playlist.tracks.size());
            for (AudioItem item : playlist.tracks) {
                dos.writeUTF(item.trackUrl);
                dos.writeUTF(item.coverUrl);
                dos.writeUTF(item.title);
                dos.writeUTF(item.description);
                dos.writeUTF(item.trackType);
            }
        }
    }

    /**
     * Builds a playlist from parallel arrays of track files, titles, descriptions and types.
     */
    static final class PlaylistExpander {

        enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        volatile ExpanderState state = ExpanderState.PENDING;
        String source = "";
        int version;
        String category = "";
        String tag = "";
        private final Playlist playlist;

        PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * Makes one track a file, with the title, description and type at the same index.
         * Cancelling stops it between tracks.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpanderState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(files[i], "", titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        Playlist build() {
            playlist.source = source;
            playlist.version = version;
            playlist.category = category;
            playlist.tag = tag;
            return playlist;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
