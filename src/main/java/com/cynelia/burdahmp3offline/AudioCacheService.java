/*
 * Keeps a per-file map of which remote audio items are stored on the device and coordinates
 * separate loader, saver, updater and downloader services through local broadcasts. Commands
 * arrive through onStartCommand or through the public methods of a bound client. The service
 * starts the helper services, handles their replies with the four receivers registered in
 * onCreate, and sends its own status broadcasts. The fields savingFilename, loadingFilename and
 * queuedFilename allow one save and one load at a time, and a load asked for during a save waits
 * until the save's reply arrives. pendingDownloads and activeDownloads keep the service in the
 * foreground; when the last download finishes, the map is saved if anything changed.
 */
package com.cynelia.burdahmp3offline;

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

public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Maps a cache filename to its AudioCacheMap. It is created lazily by putCacheMap and is
     * static, so entries outlive one service instance and can be reached through the public static
     * accessors. Nothing in this class clears it as a whole.
     */
    private static Map<String,AudioCacheMap> sCacheMaps;

    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save has been started and not yet answered, or empty when no
     * save is running. Saver replies naming any other file are ignored, and LOAD_CACHE queues its
     * load while this is set.
     */
    private String savingFilename;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file whose load has been started and not yet answered. loadCache will not
     * start a second load for the same name.
     */
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Compared by hasChangedSinceSave. Activity is stamped on every status change and on each
     * applied load, and lastSaveTime moves only when the saver reports success.
     */
    private long lastSaveTime, lastActivityTime;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose download is in flight. It is null rather than empty: each removal sets it back to
     * null once the last entry goes, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads started by download() and not yet finished. Each finish path decrements
     * it and clamps it at zero; reaching zero saves the map if it changed and leaves the
     * foreground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Cache file whose entries live in cacheMap, or empty for none. It is sent with every download
     * as AUDIO_CACHE_FILENAME, so the downloader's replies can be matched back to the current
     * file.
     */
    String currentFilename = "";
    /**
     * Load deferred behind a running save. The saver receiver starts it after any outcome of that
     * save.
     */
    private String queuedFilename = "";


    /**
     * Optional outside listener. It is told about each status change after the broadcast has been
     * sent.
     */
    private StatusListener listener;


   /**
    * Handles the saver's three outcomes, but only for the file in savingFilename. Every outcome
    * clears savingFilename and then starts any queued load, so a failed or cancelled save never
    * leaves a load stuck.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.cynelia.burdahmp3offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.cynelia.burdahmp3offline.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime moves only on success, to the time the save started, so
                    // changes made while it ran still count. After a cancel or error,
                    // hasChangedSinceSave stays true and the next saveIfChanged tries again.
                    lastSaveTime = intent.getLongExtra("com.cynelia.burdahmp3offline.extra.TIMESTAMP", System.currentTimeMillis());
                    // Repeats the saver's success as this service's own SAVED broadcast, keeping
                    // the filename.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.cynelia.burdahmp3offline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.cynelia.burdahmp3offline.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // loadCache also clears queuedFilename when it starts this load. The explicit
                    // clear below also covers the case where loadCache skips the load because that
                    // file is already loading.
                    if(queuedFilename != null && !queuedFilename.isEmpty()) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if("com.cynelia.burdahmp3offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cynelia.burdahmp3offline.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if(queuedFilename != null && !queuedFilename.isEmpty()) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if("com.cynelia.burdahmp3offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cynelia.burdahmp3offline.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if(queuedFilename != null && !queuedFilename.isEmpty()) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Passes the map's file-delete results on: a DELETED broadcast on success, or an ERROR
     * carrying the key and a localized message naming the file.
     */
    private AudioCacheMap.FileDeleteListener mapCallback = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String key, String file, boolean deleted) {
            if(deleted) {
                broadcastDeleted(key, file);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, file));
            }
        }
    };

    /**
     * Working map of the current file. setCurrentFile and the merge branch of the loader receiver
     * replace it, and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);

    /**
     * Every status change counts as activity, which makes hasChangedSinceSave true, so the next
     * save trigger writes the map. It also broadcasts the status name and the URI.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.cynelia.burdahmp3offline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cynelia.burdahmp3offline.extra.STATUS", status.name());
            intent.putExtra("com.cynelia.burdahmp3offline.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);
            if(listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Sent both when a download for the current map finishes and when the updater confirms a
     * download for another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.burdahmp3offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.burdahmp3offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.cynelia.burdahmp3offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.burdahmp3offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.burdahmp3offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.cynelia.burdahmp3offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles downloader replies. A reply counts as local when it names the current cache file or
     * when its URI is already an entry of the current map. Each action block checks its own
     * action, so at most one of them runs for a given broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.cynelia.burdahmp3offline.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentAudioCache = audioCacheFilename != null && audioCacheFilename.equals(currentFilename) ;

            if("com.cynelia.burdahmp3offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.cynelia.burdahmp3offline.extra.FROM_URI");
                // Marks the URI pending even for downloads that download() did not start, such as
                // one begun for another cache file whose URI is also in this map. activeDownloads
                // is not raised here.
                if(fromUri != null && !fromUri.isEmpty() && (isCurrentAudioCache || cacheMap.contains(fromUri))) {
                    String file = intent.getStringExtra("com.cynelia.burdahmp3offline.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.cynelia.burdahmp3offline.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.cynelia.burdahmp3offline.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.cynelia.burdahmp3offline.extra.TO_PATH", file);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if("com.cynelia.burdahmp3offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cynelia.burdahmp3offline.extra.FROM_URI");
                if(fromUri == null || fromUri.isEmpty())
                    return;
                // Local path: the entry becomes cached and DOWNLOADED, and any autoplay
                // PendingIntent is fired. A PendingIntent that has already been cancelled is
                // ignored.
                if (isCurrentAudioCache || cacheMap.contains(fromUri)) {
	                // cache of current audio or queue
	                String file = intent.getStringExtra("com.cynelia.burdahmp3offline.extra.TO_PATH");
	                cacheMap.setCached(fromUri, true);
	                cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

	                boolean performAutoplay = intent.getBooleanExtra("com.cynelia.burdahmp3offline.extra.AUTOPLAY", false);
	                if (performAutoplay) {
		                PendingIntent autoplayIntent = intent.getParcelableExtra(
				                "com.cynelia.burdahmp3offline.extra.AUTOPLAY_INTENT");
		                if (autoplayIntent != null) {
			                try {
				                autoplayIntent.send();
			                } catch (PendingIntent.CanceledException e) {
			                }
		                }
	                }
	                // Read before the URI is removed from pendingDownloads, because isPending
	                // looks at that set.
	                boolean wasPending = isCurrentAudioCache || isPending(fromUri);
	                if (pendingDownloads != null) {
		                pendingDownloads.remove(fromUri);
		                if (pendingDownloads.isEmpty())
			                pendingDownloads = null;
	                }
	                broadcastDownloaded(fromUri, file);
	                // When the last counted download finishes, the map is saved if changed and the
	                // notification is removed. The clamp keeps the counter at zero when more
	                // completions arrive than downloads counted here.
	                if (wasPending) {
		                activeDownloads--;
		                if (activeDownloads <= 0) {
			                activeDownloads = 0;
			                saveIfChanged();
			                stopForeground(true);
		                }
	                }
                }
                // A download for another cache file goes to the updater service so that file's
                // stored map can be updated; the reply arrives in AudioCacheUpdaterReceiver. If
                // the URI is also in the current map, the local block above has already run too,
                // so both maps get the result.
                if (!isCurrentAudioCache) {// not cache of current audio
                    // get complete file path of the updated file
                    String file = intent.getStringExtra("com.cynelia.burdahmp3offline.extra.TO_PATH");
                    // do not update if the cache filename, fromUri or file is empty
                    if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && file != null && !file.isEmpty()) {
                        // start the updater to update the other cache
                        Intent i = new Intent("com.cynelia.burdahmp3offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // pass along extras
                        i.putExtras(intent.getExtras());
                        // add filename of cache file, fromUri, and path of updated file
                        i.putExtra("com.cynelia.burdahmp3offline.extra.AUDIO_CACHE_FILENAME",audioCacheFilename);
                        // KEY and PATH are the extras that AudioCacheUpdaterReceiver reads back
                        // from the updater's replies.
                        i.putExtra("com.cynelia.burdahmp3offline.extra.KEY", fromUri);
                        i.putExtra("com.cynelia.burdahmp3offline.extra.PATH", file);
                        ContextCompat.startForegroundService(AudioCacheService.this, i);
                    }
                }
            }

            if("com.cynelia.burdahmp3offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.cynelia.burdahmp3offline.extra.FROM_URI");
                if(fromUri == null || fromUri.isEmpty())
                    return;
                if (isCurrentAudioCache || cacheMap.contains(fromUri)) {
	                // Missing extras default to 0. The byte counts are narrowed to int because the
	                // notification's setProgress takes int arguments.
	                long current = intent.getLongExtra("com.cynelia.burdahmp3offline.extra.PROGRESS_BYTES", 0);
	                long total = intent.getLongExtra("com.cynelia.burdahmp3offline.extra.TOTAL_BYTES", 0);
	                String file = intent.getStringExtra("com.cynelia.burdahmp3offline.extra.TO_PATH");
	                if (file == null)
		                file = "";
	                else {
		                // Shows only the file's name: "/data/cache/a.mp3" becomes "a.mp3". A
		                // backslash is used only when the path has no '/', and a path with neither
		                // separator is shown unchanged.
		                int p = file.lastIndexOf('/');
		                if (p < 0)
			                p = file.lastIndexOf('\\');
		                if (p >= 0)
			                file = file.substring(p + 1);
	                }

	                Notification notification = getNotificationBuilder()
			                .setContentText(file)
			                .setProgress((int) total, (int) current, false)
			                .build();
                    // Uses the same id as the startForeground call in download, so the foreground
                    // notification is updated in place instead of a second one being added.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
             }

            if("com.cynelia.burdahmp3offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cynelia.burdahmp3offline.extra.FROM_URI");
                if(fromUri == null || fromUri.isEmpty())
                    return;
                if (isCurrentAudioCache || cacheMap.contains(fromUri)) {
	                // The same bookkeeping as a finished download, but no DOWNLOADED broadcast is
	                // sent and the cached flag is left alone.
	                cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
	                if (isCurrentAudioCache || isPending(fromUri)) {
		                if (pendingDownloads != null) {
			                pendingDownloads.remove(fromUri);
			                if (pendingDownloads.isEmpty())
				                pendingDownloads = null;
		                }
		                activeDownloads--;
		                if (activeDownloads <= 0) {
			                activeDownloads = 0;
			                saveIfChanged();
			                stopForeground(true);
		                }
	                }
                }
            }

            if("com.cynelia.burdahmp3offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.cynelia.burdahmp3offline.extra.FROM_URI");
                if(fromUri == null || fromUri.isEmpty())
                    return;
                if (isCurrentAudioCache || cacheMap.contains(fromUri)) {
	                cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

	                // When the message is missing or empty, a generic error with an empty FILE extra
	                // is sent instead.
	                String errorMessage = intent.getStringExtra("com.cynelia.burdahmp3offline.extra.ERROR_MESSAGE");
	                if (errorMessage != null && !errorMessage.isEmpty()) {
		                Intent errorIntent = new Intent();
		                errorIntent.setAction("com.cynelia.burdahmp3offline.AudioCache.broadcast.ERROR");
		                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                errorIntent.putExtra("com.cynelia.burdahmp3offline.extra.FILE", errorMessage);
		                broadcastManager.sendBroadcast(errorIntent);
	                } else
		                broadcastError();

	                // The counting here matches the DOWNLOADED and CANCELLED paths, so an error
	                // still frees the foreground slot.
	                if (isCurrentAudioCache || isPending(fromUri)) {
		                if (pendingDownloads != null) {
			                pendingDownloads.remove(fromUri);
			                if (pendingDownloads.isEmpty())
				                pendingDownloads = null;
		                }
		                activeDownloads--;
		                if (activeDownloads <= 0) {
			                activeDownloads = 0;
			                saveIfChanged();
			                stopForeground(true);
		                }
	                }
                }
            }


        }
    }

    /**
     * Handles loader replies. With MERGE_AND_DELETE the loaded file is folded into the current map
     * and then removed. Without it, a finished load replaces the working map, if the file is still
     * the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.cynelia.burdahmp3offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.cynelia.burdahmp3offline.extra.FILENAME");
                if(filename != null && !filename.isEmpty()) {
	                boolean mergeAndDelete = intent.getBooleanExtra("com.cynelia.burdahmp3offline.extra.MERGE_AND_DELETE", false);
                	if(mergeAndDelete) {
						// Example: current "a", loaded "b". The map registered for "b" takes in
						// the entries of the current map and becomes the working map, stored under
						// "a". Then "b" is deleted from app storage, marked not found and dropped
						// from the shared table. Loading the current file itself in this mode does
						// nothing.
						if(! filename.equals(currentFilename)) {
							AudioCacheMap map = getCacheMap(filename);
							if(map != null) {
								map.deleteListener = mapCallback;
								map.statusListener = statusListener;
								if(map != cacheMap && cacheMap != null)
									map.merge(cacheMap);
								cacheMap = map;
								// Stored under currentFilename, not under filename, so the next
								// save writes the merged entries to the current file.
								putCacheMap(currentFilename, cacheMap);

								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();

								if(file.exists()) {
				                    // The outcome of the delete is ignored. The file is marked not
				                    // found whether or not the delete succeeds.
				                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public final void onDeleted(boolean deleted) {
										}
									});
									fileDeleteTask.execute(path);
				                }
								markNotFound(AudioCacheService.this, filename);

								if(sCacheMaps != null)
									sCacheMaps.remove(filename);

								lastActivityTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
                	} else {
						// A normal load is applied only if the file is still the current one. A
						// load that finishes after the current file has changed is ignored, but
						// no longer counts as loading.
						if(filename.equals(currentFilename)) {
							// If the loader left no map in the table for this file, setCurrentFile
							// installs an empty map and calls loadCache. That call does nothing,
							// because loadingFilename still holds this name until the line below
							// clears it.
							setCurrentFile(filename, true);
							if(filename.equals(queuedFilename))
								queuedFilename = "";
							lastActivityTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						} else if(filename.equals(loadingFilename)) {
							loadingFilename = "";
						}
                	}
                }
            } else if("com.cynelia.burdahmp3offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cynelia.burdahmp3offline.extra.FILENAME");
                if(filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if("com.cynelia.burdahmp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.cynelia.burdahmp3offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cynelia.burdahmp3offline.extra.MERGE_AND_DELETE", false);
                // When merging, a missing file is only recorded in preferences. When not merging,
                // the error is reported only for the file being loaded.
                if(mergeAndDelete) {
                	markNotFound(AudioCacheService.this, filename);
                } else {
	                if(filename != null && filename.equals(loadingFilename)) {
	                    broadcastError();
	                    loadingFilename = "";
	                }
                }
            } else if("com.cynelia.burdahmp3offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cynelia.burdahmp3offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cynelia.burdahmp3offline.extra.MERGE_AND_DELETE", false);
                // Errors while merging are dropped and do not change loadingFilename.
                if(! mergeAndDelete) {
	                if (filename != null && filename.equals(loadingFilename)) {
	                    broadcastError();
	                    loadingFilename = "";
	                }
                }
            }
        }
    }

    /**
     * Handles replies from the updater started by FileDownloaderReceiver. KEY holds the remote URI
     * and PATH the local file. Only a URI still in pendingDownloads changes the counters.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.cynelia.burdahmp3offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cynelia.burdahmp3offline.extra.KEY");
                if(fromUri == null || fromUri.isEmpty())
                    return;

                String path = intent.getStringExtra("com.cynelia.burdahmp3offline.extra.PATH");

		        // Fires the autoplay PendingIntent when the reply asks for it and carries one. A
		        // cancelled PendingIntent is ignored.
		        boolean performAutoplay = intent.getBooleanExtra("com.cynelia.burdahmp3offline.extra.AUTOPLAY", false);
                if(performAutoplay) {
	                PendingIntent autoplayIntent = intent.getParcelableExtra(
			                "com.cynelia.burdahmp3offline.extra.AUTOPLAY_INTENT");
	                if (autoplayIntent != null) {
		                try {
			                autoplayIntent.send();
		                } catch (PendingIntent.CanceledException e) {
		                }
	                }
                }

	            // DOWNLOADED is broadcast in both branches. Only a pending URI also frees its slot
	            // and may trigger the save and leaving the foreground.
	            if (isPending(fromUri)) {

		            if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

		            broadcastDownloaded(fromUri, path);

		            activeDownloads--;
		            if (activeDownloads <= 0) {
			            activeDownloads = 0;
			            saveIfChanged();
			            stopForeground(true);
		            }
	            } else {
		            broadcastDownloaded(fromUri, path);
		        }
            } else if("com.cynelia.burdahmp3offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cynelia.burdahmp3offline.extra.KEY");
                if(fromUri == null || fromUri.isEmpty())
                    return;

                // A cancelled update ends a pending download the same way a finished one does,
                // without the DOWNLOADED broadcast.
                if (isPending(fromUri)) {
	                if (pendingDownloads != null) {
		                pendingDownloads.remove(fromUri);
		                if (pendingDownloads.isEmpty())
			                pendingDownloads = null;
	                }

                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if("com.cynelia.burdahmp3offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.cynelia.burdahmp3offline.extra.KEY");
                if(fromUri == null || fromUri.isEmpty())
                    return;

                if (isPending(fromUri)) {
	                if (pendingDownloads != null) {
		                pendingDownloads.remove(fromUri);
		                if (pendingDownloads.isEmpty())
			                pendingDownloads = null;
	                }

		            activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * A null or empty filename is ignored. A null map removes the entry instead of storing it,
     * since ConcurrentHashMap does not accept null values.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
    	if(filename != null && ! filename.isEmpty()) {
	        if(sCacheMaps == null) {
		        sCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
	        }
	        if(map != null) {
	        	sCacheMaps.put(filename, map);
	        } else {
		        sCacheMaps.remove(filename);
	        }
        }
    }

	/**
	 * Returns null for a null or empty name, for a name with no entry, and before the table has
	 * been created.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		AudioCacheMap result = null;
    	if(filename != null && ! filename.isEmpty() && sCacheMaps != null) {
		    result = sCacheMaps.get(filename);
	    }
    	return result;
	}

	/**
	 * When a map is registered for filename, it takes the listeners and, if merge is set, takes in
	 * the entries of the working map before replacing it. When none is registered, a fresh map is
	 * registered and a load is started for it. Either way filename becomes current.
	 */
	final void setCurrentFile(String filename, boolean merge) {
    	AudioCacheMap cacheMap = getCacheMap(filename);
		if(cacheMap == null) {
			this.cacheMap = new AudioCacheMap(mapCallback);
			this.cacheMap.statusListener = statusListener;
			putCacheMap(filename, this.cacheMap);
			loadCache(filename);
		} else {
	    	cacheMap.deleteListener = mapCallback;
	    	cacheMap.statusListener = statusListener;
		    if(merge) {
		    	if(cacheMap != this.cacheMap && this.cacheMap != null)
		    		cacheMap.merge(this.cacheMap);
		    }
		    this.cacheMap = cacheMap;
		}
		currentFilename = filename;
	}

	/**
	 * Name of the preferences file. Each not-found flag is stored under "notfound_" followed by
	 * the cache filename.
	 */
	static private final String SHPF_NAME = "AudioCacheService";

	/**
	 * filename must not be null. An empty name returns false without reading preferences.
	 */
	static boolean isMarkedNotFound(Context context, String filename) {
		boolean result = false;
		if(filename.length() > 0) {
			SharedPreferences settings = context.getSharedPreferences(SHPF_NAME, MODE_PRIVATE);
			if(settings != null) {
                result = settings.getBoolean("notfound_" + filename, false);
			}
		}
		return result;
	}

	/**
	 * Sets the flag that isMarkedNotFound reads. apply() writes asynchronously, but later reads in
	 * the same process already see the new value.
	 */
	private static void markNotFound(Context context, String filename) {
    	if(filename != null && ! filename.isEmpty()) {
	    	SharedPreferences settings = context.getSharedPreferences(SHPF_NAME, MODE_PRIVATE);
	    	if(settings != null) {
	    		SharedPreferences.Editor editor = settings.edit();
	    		if(editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
	    			editor.apply();
	    		}
	    	}
    	}
	}

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder holding this service, so bound clients call the
        // public methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because every receiver registration below and every broadcast go
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.appContext = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    // The "audio_cache" channel must exist on API 26 and later before download's
	    // startForeground posts a notification on it. Low importance with lights, vibration and
	    // badge off keeps progress updates quiet.
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		    NotificationChannel notificationChannel = new NotificationChannel(
			    "audio_cache",
			    getString(R.string.audio_manager_notification_channel),
			    NotificationManager.IMPORTANCE_LOW);
		    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
		    notificationChannel.setShowBadge(false);
		    notificationChannel.enableLights(false);
		    notificationChannel.enableVibration(false);
		    notificationManager.createNotificationChannel(notificationChannel);
	    }

        // The field initializer has normally created a map already. Only a null or the shared
        // EMPTY map is replaced here.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapCallback);
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only once. Registering the saver and loader receivers also
        // resets the filename that guards them.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cynelia.burdahmp3offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cynelia.burdahmp3offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cynelia.burdahmp3offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cynelia.burdahmp3offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cynelia.burdahmp3offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cynelia.burdahmp3offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cynelia.burdahmp3offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cynelia.burdahmp3offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            savingFilename = "";
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cynelia.burdahmp3offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cynelia.burdahmp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cynelia.burdahmp3offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cynelia.burdahmp3offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cynelia.burdahmp3offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cynelia.burdahmp3offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cynelia.burdahmp3offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }

    }

    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
	        broadcastManager.unregisterReceiver(updaterReceiver);
	        updaterReceiver = null;
        }
	    // Saves under currentFilename only when there has been activity since the last successful
	    // save.
	    saveIfChanged();
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.cynelia.burdahmp3offline.AudioCache.action.START")) {

        }
        else if(action.equals("com.cynelia.burdahmp3offline.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.cynelia.burdahmp3offline.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file.
            if((filename == null || filename.isEmpty()) && currentFilename != null && !currentFilename.isEmpty())
                filename = currentFilename;

            // With ONLY_IF_CHANGED set, the save is skipped when nothing has changed since the
            // last successful save. Without it, the save always runs.
            if(! intent.getBooleanExtra("com.cynelia.burdahmp3offline.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
	            saveCache(filename);
	        }

        } else if(action.equals("com.cynelia.burdahmp3offline.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.cynelia.burdahmp3offline.extra.FILENAME");
            if((filename == null || filename.isEmpty()) && currentFilename != null && !currentFilename.isEmpty())
                filename = currentFilename;

            // The requested file becomes the current one; its load waits while a save runs.
            currentFilename = filename != null ? filename : "";
            // The queued name is started by the saver receiver once the save answers.
            if(savingFilename != null && !savingFilename.isEmpty())
                queuedFilename = currentFilename;
            else
                loadCache(filename);

        } else if(action.equals("com.cynelia.burdahmp3offline.AudioCache.action.SET_ITEM")) {

        } else if(action.equals("com.cynelia.burdahmp3offline.AudioCache.action.DOWNLOAD")) {

            String fromUri = intent.getStringExtra("com.cynelia.burdahmp3offline.extra.FROM_URI");
	        boolean overwrite = intent.getBooleanExtra("com.cynelia.burdahmp3offline.extra.OVERWRITE", false);
            boolean performAutoplay = intent.getBooleanExtra("com.cynelia.burdahmp3offline.extra.AUTOPLAY", false);
	        PendingIntent autoplayIntent = intent.getParcelableExtra("com.cynelia.burdahmp3offline.extra.AUTOPLAY_INTENT");
            // The boolean return value is not used here. Results reach listeners through
            // broadcasts.
            download(fromUri, overwrite, performAutoplay, autoplayIntent);

        } else if(action.equals("com.cynelia.burdahmp3offline.AudioCache.action.DELETE")) {

            String fromUri = intent.getStringExtra("com.cynelia.burdahmp3offline.extra.FROM_URI");
            delete(fromUri);

        }
        return START_NOT_STICKY;
    }

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Sent after a normal load is applied and after a merge-and-delete load, with the name of the
	 * file that was loaded.
	 */
	final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.burdahmp3offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.burdahmp3offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is empty, so receivers can tell this generic error from one that names a key
     * or message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.burdahmp3offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.burdahmp3offline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE carries the item's key here, not a path. The localized message goes in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.burdahmp3offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.burdahmp3offline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.cynelia.burdahmp3offline.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.burdahmp3offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.burdahmp3offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the current working map under the given name, even when that name is not
     * currentFilename.
     */
    final void saveCache(String filename) {
	    startSaver(filename, cacheMap);
    }

    /**
     * Skips null or empty names and the file already loading. The result arrives in
     * AudioCacheLoaderReceiver, which clears loadingFilename.
     */
    final void loadCache(String filename) {
        if(filename != null && !filename.isEmpty() && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.cynelia.burdahmp3offline.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if(filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Download with no overwrite and no autoplay.
     */
    public final boolean downloadDefault(String fromUri) {
        return download(fromUri, false, false, null);
    }
    /**
     * Returns true when the URI is already pending, is cached with its file present, or has a
     * download started. It returns false with no map, an empty URI, or no network. The service
     * enters the foreground before these checks and leaves it on the short paths only when no
     * counted download is active.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean performAutoplay, PendingIntent autoplayIntent) {
	    // A second request for a URI in flight returns at once, so one URI never has two
	    // downloads.
	    if (isPending(fromUri))
		    return true;

	    Notification notification = getNotificationBuilder().setContentText("").build();
	    startForeground(R.id.audio_download_notification, notification);

        if(cacheMap != null && fromUri != null && !fromUri.isEmpty()) {
            // Example: a cached entry whose file still exists is set to READY and announced as
            // ALREADY_IN_CACHE, with no download. If the file is gone, the code falls through and
            // downloads again.
            if(!overwrite && cacheMap.isCached(fromUri)) {
                String file = cacheMap.getFilePath(fromUri);
                File f = new File(file);
                if(f.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    Intent cachedIntent = new Intent();
                    cachedIntent.setAction("com.cynelia.burdahmp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedIntent.putExtra("com.cynelia.burdahmp3offline.extra.FROM_URI", fromUri);
                    cachedIntent.putExtra("com.cynelia.burdahmp3offline.extra.TO_PATH", file);
                    broadcastManager.sendBroadcast(cachedIntent);
                    if(activeDownloads == 0)
                        stopForeground(true);
                    return true;
                }
            }
            if(NetworkUtils.isAvailable()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                // Creates the cache directory before the downloader writes into it. The result is
                // ignored, because the directory may already exist.
                final File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                String file = cacheMap.createFileName(fromUri);
                cacheMap.setFileName(fromUri, file);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.cynelia.burdahmp3offline.extra.FROM_URI", fromUri);
                intent.putExtra("com.cynelia.burdahmp3offline.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.cynelia.burdahmp3offline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.cynelia.burdahmp3offline.extra.AUTOPLAY", performAutoplay);
                intent.putExtra("com.cynelia.burdahmp3offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
	            intent.putExtra("com.cynelia.burdahmp3offline.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null)
	                intent.putExtra("com.cynelia.burdahmp3offline.extra.AUTOPLAY_INTENT", autoplayIntent);
	            // The caller's overwrite flag only decides whether the cached-file shortcut above
	            // is skipped. The downloader always receives false.
	            intent.putExtra("com.cynelia.burdahmp3offline.extra.OVERWRITE", false);
		        // disallow html
		        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		        unacceptableMimeTypes.add("text/html");
		        intent.putStringArrayListExtra("com.cynelia.burdahmp3offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		        startService(intent);
		        // Pending marking and counting come after the start. Each downloader or updater
		        // reply that finds the URI pending takes one off.
		        addPending(fromUri);
		        activeDownloads++;
		        return true;
	        }
        }
        // Reached when no download could be started. The foreground entered above is dropped
        // unless other downloads are still running.
        if(activeDownloads == 0)
            stopForeground(true);
        return false;
    }
    /**
     * Returns true for any cached entry, including one with an empty path or a missing file, and
     * false otherwise. A missing file is uncached at once. An existing file is deleted
     * asynchronously, and the entry changes only if that delete succeeds.
     */
    public final boolean delete(String fromUri) {
	    if (cacheMap != null && fromUri != null && !fromUri.isEmpty() && cacheMap.isCached(fromUri)) {
		    String file = cacheMap.getFilePath(fromUri);
		    if (file != null && !file.isEmpty()) {
			    File f = new File(file);
			    if (f.exists()) {
				    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					    @Override
					    public final void onDeleted(boolean deleted) {
						    if (deleted) {
							    cacheMap.setCached(fromUri, false);
							    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
							    broadcastDeleted(fromUri, file);
						    } else
							    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, file));
					    }
				    });
				    fileDeleteTask.execute(file);
				    return true;
			    }

			    cacheMap.setCached(fromUri, false);
			    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
		    }
		    return true;
	    }
	    return false;
    }

    /**
     * Null-safe, because pendingDownloads is null whenever nothing is pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Example: activity at 1000 and last save at 900 gives true. A successful save reported with
     * timestamp 1200 makes it false until the next status change.
     */
    private boolean hasChangedSinceSave() {
        return lastActivityTime > lastSaveTime;
    }

	/**
	 * Does nothing when currentFilename is empty, because startSaver rejects empty names.
	 */
	private void saveIfChanged() {
		if (hasChangedSinceSave()) {
			saveCache(currentFilename);
		}
	}

	/**
	 * Registers the map in the shared table under filename before starting the saver, whose intent
	 * carries only the filename and a timestamp. A second save of the same file is skipped while
	 * the first runs. A save of another file replaces savingFilename, so replies for the earlier
	 * file are then ignored.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0 && cacheMap != null && ! filename.equals(savingFilename)) {
			Intent intent = new Intent(AudioCacheService.this,
			                           AudioCacheSaver.class);
			putCacheMap(filename, cacheMap);
			intent.putExtra("com.cynelia.burdahmp3offline.extra.FILENAME", filename);
			// The saver receiver reads a TIMESTAMP extra from the SAVED reply into lastSaveTime.
			intent.putExtra("com.cynelia.burdahmp3offline.extra.TIMESTAMP", System.currentTimeMillis());
			savingFilename = filename;
			ContextCompat.startForegroundService(this, intent);
		}
	}

    /**
     * A single builder is shared by the foreground notification and the progress updates. Each use
     * changes the content text and progress on the same builder before building it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
	        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
	                                                             "audio_cache")
			        .setContentTitle(getString(R.string.status_downloading))
			        .setCategory(NotificationCompat.CATEGORY_SERVICE)
			        .setSmallIcon(android.R.drawable.stat_sys_download)
			        .setTicker("")
			        .setOnlyAlertOnce(true)
			        .setOngoing(true)
			        .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * The ArraySet ignores duplicates, so repeated DOWNLOADING broadcasts leave one entry.
     */
    private void addPending(String fromUri) {
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }


    /**
     * Pinning is the map's cached flag, the same flag that download checks and delete clears.
     */
    public final void setPinned(String key, boolean pinned) {
        if(cacheMap != null)
            cacheMap.setCached(key, pinned);
    }

    public final void setItemProgress(String key, int progress) {
        if(cacheMap != null)
            cacheMap.setProgress(key, progress);
    }


    public final void setItemStatus(String key, CacheItem.Status status) {
        if(cacheMap != null)
            cacheMap.setStatus(key, status);
    }

	/**
	 * True for any entry in the map, whether or not it is cached. A download that has only been
	 * queued counts too.
	 */
	public final boolean isDownloaded(String key) {
		if (cacheMap != null)
			return cacheMap.contains(key);
		else
			return false;
	}

	public final boolean isCached(String key) {
		if (cacheMap != null)
			return cacheMap.isCached(key);
		else
			return false;
	}

	/**
	 * Returns CacheItem.empty() when there is no working map, such as after onDestroy.
	 */
	public final CacheItem getItem(String key) {
		if (cacheMap != null)
			return cacheMap.getItem(key);
		else
			return CacheItem.empty();
	}

	public final void setStatusListener(StatusListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns an empty string when there is no working map.
	 */
	public final String getFilePath(String key) {
		if (cacheMap != null)
			return cacheMap.getFilePath(key);
		else
			return "";
	}
}
