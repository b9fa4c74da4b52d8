/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome through local broadcasts. A load reads a file through a PlaylistLoader
 * and turns down results older than a maximum age. An expand rebuilds the current playlist with
 * tracks from four string-array resources and can save it afterwards. A save writes the current
 * playlist. The static currentPlaylist carries one request's result to the next, so expand and
 * save need an earlier load or setCurrentPlaylist. Each status change is also stored in shared
 * preferences, which the static getStatus helpers read, and cancel requests reach the worker
 * through the volatile fields.
 */
package com.TorsaZa.tamer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600535756_af6ce27c80_PlaylistManager extends IntentService
{
	/**
	 * Each action and broadcast name is the shared prefix plus a suffix, so receivers can build
	 * matching filters from getActionPrefix.
	 */
	private static final String ACTION_LOAD =
					getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND =
					getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE =
					getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL =
					getActionPrefix() + "action.CANCEL";
	private static final String BROADCAST_ERROR =
					getActionPrefix() + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED =
					getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
					getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
					getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
					getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_FILENAME =
					"com.exampledev.app.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS =
					"com.exampledev.app.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS =
					"com.exampledev.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
					"com.exampledev.app.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
					"com.exampledev.app.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
					"com.exampledev.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
					"com.exampledev.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
					"com.exampledev.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID =
					"com.exampledev.app.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread; broadcastError copies its name into every error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared, so every later load or expand handled by
	 * this service instance takes its cancelled path.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced by both loadPlaylist and savePlaylist, so it holds whichever of the two ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives each service instance and is the only link between a load and a later
	 * expand or save.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public Audioplayer_1600535756_af6ce27c80_PlaylistManager()
	{
		super("Audioplayer_1600535756_af6ce27c80_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// During a save the loader field holds the saving loader, so this check keeps a save from
		// being marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			// Cancel a load that is still pending or running.

			if (loader != null
							&& (loader.state ==
							Playlist.PlaylistLoader.LoadState.PENDING
							|| loader.state ==
							Playlist.PlaylistLoader.LoadState.RUNNING))
			{
				loader.state =
								Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		// An expander is cancelled whatever the status, because no save runs through it.
		if (expander != null
						&& (expander.state ==
						Playlist.PlaylistExpander.ExpandState.PENDING
						|| expander.state ==
						Playlist.PlaylistExpander.ExpandState.RUNNING))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while onHandleIntent is still busy with an earlier intent; the cancel intent
		// still goes to super and later reaches onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if (expander != null)
			{
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the extra is absent.
			final long maxAgeMillisecs = intent.getLongExtra(
							EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			// A missing or empty filename fails at once with ERROR_LOADING, without creating a
			// loader.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist p = loadPlaylist(filename, maxAgeMillisecs);

			// Cancellation is checked after the load returns, so even a playlist that loaded is
			// dropped and CANCELLED_LOADING replaces whatever status loadPlaylist set.
			if (cancelled ||
							(loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
			// ERROR_LOADING as set by loadPlaylist.
			if (p == null)
			{
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
			else
			{
				if (p != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced before the broadcast is sent, so a receiver
					// that calls getCurrentPlaylist sees the new one.
					currentPlaylist = p;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist unexpandedPlaylist = currentPlaylist;

			if (unexpandedPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// The four ids name string arrays that addTracks combines into tracks.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving happens only when the extra asks for it and the filename is not empty; a null
			// filename passes this test and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);
			Playlist p = null;

			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylist.id);
				return;
			}
			else if (unexpandedPlaylist != null)
			{
				Resources res = getResources();

				if (res != null)
				{
					// The expander keeps the id and title, and the metadata copied below, so the
					// expanded playlist keeps the identity of the unexpanded one.
					expander = new Playlist.PlaylistExpander(
									unexpandedPlaylist.id,
									unexpandedPlaylist.title);

					if (expander != null)
					{
						final String[] files = res.getStringArray(filesResId);
						final String[] titles =
										res.getStringArray(titlesResId);
						final String[] descriptions =
										res.getStringArray(descriptionsResId);
						final String[] trackTypes =
										res.getStringArray(trackTypesResId);

						expander.description = unexpandedPlaylist.description;
						expander.author = unexpandedPlaylist.author;
						expander.artwork = unexpandedPlaylist.artwork;
						expander.category = unexpandedPlaylist.category;
						p = expander.addTracks(files, titles,
							   descriptions, trackTypes).build();
					}
				}
			}

			// A cancel that arrives while tracks are being added is seen here, and the built
			// playlist is dropped.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylist.id);
				return;
			}

			if (p == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, unexpandedPlaylist.id);
			}
			else
			{
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService gets the expanded playlist before any receiver of the broadcast
				// does.
				AudioService.onPlaylistExpanded(p);

				if (p != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = p;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
					broadcastManager.sendBroadcast(broadcast);
				}

				if (saveAfterExpanding)
				{
					// Saving runs in the same worker call, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					savePlaylist(p, filename);
				}
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
			final Playlist p = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(p, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Already handled in onStartCommand.
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist p = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled()
								&& loader.state !=
								Playlist.PlaylistLoader.LoadState.FAILED)
				{
					// Example: with a maximum age of one day (86,400,000 ms) and a timestamp
					// 90,000,000 ms before now, age exceeds the limit and the result is STALE with
					// no playlist; a timestamp in the future gives a negative age and is stale
					// too. A maximum of 0 or less turns this test off.
					long age = now - loader.timestamp;

					if (maxAgeMillisecs > 0 &&
								(age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						p = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(p);
					}
				}
				else if (loader.state == Playlist.PlaylistLoader.LoadState.FAILED)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	private void savePlaylist(Playlist p, String filename)
	{
		if (p == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Wraps the playlist in a new loader for writing and replaces the loader field; onDestroy
		// skips cancelling it while the status is SAVING.
		loader = new Playlist.PlaylistLoader(p);
		if (loader == null) return;

		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the in-memory field and the stored copy together, so the broadcasts and the static
	 * getStatus helpers report the same value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus("STATUS", status);
	}

	private void persistStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(
						"com.exampledev.app.Audioplayer_1600535756_af6ce27c80.PlaylistManager",
						MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so another component that calls getStatus after
				// this returns reads the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the last stored status, which outlives the service; UNKNOWN when nothing has been
	 * stored yet.
	 */
	static  PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
						"com.exampledev.app.Audioplayer_1600535756_af6ce27c80.PlaylistManager",
						MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
							PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);

		return status ==
						PlaylistStatus.LOADING ||
						status ==
						PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);

		return status ==
						PlaylistStatus.SAVING ||
						status ==
						PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
						Audioplayer_1600535756_af6ce27c80_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 makes loadPlaylist skip its age test, so a file of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
						0L); // Ignore stale caches.
		return intent;
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra carries the value set just before this call, which tells receivers
		// which step failed or was cancelled.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix()
	{
		return "com.exampledev.app.Audioplayer_1600535756_af6ce27c80.PlaylistManager.";
	}
}
