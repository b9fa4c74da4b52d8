/*
 * Drives the playlist manager's intent handling under Robolectric, with a ServiceHost that records
 * its local broadcasts and runs any services the handling starts. Each test sends LOAD, EXPAND,
 * SAVE or CANCEL intents and checks the action and STATUS extra of the final broadcast, the static
 * current playlist, and the status stored in shared preferences. The current playlist is static
 * and shared across tests, so setUp clears it before each one.
 */
package com.TorsaZa.tamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Action and broadcast names are built by appending "action.X" or "broadcast.X" to this
	 * prefix.
	 */
	private static final String PREFIX = Audioplayer_1600535756_af6ce27c80_PlaylistManager.getActionPrefix();
	/**
	 * Extra keys are written out literally, so they must match the keys the manager reads and
	 * writes.
	 */
	private static final String EXTRA = "com.exampledev.app.PlaylistManager.extra.";

	private ServiceHost host;
	private Audioplayer_1600535756_af6ce27c80_PlaylistManager manager;

	@Before
	public void setUp()
	{
		host = new ServiceHost();
		// The created service is not started through the host; tests call onHandleIntent on it
		// directly, so each intent is handled on the test thread before the host runs.
		manager = Robolectric.buildService(Audioplayer_1600535756_af6ce27c80_PlaylistManager.class).create().get();
		Audioplayer_1600535756_af6ce27c80_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown() throws Exception
	{
		// Destroys any services started during the test and unregisters the receiver, so a later
		// test's host is the only one recording broadcasts.
		host.close();
	}

	private Playlist playlist(String id, String... files)
	{
		// The same array serves as files, titles, descriptions and track types, so every field of
		// a track equals its file name, for example "a.mp3/a.mp3/a.mp3/a.mp3".
		return new Playlist.PlaylistExpander(id, "Title " + id).addTracks(files, files, files, files).build();
	}

	// Handle an intent, and return the broadcast that it ends with
	private Intent handle(Intent intent) throws Exception
	{
		// Clearing first means the returned intent belongs to this call; if nothing is broadcast,
		// the get below throws IndexOutOfBoundsException.
		host.broadcasts.clear();
		manager.onHandleIntent(intent);
		// Idles the main looper so queued local broadcasts arrive, and runs any services the
		// handling started.
		host.run();
		return host.broadcasts.get(host.broadcasts.size() - 1);
	}

	private Intent load(String filename, long maxAge)
	{
		// A max age of 0 is what the tests pass to load a file whatever its timestamp.
		return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", filename)
			.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	private Intent expand(String filename)
	{
		return new Intent(PREFIX + "action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
			.putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private void write(String filename, long timestamp) throws Exception
	{
		try (OutputStream out = host.app.openFileOutput(filename, Context.MODE_PRIVATE))
		{
			// A minimal saved playlist with no tracks, whose timestamp alone decides whether a
			// LOAD with a max age accepts it.
			out.write(("{\"timestamp\":" + timestamp + ",\"id\":\"old\",\"tracks\":[]}").getBytes(StandardCharsets.UTF_8));
		}
	}

	private static List<String> files(Playlist playlist)
	{
		List<String> files = new ArrayList<>();
		for (Playlist.Track track : playlist.tracks)
		{
			// Joining all four fields into one string lets a list comparison check each track
			// completely.
			files.add(track.file + "/" + track.title + "/" + track.description + "/" + track.trackType);
		}
		return files;
	}

	@Test
	public void loadReadsASavedPlaylist() throws Exception
	{
		new Playlist.PlaylistLoader(playlist("two", "a.mp3", "b.mp3")).save(host.app, "two.playlist");
		Intent loaded = handle(Audioplayer_1600535756_af6ce27c80_PlaylistManager.createLoadIntent(host.app, "two.playlist"));

		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
		assertEquals("two", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist current = Audioplayer_1600535756_af6ce27c80_PlaylistManager.getCurrentPlaylist();
		assertEquals("Title two", current.title);
		assertEquals(Arrays.asList("a.mp3/a.mp3/a.mp3/a.mp3", "b.mp3/b.mp3/b.mp3/b.mp3"), files(current));
		// A successful load leaves the stored status at FRESH.
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1600535756_af6ce27c80_PlaylistManager.getStatus(host.app));
	}

	@Test
	public void loadReportsMissingEmptyAndUnreadableFiles() throws Exception
	{
		Intent missing = handle(load("missing.playlist", 0));
		// A file that does not exist gives PLAYLIST_NOT_LOADED with status NOT_FOUND.
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
		assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

		try (OutputStream out = host.app.openFileOutput("broken.playlist", Context.MODE_PRIVATE))
		{
			out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals("ERROR_LOADING", handle(load("broken.playlist", 0)).getStringExtra(EXTRA + "STATUS"));

		// An empty file name ends with the ERROR broadcast rather than PLAYLIST_NOT_LOADED, and
		// leaves no current playlist.
		Intent empty = handle(load("", 0));
		assertEquals(PREFIX + "broadcast.ERROR", empty.getAction());
		assertEquals("ERROR_LOADING", empty.getStringExtra(EXTRA + "STATUS"));
		assertNull(Audioplayer_1600535756_af6ce27c80_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void loadRefusesOldAndFutureTimestamps() throws Exception
	{
		// Each timestamp is 60000 ms from now, outside the 30000 ms max age below, whether it lies
		// behind or ahead.
		write("old.playlist", System.currentTimeMillis() - 60000);
		write("future.playlist", System.currentTimeMillis() + 60000);

		for (String filename : new String[] {"old.playlist", "future.playlist"})
		{
			Intent stale = handle(load(filename, 30000));
			assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
			assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
		}
		// With max age 0 the same old file loads.
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", handle(load("old.playlist", 0)).getAction());
	}

	@Test
	public void expandAddsTheAppsTracksAndSaves() throws Exception
	{
		Audioplayer_1600535756_af6ce27c80_PlaylistManager.setCurrentPlaylist(playlist("short", "a.mp3"));
		handle(expand("expanded.playlist"));

		// Expanding with SAVE_AFTER_EXPANDING gives two broadcasts in order, expanded then saved.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), host.actions());
		assertEquals("short", host.broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		// The expected tracks come from the four resource arrays; the current playlist's own a.mp3
		// is not among them.
		List<String> expected = Arrays.asList("morning.mp3/Morning/The first track/music",
			"noon.mp3/Noon/The second track/music", "evening.mp3/Evening/The third track/speech");
		assertEquals(expected, files(Audioplayer_1600535756_af6ce27c80_PlaylistManager.getCurrentPlaylist()));
		// Reads AudioService's static playlist field by reflection to check that the player holds
		// the same object as the manager.
		Field player = AudioService.class.getDeclaredField("playlist");
		player.setAccessible(true);
		assertSame(Audioplayer_1600535756_af6ce27c80_PlaylistManager.getCurrentPlaylist(), player.get(null));
		// Loading the saved file back checks that the expanded tracks were written, not only kept
		// in memory.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(host.app, "expanded.playlist");
		assertEquals(expected, files(new Playlist(loader, host.app)));
	}

	@Test
	public void expandWithoutAPlaylistIsAnError() throws Exception
	{
		// With no current playlist, expanding reports ERROR_EXPANDING.
		assertEquals("ERROR_EXPANDING", handle(expand("expanded.playlist")).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void saveWritesTheCurrentPlaylistOrReportsAnError() throws Exception
	{
		Intent save = new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", "saved.playlist");
		// A file name without a current playlist fails, and so does a playlist without a file
		// name.
		assertEquals("ERROR_SAVING", handle(save).getStringExtra(EXTRA + "STATUS"));

		Audioplayer_1600535756_af6ce27c80_PlaylistManager.setCurrentPlaylist(playlist("saved", "a.mp3"));
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", handle(save).getAction());
		assertEquals("ERROR_SAVING", handle(new Intent(PREFIX + "action.SAVE")).getStringExtra(EXTRA + "STATUS"));
		// Loading the saved file restores the playlist saved under id "saved".
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", handle(load("saved.playlist", 0)).getAction());
		assertEquals("saved", Audioplayer_1600535756_af6ce27c80_PlaylistManager.getCurrentPlaylist().id);
	}

	@Test
	public void cancelEndsLaterLoadsAndExpansions() throws Exception
	{
		new Playlist.PlaylistLoader(playlist("two", "a.mp3", "b.mp3")).save(host.app, "two.playlist");
		// CANCEL goes through onStartCommand; every LOAD or EXPAND handled after it reports a
		// cancelled status.
		manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);

		assertEquals("CANCELLED_LOADING", handle(load("two.playlist", 0)).getStringExtra(EXTRA + "STATUS"));
		Audioplayer_1600535756_af6ce27c80_PlaylistManager.setCurrentPlaylist(playlist("one", "a.mp3"));
		// The cancelled status is reported even though the empty file name would otherwise be an
		// error.
		assertEquals("CANCELLED_EXPANDING", handle(expand("")).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void statusReadersFollowTheStoredStatus() throws Exception
	{
		new Playlist.PlaylistLoader(playlist("two", "a.mp3")).save(host.app, "two.playlist");
		List<String> seen = new ArrayList<>();
		// At each change to the manager's preferences, records the stored status and the three
		// readers derived from it.
		SharedPreferences.OnSharedPreferenceChangeListener listener = (preferences, key) -> seen.add(
			Audioplayer_1600535756_af6ce27c80_PlaylistManager.getStatus(host.app) + " "
			+ Audioplayer_1600535756_af6ce27c80_PlaylistManager.isExpanding(host.app) + " "
			+ Audioplayer_1600535756_af6ce27c80_PlaylistManager.isLoadingOrExpanding(host.app) + " "
			+ Audioplayer_1600535756_af6ce27c80_PlaylistManager.isSavingOrExpanding(host.app));
		// This file name must match the preferences file the manager writes its status to.
		host.app.getSharedPreferences("com.exampledev.app.Audioplayer_1600535756_af6ce27c80.PlaylistManager",
			Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener);
		handle(load("two.playlist", 0));
		handle(expand("expanded.playlist"));

		// Loading writes LOADING then FRESH; expanding with a save writes EXPANDING, EXPANDED,
		// SAVING, SAVED. For example, SAVING gives isExpanding false and isLoadingOrExpanding
		// false but isSavingOrExpanding true.
		assertEquals(Arrays.asList("LOADING false true false", "FRESH false false false",
			"EXPANDING true true true", "EXPANDED false false false",
			"SAVING false false true", "SAVED false false false"), seen);
	}
}
