package com.TorsaZa.tamer;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as a JSON file in the app's files;
 * PlaylistExpander builds one out with the tracks of string arrays.
 */
public class Playlist
{
	public final String id;
	public final String title;
	public final String description;
	public final String author;
	public final String artwork;
	public final String category;
	public final List<Track> tracks;

	/**
	 * Makes a playlist from what a loader read.
	 */
	public Playlist(PlaylistLoader loader, Context context)
	{
		this(loader.playlist.id, loader.playlist.title, loader.playlist.description,
			loader.playlist.author, loader.playlist.artwork, loader.playlist.category,
			loader.playlist.tracks);
	}

	private Playlist(String id, String title, String description, String author,
		String artwork, String category, List<Track> tracks)
	{
		this.id = id;
		this.title = title;
		this.description = description;
		this.author = author;
		this.artwork = artwork;
		this.category = category;
		// A copy, so later changes to a loader's or expander's list do not show through, and
		// callers cannot change it either.
		this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
	}

	/**
	 * One track of a playlist.
	 */
	public static final class Track
	{
		public final String file;
		public final String title;
		public final String description;
		public final String trackType;

		Track(String file, String title, String description, String trackType)
		{
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	/**
	 * Reads a playlist file, or writes one. A state set to CANCELLED from another thread stays
	 * CANCELLED: the loader only moves on from the state that it expects.
	 */
	public static class PlaylistLoader
	{
		public enum LoadState
		{
			PENDING,
			RUNNING,
			CANCELLED,
			FAILED,
			LOADED
		}

		private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoadState> STATE =
			AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoadState.class, "state");

		/**
		 * Public and volatile so that another thread can set CANCELLED. The loader's own
		 * transitions go through STATE.
		 */
		public volatile LoadState state = LoadState.PENDING;
		/**
		 * When the playlist was saved.
		 */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		/**
		 * Reads the playlist from a file in the app's files; a cancelled loader reads nothing.
		 *
		 * @throws java.io.FileNotFoundException When there is no such file.
		 * @throws IOException When the file can't be read.
		 */
		public void load(Context context, String filename) throws IOException
		{
			// Runs only from PENDING. A second call, or a loader already cancelled, returns with
			// nothing read.
			if (!STATE.compareAndSet(this, LoadState.PENDING, LoadState.RUNNING))
			{
				return;
			}

			try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.openFileInput(filename), StandardCharsets.UTF_8)))
			{
				StringBuilder text = new StringBuilder();
				String line;

				while ((line = reader.readLine()) != null)
				{
					// Lines are joined back with a newline, which the JSON parser treats as
					// whitespace.
					text.append(line).append('\n');
				}

				JSONObject json = new JSONObject(text.toString());
				// Tracks and timestamp are required, because getJSONArray and getLong throw and so
				// end in FAILED. Other fields read as empty strings when absent.
				JSONArray array = json.getJSONArray("tracks");
				List<Track> tracks = new ArrayList<>();

				for (int i = 0; i < array.length(); i++)
				{
					JSONObject track = array.getJSONObject(i);
					tracks.add(new Track(track.optString("file"), track.optString("title"),
						track.optString("description"), track.optString("trackType")));
				}

				timestamp = json.getLong("timestamp");
				playlist = new Playlist(json.optString("id"), json.optString("title"),
					json.optString("description"), json.optString("author"),
					json.optString("artwork"), json.optString("category"), tracks);
				// If the loader was cancelled meanwhile, the state stays CANCELLED although
				// playlist and timestamp are already set.
				STATE.compareAndSet(this, LoadState.RUNNING, LoadState.LOADED);
			}
			catch (JSONException e)
			{
				STATE.compareAndSet(this, LoadState.RUNNING, LoadState.FAILED);
				throw new IOException(e);
			}
			catch (IOException e)
			{
				// The FileNotFoundException from openFileInput lands here too, so a missing file
				// also ends in FAILED.
				STATE.compareAndSet(this, LoadState.RUNNING, LoadState.FAILED);
				throw e;
			}
		}

		/**
		 * Writes the playlist, stamped with the time, to a file in the app's files.
		 */
		public void save(Context context, String filename) throws IOException
		{
			try
			{
				JSONArray tracks = new JSONArray();

				for (Track track : playlist.tracks)
				{
					tracks.put(new JSONObject().put("file", track.file)
						.put("title", track.title)
						.put("description", track.description)
						.put("trackType", track.trackType));
				}

				// Stamped before writing, so the field holds the new time even if the write fails.
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject().put("timestamp", timestamp)
					.put("id", playlist.id)
					.put("title", playlist.title)
					.put("description", playlist.description)
					.put("author", playlist.author)
					.put("artwork", playlist.artwork)
					.put("category", playlist.category)
					.put("tracks", tracks);

				// MODE_PRIVATE replaces any earlier file of this name.
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
				{
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
		}
	}

	/**
	 * Builds a playlist out with the tracks of string arrays. Once cancelled it adds no more
	 * tracks and builds nothing.
	 */
	public static class PlaylistExpander
	{
		public enum ExpandState
		{
			PENDING,
			RUNNING,
			CANCELLED,
			EXPANDED
		}

		private static final AtomicReferenceFieldUpdater<PlaylistExpander, ExpandState> STATE =
			AtomicReferenceFieldUpdater.newUpdater(PlaylistExpander.class, ExpandState.class, "state");

		public volatile ExpandState state = ExpandState.PENDING;
		public String description;
		public String author;
		public String artwork;
		public String category;
		private final String id;
		private final String title;
		private final List<Track> tracks = new ArrayList<>();

		public PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds a track for each file, with the title, description and track type at its index.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles,
			String[] descriptions, String[] trackTypes)
		{
			// Only the first call moves PENDING to RUNNING, and a cancelled expander stays
			// cancelled.
			STATE.compareAndSet(this, ExpandState.PENDING, ExpandState.RUNNING);

			// Checked before each track, so a cancel from another thread stops the loop partway.
			// The other arrays must be at least as long as files.
			for (int i = 0; i < files.length && !isCancelled(); i++)
			{
				tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}

			return this;
		}

		public Playlist build()
		{
			// Without any addTracks the state stays PENDING, yet a playlist with no tracks is
			// still built.
			STATE.compareAndSet(this, ExpandState.RUNNING, ExpandState.EXPANDED);

			if (isCancelled())
			{
				return null;
			}

			return new Playlist(id, title, description, author, artwork, category, tracks);
		}

		public void cancel()
		{
			// A plain write, so it overrides any state, EXPANDED included.
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == ExpandState.CANCELLED;
		}
	}
}
