package com.melnolia.robotsounds.robotvoice.robotaudiosound;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A service that downloads files using {@link FileFetcher}.
 * Downloading:
 * <ul>
 * <li>Must supply a valid URI and destination path.</li>
 * <li>Broadcasts ACTION_DOWNLOADED when completed.</li>
 * <li>Report errors with broadcast ACTION_ERROR.</li>
 * <li>Can be cancelled by sending an intent to this service with url and timestamp included. This must match what was sent as part of the original download intent. Broadcasts ACTION_CANCELLED if a download is cancelled.</li>
 * <li>Broadcast ACTION_DOWNLOADING is sent when download begins.</li>
 * <li>Broadcast ACTION_PROGRESS is sent periodically during download.</li>
 * </ul>
 */

public class FileDownloader extends IntentService
{
	static final String EXTRA_FROM_URI = "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.FROM_URI";
	static final String EXTRA_TO_PATH = "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.TO_PATH";
	static final String EXTRA_OVERWRITE = "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.OVERWRITE";
	static final String EXTRA_ACCEPT_HEADER = "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.ACCEPT_HEADER";
	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.UNACCEPTABLE_MIME_TYPES";
	static final String EXTRA_TIMESTAMP = "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.TIMESTAMP";
	static final String EXTRA_PROGRESS_BYTES = "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.PROGRESS_BYTES";
	static final String EXTRA_TOTAL_BYTES = "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.TOTAL_BYTES";
	static final String EXTRA_ERROR_MESSAGE = "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.ERROR_MESSAGE";

	static final String ACTION_CANCEL = "com.melnolia.robotsounds.robotvoice.robotaudiosound.FileDownloader.action.CANCEL";
	static final String ACTION_DOWNLOADED = "com.melnolia.robotsounds.robotvoice.robotaudiosound.FileDownloader.broadcast.DOWNLOADED";
	static final String ACTION_DOWNLOADING = "com.melnolia.robotsounds.robotvoice.robotaudiosound.FileDownloader.broadcast.DOWNLOADING";
	static final String ACTION_PROGRESS = "com.melnolia.robotsounds.robotvoice.robotaudiosound.FileDownloader.broadcast.PROGRESS";
	static final String ACTION_CANCELLED = "com.melnolia.robotsounds.robotvoice.robotaudiosound.FileDownloader.broadcast.CANCELLED";
	static final String ACTION_ERROR = "com.melnolia.robotsounds.robotvoice.robotaudiosound.FileDownloader.broadcast.ERROR";

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * ProgressListener which cares about download progress and its cancellation
	 */
	final class ProgressListener implements FileFetcher.DownloadCallback
	{
		ProgressListener(String fromUri, Intent sourceIntent)
		{
			this.fromUri = fromUri;
			this.sourceIntent = sourceIntent;
		}

		/**
		 * Gives the preferred size of blocks to be downloaded in a block download. The block size depends on the
		 * file's size: it is 5% of the total file size, but at least 2 MB.
		 *
		 * @return The preferred size of blocks in bytes.
		 */
		@Override
		public final int getChunkSize()
		{
			// For example, a 100 MB file gives 5 MB chunks, while a 10 MB file gives 512 KB, which
			// rises to the 2 MB floor. Before setTotalBytes runs, totalBytes is zero, so the floor
			// applies.
			return Math.max((int) (0.05 * totalBytes), 1024*1024*2);
		}

		/**
		 * Broadcasts the download progress unless cancelled. It returns a boolean flag which is set to
		 * <code>true</code> if the download has been cancelled.
		 *
		 * @param progressNumber The amount of bytes so far downloaded.
		 * @return <code>true</code> if the download has been cancelled.
		 */
		@Override
		public final boolean onProgress(long progressNumber)
		{
			// A cancel that came before this listener was assigned is seen through the service's flag.
			cancelled |= FileDownloader.this.cancelled;
			if (!cancelled)
			{
				Intent intent = new Intent();
				intent.setAction(ACTION_PROGRESS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (sourceIntent != null)
					intent.putExtras(sourceIntent.getExtras());
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_PROGRESS_BYTES, progressNumber);
				intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(intent);
			}
			// Returning true tells FileFetcher to stop. Once cancelled, no more progress
			// broadcasts are sent.
			return cancelled;
		}
		/**
		 * Is called just before the download starts and notifies the DownloadCallback of the total size in bytes of the file
		 * to be downloaded.
		 *
		 * @param totalBytes The sum of all bytes to be downloaded.
		 */
		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		}

		boolean cancelled;
		private Intent sourceIntent;
		private String fromUri;
		private long totalBytes;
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
		// Both flags are set so that a download still running on the worker thread sees the cancel
		// through the listener's check.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL))
			{
				// Only honor the cancel request if it is destined for us
				String cancelUrl = intent.getStringExtra(EXTRA_FROM_URI);
				long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// A timestamp of zero on either side matches anything. Otherwise a cancel only
				// matches a download started at or before the cancel's timestamp.
				boolean cancelConditionsMet =
					cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
				// A cancel with no URL stops whatever is running. An empty URL or a different URL
				// is ignored.
				if (cancelUrl == null || (cancelUrl.length() > 0 && cancelUrl.equals(fromUri) && cancelConditionsMet))
				{
					// Set first, so a worker that sees the cancel leaves its broadcast to this one.
					cancelReported = true;
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					// The cancel broadcast carries the extras of the cancel intent, not the
					// download intent.
					broadcastCancelled(fromUri, intent);
					stopSelf();
				}
			}
		}

		// Every intent, including a cancel, still goes to the IntentService queue, so
		// onHandleIntent later gets the cancel intent too.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Download a file from HTTP
	 * @param fromUri Remote source URI
	 * @param toPath Local destination full path (or an existing directory)
	 * @param acceptHeader Optional Accept header
	 * @param unacceptableMimeTypes Optional Mime type constraints
	 * @param overwrite Overwrite file if already exists
	 * @param sourceIntent Source Intent that initiated the action
	 * @return File with full path or null if download failed
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent)
	{
		if (fromUri == null || toPath == null)
			return null;
		File outputFile = new File(toPath);
		if (outputFile.isDirectory())
		{
			// Guess a target file name from the source URI
			String filename = URLUtil.guessFileName(fromUri, null, null);
			// This throws instead of returning null, and the IOException handler below does not
			// catch it.
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			outputFile = new File(outputFile, filename);
		}
		// An existing file is returned as a success without any download when overwrite is off.
		// Downloading and progress broadcasts are not sent in that case.
		if (!overwrite && outputFile.exists())
			return outputFile;
		WifiManager.WifiLock wifiLock = null;
		try
		{
			// Obtain a WifiLock to keep the Wifi radio on while downloading. If it can't be acquired, still do
			// the download anyway.
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			if (wifiLock != null)
			{
				// Without reference counting, one release frees the lock however often it was
				// acquired.
				wifiLock.setReferenceCounted(false);
				try
				{
					// A failure to acquire the lock is logged and the download goes ahead without
					// it.
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException e)
				{
					e.printStackTrace();
				}
			}

			// Broadcast that we're starting this download.
			String localPath = outputFile.getAbsolutePath();
			Intent intent = new Intent();
			intent.setAction(ACTION_DOWNLOADING);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			if (sourceIntent != null)
				intent.putExtras(sourceIntent.getExtras());
			intent.putExtra(EXTRA_FROM_URI, fromUri);
			intent.putExtra(EXTRA_TO_PATH, localPath);
			broadcastManager.sendBroadcast(intent);

			// Do the download here on this background thread, feed back progress to original intent
			progressListener = new ProgressListener(fromUri, new Intent(sourceIntent));
			FileFetcher.download(fromUri, outputFile, acceptHeader, unacceptableMimeTypes, progressListener);
			return outputFile;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Error broadcasts are sent only for IOException. The caller then sees null and sends
			// no completion broadcast.
			broadcastError(fromUri, e.getMessage(), sourceIntent);
		}
		finally
		{
			// This releases the lock on every exit path, including a successful return.
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}
		return null;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A cancel was acted on in onStartCommand; here it is no download.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		// These are stored in fields so that onStartCommand can match incoming cancel requests
		// against the current download.
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// When no extra is given, overwrite defaults to true.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (fromUri == null || toPath == null)
		{
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File localFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Cancellation takes priority, so a cancelled download never reports as downloaded, even
		// if a file was returned. A cancel intent was reported in onStartCommand already.
		if (cancelled)
		{
			if (!cancelReported)
				broadcastCancelled(fromUri, intent);
		}
		else if (localFile != null)
		{
			String localPath = localFile.getAbsolutePath();
			Intent downloadedIntent = new Intent();
			downloadedIntent.setAction(ACTION_DOWNLOADED);
			downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			downloadedIntent.putExtras(intent.getExtras());
			downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
			downloadedIntent.putExtra(EXTRA_TO_PATH, localPath);
			broadcastManager.sendBroadcast(downloadedIntent);
		}
	}

	private void broadcastCancelled(String fromUri, Intent sourceIntent)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null)
			intent.putExtras(sourceIntent);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String message, Intent sourceIntent)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null)
			intent.putExtras(sourceIntent);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * These are volatile because onStartCommand runs on the main thread while onHandleIntent runs
	 * on the worker thread.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;
	private volatile boolean cancelReported;
	LocalBroadcastManager broadcastManager;
	ProgressListener progressListener;
}
