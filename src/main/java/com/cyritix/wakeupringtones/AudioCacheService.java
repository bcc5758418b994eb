/*
 * Keeps a map of downloaded audio items (an AudioCacheMap) for whichever cache file is current,
 * and coordinates helper services through local broadcasts. FileDownloader fetches files,
 * AudioCacheSaver and AudioCacheLoader write and read cache files, and AudioCacheUpdater is handed
 * downloads that finish for a cache file other than the current one. Requests arrive as
 * start-service actions or as AudioCacheController calls, and the helpers' broadcasts are handled
 * by four inner receivers. Those receivers update item status, send an AudioCache event and
 * release pending state. savingFileName, loadingFileName and queuedLoadFileName order saves and
 * loads, so a load of the file being saved waits for that save. A foreground notification lasts
 * while activeDownloads is above zero, and maps are also kept in a static registry keyed by cache
 * file name.
 */
package com.cyritix.wakeupringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service, driven by the actions in onStartCommand, and as a bound one
 * whose binder wraps this instance as an AudioCacheController.
 */
public class AudioCacheService extends Service implements AudioCacheController
{
	/**
	 * One id serves both startForeground and the progress updates, so each update replaces the
	 * same notification instead of adding another.
	 */
	private static final int NOTIFICATION_ID = R.id.audio_download_notification;

	/**
	 * Name of the cache file whose map is cacheMap; empty means none. download() stamps it into
	 * each request, and the downloader receiver compares it with this value to tell current
	 * downloads from those of a closed file.
	 */
	String currentCacheFile = "";

	/**
	 * Name of the file AudioCacheSaver is writing, or empty when no save runs; saver broadcasts
	 * for any other name are ignored.
	 */
	private String savingFileName;
	/**
	 * Name of the file AudioCacheLoader is reading, or empty; a load request for this same name
	 * starts no second loader.
	 */
	private String loadingFileName;
	/**
	 * A load asked for while that same file was being saved; it is started once the saver reports
	 * saved, cancelled or error.
	 */
	private String queuedLoadFileName = "";
	/**
	 * Wall-clock millis of the last item status change or merge; compared with lastSaveTime to
	 * decide whether a save is needed.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	LocalBroadcastManager broadcastManager;
	/**
	 * URIs with a download in flight. The set is created on first add and reset to null when it
	 * empties, so null and empty both mean nothing pending.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Counts download() calls that raised the foreground notification; onDownloadFinished lowers
	 * it and drops foreground state at zero.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Static, so registered maps outlive a single service instance; keyed by cache file name and
	 * shared through registerMap and getMap.
	 */
	private static Map<String, AudioCacheMap> audioCacheMaps;

	/**
	 * Optional extra listener; statusChangeListener forwards each status change to it when it is
	 * set.
	 */
	private StatusListener statusListener;

	/**
	 * Handles FileDownloader broadcasts. A broadcast is acted on when its cache file is the
	 * current one or when the current map already holds the URI; otherwise it is ignored, except
	 * that a finished download is still passed on to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String cacheFile = intent.getStringExtra("com.cyritix.wakeupringtones.extra.AUDIO_CACHE_FILENAME");
			// true when the download was started for the currently active cache file
			boolean merge = cacheFile != null && cacheFile.equals(currentCacheFile);

			// A DOWNLOADING report also adds the URI to pendingDownloads, so its later finish,
			// cancel or error runs onDownloadFinished even when this service did not issue the
			// request.
			if("com.cyritix.wakeupringtones.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.cyritix.wakeupringtones.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && (merge || cacheMap.containsItem(fromUri)))
				{
					String toPath = intent.getStringExtra("com.cyritix.wakeupringtones.extra.TO_PATH");

					cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);

					addPending(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}
			// Autoplay is fired through the caller's PendingIntent only after the item is flagged
			// and set DOWNLOADED; a cancelled PendingIntent is skipped silently.
			if("com.cyritix.wakeupringtones.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.cyritix.wakeupringtones.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(merge || cacheMap.containsItem(fromUri))
					{
						String toPath = intent.getStringExtra("com.cyritix.wakeupringtones.extra.TO_PATH");

						cacheMap.setItemFlag(fromUri, true);
						cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);

						if(intent.getBooleanExtra("com.cyritix.wakeupringtones.extra.AUTOPLAY", false))
						{
							PendingIntent pendingIntent = intent.getParcelableExtra("com.cyritix.wakeupringtones.extra.AUTOPLAY_INTENT");
							if(pendingIntent != null)
							{
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// Pending state is read before removePending clears it; otherwise
						// processFile would always be false for a download of another cache file
						// and the active count would not drop.
						boolean processFile = merge || isPending(fromUri);

						removePending(fromUri);

						broadcastDownloaded(fromUri, toPath);

						if(processFile)
							onDownloadFinished();
					}
					// The download belongs to a cache file that is no longer current, so its
					// record goes to AudioCacheUpdater under that file's name. Both branches can
					// run when the current map also holds the URI.
					if(!merge)
					{
						String toPath = intent.getStringExtra("com.cyritix.wakeupringtones.extra.TO_PATH");
						cacheDownloadedFile(cacheFile, fromUri, toPath, intent);
					}
				}
			}
			else if("com.cyritix.wakeupringtones.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.cyritix.wakeupringtones.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && (merge || cacheMap.containsItem(fromUri)))
				{
					// A missing extra reads as 0. setProgress takes (max, progress), so a total of
					// 5,000,000 bytes with 1,250,000 received draws a bar a quarter full.
					long progressBytes = intent.getLongExtra("com.cyritix.wakeupringtones.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.cyritix.wakeupringtones.extra.TOTAL_BYTES", 0);

					String label = "";
					String toPath = intent.getStringExtra("com.cyritix.wakeupringtones.extra.TO_PATH");
					if(toPath != null)
						label = fileNameOf(toPath);

					Notification notification =
						getNotificationBuilder()
							.setContentText(label)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					notificationManager.notify(NOTIFICATION_ID, notification);
				}
			}
			else if("com.cyritix.wakeupringtones.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.cyritix.wakeupringtones.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && (merge || cacheMap.containsItem(fromUri)))
				{
					cacheMap.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
					// The cancelled item's status is changed even when it was not pending; only a
					// pending or current-file download lowers the active count.
					if(merge || isPending(fromUri))
					{
						removePending(fromUri);
						onDownloadFinished();
					}
				}
			}
			else if("com.cyritix.wakeupringtones.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.cyritix.wakeupringtones.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && (merge || cacheMap.containsItem(fromUri)))
				{
					cacheMap.setItemStatus(fromUri, CacheItem.Status.ERROR);

					String errorMessage = intent.getStringExtra("com.cyritix.wakeupringtones.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0)
						broadcastError(errorMessage);
					else
						broadcastError();

					if(merge || isPending(fromUri))
					{
						removePending(fromUri);
						onDownloadFinished();
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results for the file named in savingFileName. Saved, cancelled and
	 * error all clear savingFileName and then start any load that was waiting on this save; only
	 * SAVED moves lastSaveTime forward.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.cyritix.wakeupringtones.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String cacheFile = intent.getStringExtra("com.cyritix.wakeupringtones.extra.FILENAME");
				if(cacheFile != null && cacheFile.equals(savingFileName))
				{
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(cacheFile);
					savingFileName = "";

					// load() runs while savingFileName is already empty, so the queued request is
					// not queued again for the same name.
					if(queuedLoadFileName != null && queuedLoadFileName.length() > 0)
					{
						load(queuedLoadFileName);
						queuedLoadFileName = "";
					}
				}
			}
			else if("com.cyritix.wakeupringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String cacheFile = intent.getStringExtra("com.cyritix.wakeupringtones.extra.FILENAME");
				if(cacheFile != null && cacheFile.equals(savingFileName))
				{
					broadcastCancelled(cacheFile);
					savingFileName = "";

					if(queuedLoadFileName != null && queuedLoadFileName.length() > 0)
					{
						load(queuedLoadFileName);
						queuedLoadFileName = "";
					}
				}
			}
			else if("com.cyritix.wakeupringtones.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String cacheFile = intent.getStringExtra("com.cyritix.wakeupringtones.extra.FILENAME");
				if(cacheFile != null && cacheFile.equals(savingFileName))
				{
					broadcastError();
					savingFileName = "";

					if(queuedLoadFileName != null && queuedLoadFileName.length() > 0)
					{
						load(queuedLoadFileName);
						queuedLoadFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. MERGE_AND_DELETE loads fold another cache file into the
	 * current map, while plain loads switch the current file when the name is current or still
	 * loading.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.cyritix.wakeupringtones.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String cacheFile = intent.getStringExtra("com.cyritix.wakeupringtones.extra.FILENAME");
				if(cacheFile != null && cacheFile.length() > 0)
				{
					boolean mergeAndDelete = intent.getBooleanExtra("com.cyritix.wakeupringtones.extra.MERGE_AND_DELETE", false);
					// A successful merge marks the map changed, so the next saveIfChanged writes
					// the merged items.
					if(mergeAndDelete)
					{
						if(mergeCachedFile(cacheFile))
						{
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(cacheFile);
						}
					}
					else if(cacheFile.equals(currentCacheFile) || cacheFile.equals(loadingFileName))
					{
						// loadingFileName is cleared only after switchCurrentFile. If cacheFile is
						// the loading name and no map is registered for it, the load() inside
						// switchCurrentFile therefore starts no second loader.
						switchCurrentFile(cacheFile, true);
						if(cacheFile.equals(queuedLoadFileName))
							queuedLoadFileName = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(cacheFile);
						loadingFileName = "";
					}
				}
			}
			else if("com.cyritix.wakeupringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String cacheFile = intent.getStringExtra("com.cyritix.wakeupringtones.extra.FILENAME");
				if(cacheFile != null && cacheFile.equals(loadingFileName))
				{
					broadcastCancelled(cacheFile);
					loadingFileName = "";
				}
			}
			else if("com.cyritix.wakeupringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String cacheFile = intent.getStringExtra("com.cyritix.wakeupringtones.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.cyritix.wakeupringtones.extra.MERGE_AND_DELETE", false);
				// A missing merge source is remembered in preferences (see isNotFound); it does
				// not produce an error broadcast.
				if(mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, cacheFile);
				}
				else if(cacheFile != null && cacheFile.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
			else if("com.cyritix.wakeupringtones.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String cacheFile = intent.getStringExtra("com.cyritix.wakeupringtones.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.cyritix.wakeupringtones.extra.MERGE_AND_DELETE", false);
				// Errors of a merge-and-delete load are dropped without a broadcast; only the
				// plain load being tracked reports an error.
				if(!mergeAndDelete && cacheFile != null && cacheFile.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results, keyed by the item URI in KEY. Each result that matches a
	 * pending download releases it and lowers the active count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.cyritix.wakeupringtones.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.cyritix.wakeupringtones.extra.KEY");
				if(fromUri != null && fromUri.length() > 0)
				{
					String accessPath = intent.getStringExtra("com.cyritix.wakeupringtones.extra.PATH");

					if(intent.getBooleanExtra("com.cyritix.wakeupringtones.extra.AUTOPLAY", false))
					{
						PendingIntent pendingIntent = intent.getParcelableExtra("com.cyritix.wakeupringtones.extra.AUTOPLAY_INTENT");
						if(pendingIntent != null)
						{
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// The DOWNLOADED event is sent in both branches; only a pending URI also
					// releases pending state and the foreground count.
					if(isPending(fromUri))
					{
						removePending(fromUri);
						broadcastDownloaded(fromUri, accessPath);
						onDownloadFinished();
					}
					else
					{
						broadcastDownloaded(fromUri, accessPath);
					}
				}
			}
			else if("com.cyritix.wakeupringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.cyritix.wakeupringtones.extra.KEY");
				if(fromUri != null && fromUri.length() > 0 && isPending(fromUri))
				{
					removePending(fromUri);
					onDownloadFinished();
				}
			}
			else if("com.cyritix.wakeupringtones.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.cyritix.wakeupringtones.extra.KEY");
				if(fromUri != null && fromUri.length() > 0 && isPending(fromUri))
				{
					removePending(fromUri);
					onDownloadFinished();
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// A new binder is returned on each bind, each wrapping this same service instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist from Android O on. The id "audio_cache" must match the one
		// given to the notification builder, and low importance with no lights, vibration or badge
		// keeps progress updates quiet.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel mChannel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);

			// Configure the notification channel.
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);

			notificationManager.createNotificationChannel(mChannel);
		}

		// EMPTY_MAP is treated like null and replaced with a fresh map of the default size.
		if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
		{
			cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		// The status listener is attached here because the field initializer of cacheMap passes
		// only the delete listener.
		cacheMap.statusListener = statusChangeListener;

		// Each receiver field is non-null while registered, so these checks keep a receiver from
		// being registered twice; onDestroy unregisters it and sets the field back to null.
		if(downloaderReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.cyritix.wakeupringtones.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.cyritix.wakeupringtones.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.cyritix.wakeupringtones.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.cyritix.wakeupringtones.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.cyritix.wakeupringtones.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if(saverReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.cyritix.wakeupringtones.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.cyritix.wakeupringtones.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.cyritix.wakeupringtones.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFileName = "";
			}
		}

		if(loaderReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.cyritix.wakeupringtones.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.cyritix.wakeupringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.cyritix.wakeupringtones.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.cyritix.wakeupringtones.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}

		if(updaterReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.cyritix.wakeupringtones.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.cyritix.wakeupringtones.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.cyritix.wakeupringtones.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are removed first so no helper broadcast reaches the service while it tears
		// down.
		if(downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if(loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if(updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must come before cacheMap is set to null: startSaver returns at once for a null map. The
		// map stays reachable through the static registry, where the saver can find it.
		saveIfChanged();

		// Listeners are detached because the registry can keep this map alive after the service is
		// gone.
		if(cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}

		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		// START and SET_ITEM do nothing here; START only has to bring the service up.
		if(action.equals("com.cyritix.wakeupringtones.AudioCache.action.START"))
		{
		}
		else if(action.equals("com.cyritix.wakeupringtones.AudioCache.action.SAVE_CACHE"))
		{
			String cacheFile = intent.getStringExtra("com.cyritix.wakeupringtones.extra.FILENAME");
			if(cacheFile == null || cacheFile.length() == 0)
			{
				// An empty or missing FILENAME falls back to the current cache file. If that is
				// also empty, save() does nothing because startSaver rejects an empty name.
				if(currentCacheFile != null && currentCacheFile.length() > 0)
					cacheFile = currentCacheFile;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.cyritix.wakeupringtones.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED the save is skipped unless a status change or merge happened
			// after the last completed save.
			if(!onlyIfChanged || hasChangesSinceSave())
				save(cacheFile);
		}
		else if(action.equals("com.cyritix.wakeupringtones.AudioCache.action.LOAD_CACHE"))
		{
			String cacheFile = intent.getStringExtra("com.cyritix.wakeupringtones.extra.FILENAME");
			if(cacheFile == null || cacheFile.length() == 0)
			{
				if(currentCacheFile != null && currentCacheFile.length() > 0)
					cacheFile = currentCacheFile;
			}
			load(cacheFile);
		}
		else if(action.equals("com.cyritix.wakeupringtones.AudioCache.action.SET_ITEM"))
		{
		}
		else if(action.equals("com.cyritix.wakeupringtones.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.cyritix.wakeupringtones.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.cyritix.wakeupringtones.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.cyritix.wakeupringtones.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyritix.wakeupringtones.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if(action.equals("com.cyritix.wakeupringtones.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.cyritix.wakeupringtones.extra.FROM_URI");
			delete(fromUri);
		}
		// START_NOT_STICKY: if the system kills the process, the service is not recreated until
		// something starts it again.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes Android call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	/**
	 * Size passed to every new AudioCacheMap this service creates.
	 */
	static int defaultCacheSize()
	{
		return 1024;
	}

	public static String getCacheLocation()
	{
		// A fixed folder under external storage, inside the app's Android/data directory;
		// getFilePath resolves relative item paths against it.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.cyritix.wakeupringtones/files/audio_cache").getPath();
	}

	private Notification createNotification()
	{
		return getNotificationBuilder()
				.setContentText("")
				.build();
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Built once and reused, so progress updates edit the same builder. setOnlyAlertOnce keeps
		// repeated notify calls from alerting again, and setOngoing keeps the notification from
		// being swiped away.
		if(notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		return notificationBuilder;
	}

	private void addPending(String fromUri)
	{
		// Re-adding a URI already in the set leaves one entry, so a DOWNLOADING report after
		// download() does not double it.
		if(pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
	}

	private void removePending(String fromUri)
	{
		if(pendingDownloads != null)
		{
			pendingDownloads.remove(fromUri);
			// Emptying the set sets it to null; isPending and addPending both handle null.
			if(pendingDownloads.isEmpty())
				pendingDownloads = null;
		}
	}

	private void onDownloadFinished()
	{
		// Clamped at zero so finishes from downloads that never raised the count (such as one only
		// announced by DOWNLOADING) cannot drive it negative. At zero the map is saved if it
		// changed and the notification is removed.
		activeDownloads--;
		if(activeDownloads <= 0)
		{
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	private static String fileNameOf(String toPath)
	{
		if(toPath == null)
			return "";
		// "/music/a/song.mp3" gives "song.mp3". Backslashes are searched only when no forward
		// slash exists, and a name with neither separator comes back unchanged.
		int slashPos = toPath.lastIndexOf('/');
		if(slashPos < 0)
			slashPos = toPath.lastIndexOf('\\');
		if(slashPos >= 0)
		{
			return toPath.substring(slashPos + 1);
		}
		return toPath;
	}

	/**
	 * Any status change in the map counts as a change, so hasChangesSinceSave turns true and the
	 * next saveIfChanged writes the map.
	 */
	private StatusListener statusChangeListener = new StatusListener() {
		@Override
		public final void onStatusChanged(String fromUri, CacheItem.Status status)
		{
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChanged(fromUri, status);
			if(statusListener != null)
				statusListener.onStatusChanged(fromUri, status);
		}
	};

	/**
	 * Called by AudioCacheMap with the outcome of deleting an item's file: success sends DELETED,
	 * failure sends an error naming the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDelete(String fromUri, String toPath, boolean result)
		{
			if(result)
			{
				broadcastDeleted(fromUri, toPath);
			}
			else
			{
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};

	/**
	 * Java runs field initializers in textual order, so deleteListener above is already set when
	 * this map is created.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

	final void save(String cacheFile)
	{
		// Saves the current map under the given name, subject to the same empty-name and
		// already-saving checks as startSaver.
		startSaver(cacheFile, cacheMap);
	}

	/**
	 * A request for the file already loading is ignored, and one for the file being saved waits
	 * for the save. loadingFileName is set before the loader starts so the loader broadcasts can be
	 * matched to this request.
	 */
	final void load(String cacheFile)
	{
		// A null or empty name with no save in progress does nothing.
		if(cacheFile != null && cacheFile.equals(savingFileName))
			queuedLoadFileName = cacheFile;
		else if(cacheFile != null && cacheFile.length() > 0 && !cacheFile.equals(loadingFileName))
		{
			Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			intent.putExtra("com.cyritix.wakeupringtones.extra.FILENAME", cacheFile);
			// Set before startService so the loader's broadcasts can be matched to this request.
			loadingFileName = cacheFile;
			startService(intent);
			// The load for this name is now running, so the queued copy is dropped and a later
			// saver result does not start it again.
			if(cacheFile.equals(queuedLoadFileName))
				queuedLoadFileName = "";
		}
	}

	@Override
	public final void setItemValue(String key, int value)
	{
		// These setters quietly do nothing after onDestroy has cleared cacheMap.
		if(cacheMap != null)
			cacheMap.setItemValue(key, value);
	}

	@Override
	public final void setItemValue(String key, int size, CacheItem.Status status)
	{
		if(cacheMap != null)
			cacheMap.setItemValue(key, size, status);
	}

	@Override
	public final void setItemFlag(String key, boolean flag)
	{
		if(cacheMap != null)
			cacheMap.setItemFlag(key, flag);
	}

	@Override
	public final void setItemStatus(String key, CacheItem.Status value)
	{
		if(cacheMap != null)
			cacheMap.setItemStatus(key, value);
	}

	@Override
	public final boolean download(String fromUri)
	{
		return download(fromUri, false, false, null);
	}

	@Override
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A second request for a URI already in flight reports success without starting another
		// download, even with overwrite set.
		if(isPending(fromUri))
			return true; //File is already being downloaded

		if(cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			// A cached entry whose file still exists is only set READY and announced. If the file
			// is gone from disk, the code falls through and downloads it again.
			if(!overwrite && cacheMap.isItemCached(fromUri))
			{
				String accessPath = cacheMap.getItemPath(fromUri);

				File file = new File(accessPath);
				if(file.exists())
				{

					cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
					broadcastAlreadyInCache(fromUri, accessPath);
					return true;
				}
			}

			// Without connectivity the method returns false and leaves the item's status
			// unchanged.
			if(ConnectivityChecker.isConnected())
			{
				cacheMap.setItemStatus(fromUri, CacheItem.Status.QUEUED);

				// Creates the cache directory and any missing parent folders before the target
				// path is built.
				File f = new File(cacheMap.getDirectory());
				f.mkdirs();

				// A new target path is created and stored first, so the downloader and later
				// broadcasts use the path the map now holds.
				String accessFileName = cacheMap.createItemPath(fromUri);
				cacheMap.setItemPath(fromUri, accessFileName);

				Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
				intent.putExtra("com.cyritix.wakeupringtones.extra.FROM_URI", fromUri);
				intent.putExtra("com.cyritix.wakeupringtones.extra.TO_PATH", cacheMap.getItemPath(fromUri));
				intent.putExtra("com.cyritix.wakeupringtones.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.cyritix.wakeupringtones.extra.AUTOPLAY", autoplay);
				// The current file name is sent with the request and comes back in the
				// downloader's broadcasts, where it decides whether the result is merged into the
				// current map.
				intent.putExtra("com.cyritix.wakeupringtones.extra.AUDIO_CACHE_FILENAME", currentCacheFile);
				intent.putExtra("com.cyritix.wakeupringtones.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayIntent != null)
					intent.putExtra("com.cyritix.wakeupringtones.extra.AUTOPLAY_INTENT", autoplayIntent);

				intent.putExtra("com.cyritix.wakeupringtones.extra.OVERWRITE", overwrite);

				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.cyritix.wakeupringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				// Raises the active count before the download starts, so every successful return
				// here is matched by one later onDownloadFinished.
				startForegroundNotification(createNotification());
				startService(intent);
				addPending(fromUri);
				return true;
			}
		}
		// Reached for a null map, a null or empty URI, or no connectivity.
		return false;
	}

	@Override
	public final boolean delete(String fromUri)
	{
		boolean processed = false;
		// Nothing happens without connectivity, even though the deletion is only local.
		if(cacheMap != null && fromUri != null && fromUri.length() > 0 && ConnectivityChecker.isConnected())
		{
			if(cacheMap.isItemCached(fromUri))
			{
				// True means the item was cached, not that its file was removed; the removal runs
				// asynchronously and reports through broadcasts.
				processed = true;
				final String accessPath = cacheMap.getItemPath(fromUri);
				if(accessPath != null && accessPath.length() > 0)
				{
					File f = new File(accessPath);
					if(f.exists())
					{
						// On success the item is unflagged and set READY before DELETED is sent;
						// on failure the item is left unchanged and an error message names the
						// path.
						new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onResult(boolean result)
							{
								if(result)
								{
									cacheMap.setItemFlag(fromUri, false);
									cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
									broadcastDeleted(fromUri, accessPath);
								}
								else
								{
									broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, accessPath));
								}
							}
						}).execute(accessPath);
					}
					else
					{
						// The file is already gone, so only the map entry is reset, and no DELETED
						// broadcast is sent.
						cacheMap.setItemFlag(fromUri, false);
						cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
					}
				}
			}
		}
		return processed;
	}

	@Override
	public final String getCacheDirectory()
	{
		if(cacheMap != null)
			return cacheMap.getDirectory();
		return "";
	}

	/**
	 * An item's stored file path as a full path: a relative one is taken inside the cache folder.
	 */
	final String getFilePath(String name)
	{
		return new File(name).isAbsolute() ? name : new File(getCacheLocation(), name).getPath();
	}

	@Override
	public final CacheItem getItem(String fromUri)
	{
		if(cacheMap != null)
			return cacheMap.getItem(fromUri);

		// With no map, an empty CacheItem is returned instead of null.
		return CacheItem.empty();
	}

	@Override
	public final boolean containsItem(String fromUri)
	{
		boolean result = false;
		if(cacheMap != null)
			result = cacheMap.containsItem(fromUri);
		return result;
	}

	@Override
	public final boolean isItemCached(String fromUri)
	{
		boolean cached = false;
		if(cacheMap != null)
			cached = cacheMap.isItemCached(fromUri);
		return cached;
	}

	@Override
	public final String getItemPath(String fromUri)
	{
		if(cacheMap != null)
			return cacheMap.getItemPath(fromUri);
		return "";
	}

	@Override
	public final String getItemName(String fromUri)
	{
		if(cacheMap != null)
			return cacheMap.getItemName(fromUri);
		return "";
	}

	private void startForegroundNotification(Notification notification)
	{
		activeDownloads++;
		// startForeground with the same id replaces the notification shown for an earlier
		// download.
		startForeground(NOTIFICATION_ID, notification);
	}

	private void cacheDownloadedFile(String cacheFile, String fromUri, String toPath, Intent originalIntent)
	{
		// Each empty or null argument ends the call quietly; in particular a download started with
		// no current cache file is not passed on.
		if(cacheFile == null || cacheFile.isEmpty())
			return;

		if(fromUri == null || fromUri.isEmpty())
			return;

		if(toPath == null || toPath.isEmpty())
			return;

		Intent intent = new Intent("com.cyritix.wakeupringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		// All extras of the downloader broadcast, such as autoplay, are copied first; the three
		// puts below then set the cache name, KEY and PATH.
		if(originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra("com.cyritix.wakeupringtones.extra.AUDIO_CACHE_FILENAME", cacheFile);
		intent.putExtra("com.cyritix.wakeupringtones.extra.KEY", fromUri);
		intent.putExtra("com.cyritix.wakeupringtones.extra.PATH", toPath);
		// Started as a foreground service on Android O and later, through ContextCompat.
		ContextCompat.startForegroundService(AudioCacheService.this, intent);
	}

	public static void registerMap(String cacheFile, AudioCacheMap map)
	{
		// An empty name is ignored; a null map removes that name's entry.
		if(cacheFile != null && cacheFile.length() > 0)
		{
			if(audioCacheMaps == null)
				audioCacheMaps = new ConcurrentHashMap<>();
			if(audioCacheMaps != null)
			{
				if(map != null)
					audioCacheMaps.put(cacheFile, map);
				else
					audioCacheMaps.remove(cacheFile);
			}
		}
	}

	public static AudioCacheMap getMap(String cacheFile)
	{
		AudioCacheMap map = null;
		// Returns null for an empty name or an unregistered file.
		if(cacheFile != null && cacheFile.length() > 0)
		{
			if(audioCacheMaps != null)
				map = audioCacheMaps.get(cacheFile);
		}
		return map;
	}

	private boolean hasChangesSinceSave()
	{
		// Both times start at 0, so this is false until a change. A change at 1,600 ms after a
		// save at 1,500 ms gives true; a save reported at 1,700 ms makes it false again.
		return lastChangeTime > lastSaveTime;
	}

	final boolean isPending(String fromUri)
	{
		boolean pending = false;
		if(pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri))
			pending = true;
		return pending;
	}

	private void saveIfChanged()
	{
		if(hasChangesSinceSave())
		{
			startSaver(currentCacheFile, cacheMap);
		}
	}

	static boolean isNotFound(Context context, String cacheFile)
	{
		boolean notFound = false;
		// Reads the "notfound_" flag that markNotFound writes in the "AudioCacheService"
		// preferences; it defaults to false.
		if(cacheFile.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(prefs != null)
				notFound = prefs.getBoolean("notfound_" + cacheFile, false);
		}
		return notFound;
	}

	private static void markNotFound(Context context, String cacheFile)
	{
		if(cacheFile != null && cacheFile.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor edit = prefs.edit();
				if(edit != null)
				{
					// apply() writes asynchronously, so an isNotFound call made right after still
					// sees the new value through the same preferences object.
					edit.putBoolean("notfound_" + cacheFile, true);
					edit.apply();
				}
			}
		}
	}

	private boolean mergeCachedFile(String cacheFile)
	{
		boolean changesMade = false;
		// Merging the current file into itself is refused and returns false.
		if(cacheFile != null && cacheFile.length() > 0 && !cacheFile.equals(currentCacheFile))
		{
			AudioCacheMap map = getMap(cacheFile);
			if(map != null)
			{
				if(map != null)
				{
					map.deleteListener = deleteListener;
					map.statusListener = statusChangeListener;
					// The loaded map takes the current items through mergeFrom, becomes cacheMap,
					// and is registered under the current file name.
					if(map != cacheMap)
					{
						if(cacheMap != null)
							map.mergeFrom(cacheMap);
					}
					cacheMap = map;
					registerMap(currentCacheFile, cacheMap);
				}
				// The merged source file is removed from the app's private files folder in the
				// background; the result of that deletion is not checked.
				final File file = getFileStreamPath(cacheFile);
				final String filePath = file.getAbsolutePath();
				if(file.exists())
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onResult(boolean result) { }
					}).execute(filePath);

				// The source is flagged as not found and dropped from the registry, so it is not
				// merged again.
				markNotFound(this, cacheFile);

				if(cacheFile != null && cacheFile.length() > 0)
				{
					if(audioCacheMaps != null)
						audioCacheMaps.remove(cacheFile);
				}

				// True only when a registered map existed for the source name.
				changesMade = true;
			}
		}
		return changesMade;
	}

	final void switchCurrentFile(String cacheFile, boolean saveChanges)
	{
		AudioCacheMap map = AudioCacheService.getMap(cacheFile);
		// With no registered map, an empty map is created, registered and loaded from disk. The
		// current map's items are not merged into it.
		if(map == null)
		{
			cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
			cacheMap.statusListener = statusChangeListener;
			AudioCacheService.registerMap(cacheFile, cacheMap);
			load(cacheFile);
		}
		else
		{
			map.deleteListener = deleteListener;
			map.statusListener = statusChangeListener;
			// With saveChanges, items of the outgoing map are merged into the incoming one before
			// the switch, so they are not lost.
			if(saveChanges)
			{
				if(cacheMap != null && map != cacheMap)
				{
					map.mergeFrom(cacheMap);
				}
			}
			cacheMap = map;
		}
		// Set in both branches, so later downloads are stamped with the new name.
		currentCacheFile = cacheFile;
	}

	/**
	 * Called once the open cache has been saved, before another file is opened. Downloads that
	 * still finish for the closed file are then handed to AudioCacheUpdater under its name.
	 */
	final void closeCache(String cacheFile)
	{
		// Only the current name is cleared, and the map is left in place; a call naming another
		// file changes nothing.
		if(cacheFile != null && cacheFile.equals(currentCacheFile))
			currentCacheFile = "";
	}

	private void broadcastAlreadyInCache(String fromUri, String accessPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.cyritix.wakeupringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyritix.wakeupringtones.extra.FROM_URI", fromUri);
		intent.putExtra("com.cyritix.wakeupringtones.extra.TO_PATH", accessPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String accessPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.cyritix.wakeupringtones.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyritix.wakeupringtones.extra.FROM_URI", fromUri);
		intent.putExtra("com.cyritix.wakeupringtones.extra.TO_PATH", accessPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastStatusChanged(String fromUri, CacheItem.Status status)
	{
		Intent intent = new Intent();
		intent.setAction("com.cyritix.wakeupringtones.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status goes out as its enum constant name, so receivers rebuild it with
		// CacheItem.Status.valueOf.
		intent.putExtra("com.cyritix.wakeupringtones.extra.STATUS", status.name());
		intent.putExtra("com.cyritix.wakeupringtones.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String accessPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.cyritix.wakeupringtones.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyritix.wakeupringtones.extra.FROM_URI", fromUri);
		intent.putExtra("com.cyritix.wakeupringtones.extra.TO_PATH", accessPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String accessPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.cyritix.wakeupringtones.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyritix.wakeupringtones.extra.FROM_URI", fromUri);
		intent.putExtra("com.cyritix.wakeupringtones.extra.TO_PATH", accessPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends ERROR with an empty FILE extra, for failures not tied to one item.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.cyritix.wakeupringtones.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyritix.wakeupringtones.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.cyritix.wakeupringtones.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyritix.wakeupringtones.extra.FILE", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Like broadcastError, but also carries a readable ERROR_MESSAGE for the item in FILE.
	 */
	final void broadcastErrorMessage(String fileName, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.cyritix.wakeupringtones.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyritix.wakeupringtones.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.cyritix.wakeupringtones.extra.FILE", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String cacheFile)
	{
		Intent intent = new Intent();
		intent.setAction("com.cyritix.wakeupringtones.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyritix.wakeupringtones.extra.FILENAME", cacheFile);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String cacheFile)
	{
		Intent intent = new Intent();
		intent.setAction("com.cyritix.wakeupringtones.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyritix.wakeupringtones.extra.FILENAME", cacheFile);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String cacheFile)
	{
		Intent intent = new Intent();
		intent.setAction("com.cyritix.wakeupringtones.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyritix.wakeupringtones.extra.FILENAME", cacheFile);
		broadcastManager.sendBroadcast(intent);
	}

	private void startSaver(String cacheFile, AudioCacheMap map)
	{
		// A missing name or map gives no save; onDestroy relies on this order by saving before it
		// clears cacheMap.
		if(cacheFile == null || cacheFile.length() == 0 || map == null)
			return;
		// A second save of the file already being written is dropped until the saver reports back.
		if(cacheFile.equals(savingFileName))
			return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The map is published under the file name before the saver starts, so getMap returns it
		// for that name.
		registerMap(cacheFile, map);
		intent.putExtra("com.cyritix.wakeupringtones.extra.FILENAME", cacheFile);
		// Set before the service starts so the saver receiver can match the result broadcast to
		// this request.
		savingFileName = cacheFile;
		ContextCompat.startForegroundService(AudioCacheService.this, intent);
	}
}
