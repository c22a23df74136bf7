package com.elvovex.dj_feeling_good_remix_offline_playstore;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, its metadata and its tracks. {@link PlaylistLoader} reads and
 * writes it as an app file, and {@link PlaylistExpander} builds one with tracks added from
 * string arrays.
 */
public class Playlist {
    private static final int METADATA_COUNT = 15;

    public String id;
    public String name;
    public List<AudioItem> tracks = new ArrayList<>();
    public String description;
    public String trackType;
    public String extra;
    public String source;
    public String files;
    public String metadata;
    public String category;
    public String creator;
    public String settings;
    public String author;
    public String genre;
    public String album;
    public String artwork;
    public String artist;
    public String compilation;

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The metadata fields, in the order a saved playlist holds them.
     */
    String[] getMetadata() {
        return new String[] {description, trackType, extra, source, files, metadata, category,
                creator, settings, author, genre, album, artwork, artist, compilation};
    }

    void setMetadata(String[] values) {
        int i = 0;

        description = values[i++];
        trackType = values[i++];
        extra = values[i++];
        source = values[i++];
        files = values[i++];
        metadata = values[i++];
        category = values[i++];
        creator = values[i++];
        settings = values[i++];
        author = values[i++];
        genre = values[i++];
        album = values[i++];
        artwork = values[i++];
        artist = values[i++];
        compilation = values[i];
    }

    /**
     * Reads a playlist from an app file, the header with its saved time first, or writes one.
     * A cancel reason set from another thread stops a read or write in progress.
     */
    public static class PlaylistLoader {
        public enum LoaderCancelReason {
            CANCELLED,
            STOPPED
        }

        private enum State {
            PENDING,
            READING,
            WRITING,
            DONE
        }

        private static final String MAGIC = "PLAYLIST";
        private static final int VERSION = 1;

        public volatile LoaderCancelReason cancelReason;
        /**
         * When the file read was saved, in milliseconds since the epoch.
         */
        public long savedTime;
        private volatile State state = State.PENDING;
        private boolean failed;
        private String filename;
        private final Playlist playlist;

        public PlaylistLoader() {
            this(null);
        }

        /**
         * A loader that saves {@code playlist}.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the header of the app file {@code filename}: a file with another header is marked
         * failed; a missing one throws FileNotFoundException, one too short IOException.
         */
        public void readHeader(Context context, String filename) throws IOException {
            this.filename = filename;
            state = State.READING;
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
                readHeader(in);
            } finally {
                state = State.DONE;
            }
        }

        /**
         * Reads the whole playlist of the file whose header was read, or returns {@code null}
         * if cancelled meanwhile.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            state = State.READING;
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
                if (!readHeader(in)) {
                    throw new IOException(filename + " is not a playlist");
                }
                Playlist playlist = new Playlist(readString(in), readString(in));
                String[] metadata = new String[METADATA_COUNT];

                for (int i = 0; i < metadata.length; i++) {
                    metadata[i] = readString(in);
                }
                playlist.setMetadata(metadata);
                for (int count = in.readInt(); count > 0; count--) {
                    if (isCancelled()) {
                        return null;
                    }
                    playlist.tracks.add(new AudioItem(readString(in), readString(in),
                            readString(in), readString(in)));
                }
                return playlist;
            } finally {
                state = State.DONE;
            }
        }

        /**
         * Writes the playlist to the app file {@code filename}; a cancel throws
         * InterruptedIOException and leaves the file as it was.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.WRITING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                long time = System.currentTimeMillis();

                out.writeUTF(MAGIC);
                out.writeInt(VERSION);
                out.writeLong(time);
                writeString(out, playlist.id);
                writeString(out, playlist.name);
                for (String value : playlist.getMetadata()) {
                    writeString(out, value);
                }
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    writeString(out, track.path);
                    writeString(out, track.title);
                    writeString(out, track.description);
                    writeString(out, track.trackType);
                }
                if (isCancelled()) {
                    throw new InterruptedIOException("Saving " + filename + " cancelled");
                }
                try (FileOutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    bytes.writeTo(file);
                }
                savedTime = time;
            } finally {
                state = State.DONE;
            }
        }

        private boolean readHeader(DataInputStream in) throws IOException {
            failed = !MAGIC.equals(in.readUTF()) || in.readInt() != VERSION;
            if (!failed) {
                savedTime = in.readLong();
            }
            return !failed;
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isWriting() {
            return state == State.WRITING;
        }

        public boolean isRunning() {
            return isReading() || isWriting();
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isCancelled() {
            return cancelReason != null;
        }
    }

    /**
     * Builds a playlist from its id, name and metadata, with the tracks it is given and one more
     * for each entry of the arrays passed to {@link #expand}.
     */
    public static class PlaylistExpander extends Playlist {
        private enum State {
            PENDING,
            RUNNING,
            EXPANDED,
            FINISHED
        }

        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            super(id, name);
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            state = State.RUNNING;
            List<AudioItem> expanded = new ArrayList<>(tracks);

            for (int i = 0; i < files.length && !cancelled; i++) {
                expanded.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            tracks = expanded;
            state = State.EXPANDED;
            return this;
        }

        /**
         * Returns the playlist built, or {@code null} once cancelled.
         */
        public Playlist build() {
            if (cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(id, name);

            playlist.setMetadata(getMetadata());
            playlist.tracks = new ArrayList<>(tracks);
            state = State.FINISHED;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isStarted() {
            return state == State.RUNNING || state == State.EXPANDED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isFinished() {
            return state == State.FINISHED;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
