package com.TorsaZa.tamer;

/**
 * The audio player's hooks for the playlist manager. The player itself is not part of this code:
 * the player's playlist is kept here for it.
 */
public class AudioService
{
	/**
	 * The playlist that the player plays.
	 */
	private static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist p)
	{
		// Volatile, so the player's thread sees the latest playlist handed over.
		playlist = p;
	}

	static void onPlaylistExpanded(Playlist p)
	{
		playlist = p;
	}
}
