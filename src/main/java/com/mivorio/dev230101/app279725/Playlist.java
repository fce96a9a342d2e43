package com.mivorio.dev230101.app279725;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * A playlist: its id, name and metadata, and its tracks.
 */
public class Playlist {

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public final String id;
    public final String name;
    public final String title;
    public final String description;
    public final String author;
    public final String imageName;
    public final List<Track> tracks;

    private Playlist(String id, String name, String title, String description, String author,
                     String imageName, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.title = title;
        this.description = description;
        this.author = author;
        this.imageName = imageName;
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * Builds the playlist that the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        this(loader.id, loader.name, loader.title, loader.description, loader.author,
                loader.imageName, loader.tracks);
    }

    /**
     * Reads a playlist from, or writes one to, a file in the app's private files. The file is a
     * java.util.Properties text: the metadata, the time of saving, the track count and
     * track.N.file, .title, .description and .type for each track.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            CANCELLED,
            FAILED,
            FINISHED
        }

        /**
         * Volatile because the manager sets CANCELLED on the main thread to stop a load.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file was saved, in milliseconds.
         */
        public long timestamp;

        private final Playlist playlist;
        private String id;
        private String name;
        private String title;
        private String description;
        private String author;
        private String imageName;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistLoader() {
            this.playlist = null;
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Content that is not a playlist leaves the state FAILED.
         *
         * @throws FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws FileNotFoundException, IOException {
            if (isCancelled())
                return;
            state = LoaderState.RUNNING;
            Properties properties = new Properties();
            InputStream in = context.openFileInput(filename);
            try {
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                id = properties.getProperty("id");
                timestamp = Long.parseLong(properties.getProperty("timestamp"));
                int count = Integer.parseInt(properties.getProperty("tracks"));
                if (id == null) {
                    state = LoaderState.FAILED;
                    return;
                }
                name = properties.getProperty("name");
                title = properties.getProperty("title");
                description = properties.getProperty("description");
                author = properties.getProperty("author");
                imageName = properties.getProperty("imageName");
                for (int i = 0; i < count; i++) {
                    if (isCancelled())
                        return;
                    String track = "track." + i + ".";
                    tracks.add(new Track(properties.getProperty(track + "file"),
                            properties.getProperty(track + "title"),
                            properties.getProperty(track + "description"),
                            properties.getProperty(track + "type")));
                }
            } catch (IllegalArgumentException e) {
                // A missing or malformed number, or a malformed escape in the text.
                state = LoaderState.FAILED;
                return;
            } finally {
                in.close();
            }
            if (state == LoaderState.RUNNING)
                state = LoaderState.FINISHED;
        }

        public void save(Context context, String filename) throws IOException {
            Properties properties = new Properties();
            put(properties, "id", playlist.id);
            put(properties, "name", playlist.name);
            put(properties, "title", playlist.title);
            put(properties, "description", playlist.description);
            put(properties, "author", playlist.author);
            put(properties, "imageName", playlist.imageName);
            timestamp = System.currentTimeMillis();
            properties.setProperty("timestamp", Long.toString(timestamp));
            properties.setProperty("tracks", Integer.toString(playlist.tracks.size()));
            for (int i = 0; i < playlist.tracks.size(); i++) {
                Track track = playlist.tracks.get(i);
                String prefix = "track." + i + ".";
                put(properties, prefix + "file", track.file);
                put(properties, prefix + "title", track.title);
                put(properties, prefix + "description", track.description);
                put(properties, prefix + "type", track.trackType);
            }
            Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE),
                    StandardCharsets.UTF_8);
            try {
                properties.store(writer, "Playlist");
            } finally {
                writer.close();
            }
            state = LoaderState.FINISHED;
        }

        /**
         * Properties hold no null value: a null is left out and reads back as null.
         */
        private static void put(Properties properties, String key, String value) {
            if (value != null)
                properties.setProperty(key, value);
        }
    }

    /**
     * Builds a playlist from parallel arrays of track files, titles, descriptions and types.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {
            PENDING,
            RUNNING,
            CANCELLED,
            FINISHED
        }

        /**
         * Volatile because the manager cancels on the main thread while the worker adds tracks.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String title;
        public String description;
        public String author;
        public String imageName;

        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            if (state == ExpanderState.PENDING)
                state = ExpanderState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++)
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            return this;
        }

        public Playlist build() {
            if (!isCancelled())
                state = ExpanderState.FINISHED;
            return new Playlist(id, name, title, description, author, imageName, tracks);
        }
    }
}
