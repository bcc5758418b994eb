package com.cyritix.wakeupringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that handles playlist loading, saving and the background
 * expanding of playlists, reporting the results through local broadcasts.
 *
 * Operations that can take time (like loading and saving) are performed
 * on the service's worker thread.
 */
public class Audio31687_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of this service and by static callers. Loading and expanding set
	 * it, and saving and expanding read it, so it outlives any single request.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Current status of the last requested operation.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	/**
	 * These three fields are volatile because onStartCommand and onDestroy run on the main thread
	 * and change them while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private volatile Playlist.PlaylistFile playlistFile = null;
	/**
	 * Nothing shown clears this flag, so once a cancel arrives it stays set for the life of this
	 * service instance.
	 */
	private volatile boolean cancelled = false;

	private LocalBroadcastManager localBroadcastManager;


	/**
	 * Prefix of the actions of the intents handled and the broadcasts
	 * sent by this service, and the name of its preferences file when
	 * the trailing dot is left out.
	 */
	public static String getPrefix() {
		return "com.cyritix.wakeupringtones.Audio31687.PlaylistManager.";
	}

	private static final String
		ACTION_LOAD    = "com.cyritix.wakeupringtones.Audio31687.PlaylistManager.action.LOAD",
		ACTION_EXPAND  = "com.cyritix.wakeupringtones.Audio31687.PlaylistManager.action.EXPAND",
		ACTION_SAVE    = "com.cyritix.wakeupringtones.Audio31687.PlaylistManager.action.SAVE",
		ACTION_CANCEL  = "com.cyritix.wakeupringtones.Audio31687.PlaylistManager.action.CANCEL";

	private static final String
		BROADCAST_ERROR = "ERROR",
		BROADCAST_PLAYLIST_LOADED = "PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_SAVED = "PLAYLIST_SAVED",
		BROADCAST_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";

	/**
	 * Maximum age of the saved playlist file.
	 *
	 * If the file is older than the maximum age specified,
	 * then it will not be used. Zero means no limit.
	 */
	private static final String
		EXTRA_MAX_FILE_AGE_MILLISECS = "com.cyritix.wakeupringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * The name of the file to load the playlist from or save the playlist to
	 */
	private static final String
		EXTRA_FILENAME = "com.cyritix.wakeupringtones.PlaylistManager.extra.FILENAME";

	private static final String
		EXTRA_STATUS = "com.cyritix.wakeupringtones.PlaylistManager.extra.STATUS",
		EXTRA_PLAYLIST_ID = "com.cyritix.wakeupringtones.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Maximum age for the saved playlist file when the load request
	 * gives none.
	 *
	 * The default is 1 day
	 */
	private static final long
		DEFAULT_MAX_FILE_AGE_MILLISECS = 1000L * 60 * 60 * 24;

	private static final String
		EXTRA_FILES_RES_ID  = "com.cyritix.wakeupringtones.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.cyritix.wakeupringtones.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.cyritix.wakeupringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.cyritix.wakeupringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Whether the expanded playlist is to be saved to the given filename
	 */
	private static final String
		EXTRA_SAVE_AFTER_EXPANDING = "com.cyritix.wakeupringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The Category name given to broadcast intents
	 */
	private static final String
		CATEGORY = "android.intent.category.DEFAULT";

	/**
	 * The Action part of the broadcast intents sent to indicate that an
	 * operation failed or was cancelled
	 */
	private static final String
		ACTION_BROADCAST_ERROR = getPrefix()+"broadcast."+BROADCAST_ERROR;

	/**
	 * The Action part of the broadcast intent sent to indicate that the
	 * playlist was expanded
	 */
	private static final String
		ACTION_BROADCAST_PLAYLIST_EXPANDED = getPrefix()+"broadcast."+BROADCAST_PLAYLIST_EXPANDED;

	/**
	 * The Action part of the broadcast intents sent to indicate that
	 * a playlist was loaded
	 */
	private static final String
		ACTION_BROADCAST_PLAYLIST_LOADED = getPrefix()+"broadcast."+BROADCAST_PLAYLIST_LOADED;

	/**
	 * The Action part of the broadcast intents sent to indicate that
	 * a playlist could not be loaded
	 */
	private static final String
		ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
			getPrefix()+"broadcast."+BROADCAST_PLAYLIST_NOT_LOADED;

	/**
	 * The Action part of the broadcast intents sent to indicate that
	 * a playlist was saved successfully
	 */
	private static final String
		ACTION_BROADCAST_PLAYLIST_SAVED = getPrefix()+"broadcast."+BROADCAST_PLAYLIST_SAVED;

	/**
	 * The name is given to the worker thread that runs onHandleIntent.
	 */
	public Audio31687_PlaylistManager() {
		super("Audio31687_PlaylistManager");
	}

	/**
	 * Create a new intent for loading a playlist file from the given context.
	 *
	 * The file is used regardless of its age
	 *
	 * @param context Context of the activity/service that starts this one
	 * @param filename Name of the file to load
	 **/
	static Intent createLoadIntent(Context context, String filename) {
		// The intent targets this class explicitly, so it does not rely on intent resolution.
		Intent i = new Intent(
			ACTION_LOAD, null,
			context,
			Audio31687_PlaylistManager.class);

		i.putExtra(EXTRA_FILENAME,
			filename);

		// A max age of zero accepts the saved file whatever its age
		i.putExtra(EXTRA_MAX_FILE_AGE_MILLISECS,
			0L);

		return i;
	}

	/**
	 * Loads the playlist from the given file, unless the file is older
	 * than the given maximum age.
	 */
	private Playlist loadPlaylist(String filename, long maxFileAgeMillisecs) {
		// Stays null on every path except a fresh, successful load, so callers treat null as "not
		// loaded" whatever the reason.
		Playlist p = null;

		playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null) {
			try {
				// The time is taken before loading, so a slow load does not add to the file's
				// measured age.
				long now = System.currentTimeMillis();

				playlistFile.load(this, filename);

				// If loading was cancelled or failed, we don't form a
				// Playlist and return null
				if (playlistFile.isCancelled() ||
						playlistFile.state == Playlist.PlaylistFile.State.FAILED) {
					if (playlistFile.state == Playlist.PlaylistFile.State.FAILED) {
						setStatus(LoadStatus.ERROR_LOADING);
					}
					return p;
				}

				// Check the age of the file against the max age allowed
				long age = now - playlistFile.timestamp;
				// A maximum age of zero turns the check off. A negative age, meaning the file's
				// timestamp is later than now, also counts as stale. For example, with the default
				// maximum of 86400000 ms, a file saved 25 hours ago has an age of 90000000 ms and
				// is rejected.
				if (maxFileAgeMillisecs > 0L &&
						(age < 0L || age > maxFileAgeMillisecs)) {
					setStatus(LoadStatus.STALE);
					return p;
				}

				// Form a playlist from the loaded file
				p = new Playlist(playlistFile, this);

				// FRESH is recorded before the audio service is told, so anything reading the
				// status from that call already sees the load as finished.
				setStatus(LoadStatus.FRESH);

				// Hand the loaded playlist to the audio service
				AudioService.onPlaylistLoaded(p);
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException, because it is a
				// subclass and would otherwise be swallowed as a general loading error.
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	/**
	 * Reads the status from the internal application data
	 * and returns it.
	 *
	 * The default value is returned if the status has not
	 * been set at all.
	 *
	 * @return A valid LoadStatus read from preferences, not null
	 */
	static LoadStatus readStatus(ContextWrapper c) {
		LoadStatus defaultValue = LoadStatus.UNKNOWN;
		LoadStatus result = defaultValue;

		SharedPreferences prefs = c.getSharedPreferences(
			"com.cyritix.wakeupringtones.Audio31687.PlaylistManager",
			Context.MODE_PRIVATE);

		if (prefs != null) {
			// The stored name must match a LoadStatus constant. Otherwise valueOf throws
			// IllegalArgumentException instead of returning the default.
			if (prefs.contains("STATUS")) {
				result = LoadStatus.valueOf(
					prefs.getString("STATUS", defaultValue.name()));
			}
		}

		return result;
	}

	/**
	 * Set or remove the current playlist
	 */
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	private void savePlaylist(Playlist p, String filename) {
		// Null playlists, null filenames and empty filenames all end up in the ERROR_SAVING path
		// below without touching the file.
		if (p != null && filename != null && !"".equals(filename)) {
			try {
				setStatus(LoadStatus.SAVING);

				playlistFile = new Playlist.PlaylistFile(p);

				if (playlistFile != null) {
					playlistFile.save(this, filename);

					// SAVED is stored before the broadcast goes out, so a receiver that calls
					// readStatus sees the final state.
					setStatus(LoadStatus.SAVED);
					broadcastSaved(filename);
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Nothing to save or some problem:
		setStatus(LoadStatus.ERROR_SAVING);
		// The filename may be null here, in which case the error broadcast carries no filename
		// extra.
		broadcastError(filename, null);
	}

	private void setStatus(LoadStatus newStatus) {
		// Set the status through the 'memory' variable,
		// but also store it in the preferences
		status = newStatus;
		// The status is also written to preferences so that the static helpers can read it from
		// other components without a reference to this service.
		saveStatusPref("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();

		broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(CATEGORY);
		broadcast.putExtra(EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatusPref(String statusPref, LoadStatus status) {
		// This must be the same file name that readStatus uses, or the two will not see each
		// other's values.
		SharedPreferences prefs = getSharedPreferences(
			"com.cyritix.wakeupringtones.Audio31687.PlaylistManager",
			Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(statusPref, status.name());

				// commit writes synchronously, so the status is on disk before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();

		broadcast.setAction(ACTION_BROADCAST_ERROR);
		broadcast.addCategory(CATEGORY);
		// EXTRA_STATUS always holds the status name, so receivers can tell the different failures
		// apart.
		broadcast.putExtra(Audio31687_PlaylistManager.EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcast.putExtra(Audio31687_PlaylistManager.EXTRA_FILENAME, filename);
		}

		if (playlistID != null) {
			broadcast.putExtra(Audio31687_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
		}

		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Return the current playlist that was saved, loaded or expanded
	 * using this class.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true if playlist expansion is taking place
	 */
	static boolean isExpanding(ContextWrapper c) {
		// These helpers read the persisted status, so they can report a busy state left behind by
		// an instance that has since been destroyed.
		return (readStatus(c) == LoadStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		LoadStatus status = readStatus(c);

		return  (
				status == LoadStatus.LOADING ||
				status == LoadStatus.EXPANDING
				);
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		LoadStatus status = readStatus(c);

		return  (
				status == LoadStatus.SAVING ||
				status == LoadStatus.EXPANDING
				);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any loading or expanding still in progress,
		// but leave a running save alone

		if (status != LoadStatus.SAVING && playlistFile != null &&
				(playlistFile.state == Playlist.PlaylistFile.State.STARTING ||
				playlistFile.state == Playlist.PlaylistFile.State.RUNNING)) {
			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		}

		if (playlistExpander != null &&
				(playlistExpander.state == Playlist.PlaylistExpander.State.STARTING ||
				playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING)) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Intent broadcast;

			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so even a rejected request
				// briefly shows as loading.
				setStatus(LoadStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the one-day default applies. createLoadIntent passes 0 to
				// disable the age check.
				final long maxFileAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_FILE_AGE_MILLISECS,
					DEFAULT_MAX_FILE_AGE_MILLISECS);

				// No filename given
				if (filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);

					// Broadcast a message back to the sender knowing
					// which file was not loaded properly
					broadcastError(filename, null);

					return;
				}

				Playlist p = loadPlaylist(filename, maxFileAgeMillisecs);

				// Cancellation is checked after loading and overrides its result, so a playlist
				// loaded just before the cancel is discarded rather than reported.
				if (cancelled ||
						(playlistFile != null &&
						playlistFile.isCancelled()) ||
						(playlistExpander != null &&
						playlistExpander.isCancelled())
						) {
					setStatus(LoadStatus.CANCELLED_LOADING);

					// Broadcast a message back to the sender knowing
					// which file was not loaded properly
					broadcastError(filename, null);

					return;
				}

				// Broadcast a message back to the sender
				if (p != null) {
					broadcast = new Intent();
					broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(CATEGORY);

					// Make the playlist available to the GUI etc:
					currentPlaylist = p;

					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);

					localBroadcastManager.sendBroadcast(broadcast);
				} else {
					// Broadcast that the playlist could not be loaded:
					broadcast = new Intent();
					broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(CATEGORY);
					// The status name tells the receiver whether the file was stale, missing or
					// unreadable.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);

					localBroadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);

				// The playlist is copied to a local once, so a concurrent setCurrentPlaylist
				// cannot swap it during the expansion.
				Playlist playlist = currentPlaylist;

				if (playlist != null) {
					String playlistID = playlist.id;

				// Get the resource ids of the arrays to load
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

				int titlesResID =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// The filename to save the expanded playlist to
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// An empty filename disables saving even when the save extra is true. A null
				// filename still passes this check and is then rejected by savePlaylist.
				boolean doSaveAfterExpanding =
					("".equals(filename)) ? false :
					intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING,
						false);

				Playlist p = null;

				if (cancelled) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);

					// Broadcast a message back to the sender knowing
					// which playlist was not expanded

					broadcastError(null, playlist.id);

					return;
				} else if (playlist != null) {
					Resources res = getResources();

					if (res != null) {
					// Form a PlaylistExpander object from the existing playlist
					playlistExpander = new Playlist.PlaylistExpander(
						playlist.id, playlist.sourceData);

					if (playlistExpander != null) {
						// Read the resource arrays (files, titles, descriptions
						// and track types of the expanded playlist):
						String[] files = res.getStringArray(filesResID);

						String[] titles = res.getStringArray(titlesResID);

						String[] descriptions =
							res.getStringArray(descriptionsResID);

						String[] trackTypes =
							res.getStringArray(trackTypesResID);

						// Load the arrays into the expander and get
						// it to do the work of expanding
						playlistExpander.trackSettings = playlist.trackSettings;
						playlistExpander.trackOrder = playlist.trackOrder;
						playlistExpander.trackFlags = playlist.trackFlags;
						playlistExpander.trackExtras = playlist.trackExtras;

						p = playlistExpander.setTrackArrays(files, titles, descriptions,
							trackTypes).expand();
					}
				 }
				}

				// The expander's cancel state is checked before its result, so a cancelled
				// expansion is never published or saved.
				if (playlistExpander != null &&
						playlistExpander.isCancelled()) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);

					// Broadcast a message back to the sender knowing
					// which playlist was not expanded

					broadcastError(null, playlistID);

					return;
				}

				// Broadcast a message back to the sender
				if (p != null) {
					setStatus(LoadStatus.EXPANDED);

					AudioService.onPlaylistExpanded(p);

					broadcast = new Intent();

					broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(CATEGORY);

					// Make the playlist available to the GUI etc:
					currentPlaylist = p;

					broadcast.putExtra(
						Audio31687_PlaylistManager.EXTRA_PLAYLIST_ID, p.id);

					localBroadcastManager.sendBroadcast(broadcast);

					// Saving happens only after the expanded broadcast has been sent, so receivers
					// may see EXPANDED before SAVED.
					if (doSaveAfterExpanding) {
						// Save the new playlist to file
						savePlaylist(p, filename);
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);

					// Broadcast a message back to the sender knowing
					// which playlist was not expanded

					broadcastError(null, playlistID);
				}
			} else {
				// There is no current playlist to expand
				setStatus(LoadStatus.ERROR_EXPANDING);

				// Broadcast a message back to the sender
				// (there is no playlist ID):

				broadcastError(null, null);

				return;
			}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, so this line only matters in that it comes
				// before the filename is read.
				setStatus(LoadStatus.SAVING);

				savePlaylist(
						currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation of loading or expanding is handled
				// in onStartCommand so we don't need to do anything here
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a load or expansion that is already running instead of waiting behind it.
			// The CANCEL intent itself still reaches onHandleIntent later, where it does nothing.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				// Cancels loading or expanding:
				if (playlistFile != null) {
					// Only the state is set here. The load loop has to notice CANCELLED itself.
					playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// The request in progress keeps running until it observes the cancel, so stopping
				// does not interrupt the worker thread directly.
				stopSelf();
			}
		}

		// The superclass still queues every intent, including CANCEL, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
