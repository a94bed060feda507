/*
 * Downloads one URL per queued intent on the IntentService worker thread, writes it to a given
 * file or directory, and announces each stage as a broadcast. onHandleIntent reads the extras,
 * downloadFile holds a Wi-Fi lock while HttpDownloader streams the body, and ProgressBroadcaster
 * relays progress. Cancel intents are handled in onStartCommand on the main thread. That handler
 * flips volatile flags the worker reads, so a download can be stopped while the worker is busy.
 */
package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass that downloads a file on a separate handler
 * thread and reports its state through broadcasts.
 */
public class FileDownloader extends IntentService {
	/**
	 * Written from the main thread in onStartCommand and onDestroy and read by the worker once the
	 * download returns, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the URL of the current download so that a cancel intent can be matched against it.
	 */
	private volatile String sourceUrl;
	/**
	 * Replaced at the start of each download so that both cancel paths can reach the active
	 * listener.
	 */
	ProgressBroadcaster listener;
	
	private final class ProgressBroadcaster implements HttpDownloader.ProgressListener {
		private long bytesDone;
		private String fromUri;
		/**
		 * Set from the main thread; onProgress hands it back to HttpDownloader as its return
		 * value.
		 */
		volatile boolean cancelled;
		
		ProgressBroadcaster(String fromUri) {
			this.fromUri = fromUri;
		}

		/**
		 * Sends the given progress as PROGRESS_BYTES and the running sum of addBytes deltas as
		 * TOTAL_BYTES, and stops broadcasting once cancelled.
		 */
		@Override
		public final boolean onProgress(final long progress) {
			if (!cancelled)
				sendProgressBroadcast(this.fromUri, progress, bytesDone);
			
			return this.cancelled;
		}

		@Override
		public final void addBytes(final long delta) {
			this.bytesDone += delta;
		}
	}
	
	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// onStartCommand has already handled a cancel; it is queued here only for the stop count.
		if ("com.mivorio.dev531164.app555936.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		// Stored before validation so the error broadcast and later cancel matching both use this
		// value.
		this.sourceUrl = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.FROM_URI");
		final String destinationPath = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.TO_PATH");
		final String acceptedContentTypes = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableContentTypes = intent.getStringArrayListExtra("com.mivorio.dev531164.app555936.extra.UNACCEPTABLE_MIME_TYPES");
		// Without the OVERWRITE extra an existing file is replaced; AUTOPLAY below defaults to
		// false instead.
		final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev531164.app555936.extra.OVERWRITE", true);
		// Both extras are required, and the error broadcast may then carry a null URL.
		if (this.sourceUrl == null || destinationPath == null) {
			sendErrorBroadcast(this.sourceUrl, getString(R.string.error_invalid_parameters));
			return;
		}
		
		final File destinationFile = downloadFile(this.sourceUrl, destinationPath, acceptedContentTypes, unacceptableContentTypes, overwrite);
		
		// A cancel takes precedence, so even a finished file yields only a cancelled broadcast.
		if (cancelled)
			sendCancelledBroadcast(this.sourceUrl);
		else {
			// A null result means downloadFile has already sent an error broadcast, so nothing
			// more is sent.
			if (destinationFile != null) {
				final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
				sendCompleteBroadcast(this.sourceUrl, destinationFile.getAbsolutePath(), autoplay);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Flags both the service and the running listener so an in-flight download sees the cancel
		// at its next progress callback.
		this.cancelled = true;
		if (this.listener != null) {
			this.listener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev531164.app555936.FileDownloader.action.CANCEL")) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.FROM_URI");
				// A cancel without FROM_URI stops whatever is running and an empty one stops
				// nothing. Otherwise it must name the current download, so a cancel for a URL that
				// is still queued is ignored here.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.sourceUrl))) {
					this.cancelled = true;
					if (this.listener != null) {
						this.listener.cancelled = true;
					}
			    	// Reports the current URL rather than the requested one, which is null when
			    	// nothing has started.
			    	sendCancelledBroadcast(this.sourceUrl);
					stopSelf();
				}
			}
		}
		// The cancel intent is still passed on so that IntentService queues it, and onHandleIntent
		// then discards it.
		return super.onStartCommand(intent, flags, startId);
	}

	private File downloadFile(final String fromUri, final String toPath, final String acceptedContentTypes, final Collection<String> unacceptableContentTypes, final boolean overwrite) {
		if (fromUri == null || toPath == null)
			return null;
		
		File destinationFile = new File(toPath);
		// For a directory target the name is guessed from the URL, e.g. a URL ending in /song.mp3
		// gives dir/song.mp3.
		if (destinationFile.isDirectory()) {
			final String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				
			destinationFile = new File(destinationFile, filename);
		}

		// Without overwrite an existing file is returned untouched, and the caller then reports it
		// as downloaded.
		if (!overwrite && destinationFile.exists())
			return destinationFile;
		
		WifiManager.WifiLock wl = null;
		try {
			final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wl = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			if (wl != null) {
				// Not reference counted, so the single release in finally frees it no matter how
				// acquire went.
				wl.setReferenceCounted(false);
				try {
					// A failing acquire is only logged, and the download proceeds without the
					// lock.
					wl.acquire();
				}
				catch (final UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			final String destinationPath = destinationFile.getAbsolutePath();
			
			sendDownloadingBroadcast(fromUri, destinationPath);

			// Published to the field before the connection opens so that a cancel arriving
			// mid-download reaches it.
			this.listener = new ProgressBroadcaster(fromUri);
			final ProgressBroadcaster progressListener = this.listener;
			try {
				if (fromUri == null)
					throw new IllegalArgumentException("spec cannot be null");

				final HttpURLConnection httpConnection = HttpDownloader.openConnection(fromUri, acceptedContentTypes, null, 30000, 60000);
				if (httpConnection != null) {
					// FileNotFoundException is an IOException, so the catch below turns a rejected
					// type into an error broadcast and a null result.
					if (unacceptableContentTypes != null && HttpDownloader.hasUnacceptableContentType(httpConnection, unacceptableContentTypes))
						throw new FileNotFoundException("Unacceptable content-type.");
							
					HttpDownloader.download(httpConnection, destinationFile, progressListener);
				}
			} catch (final IOException e) {
				e.printStackTrace();
				// The failure is reported with its message, and the null return tells
				// onHandleIntent it was already reported.
				sendErrorBroadcast(fromUri, e.getMessage());
				return null;
			}
		}
		finally {
			// Runs on every exit, including the early return from the catch above.
			if (wl != null && wl.isHeld())
				wl.release();
		}
		return destinationFile;
	}
	
	/**
	 * Each broadcast uses the default category and reuses the incoming intent's extra keys for the
	 * URL and path.
	 */
	private void sendCompleteBroadcast(final String fromUri, final String toPath, final boolean autoplay) {
    	final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev531164.app555936.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev531164.app555936.extra.TO_PATH", toPath);
		intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}
	
	private void sendProgressBroadcast(final String forUri, final long progressBytes, final long totalBytes) {
 		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev531164.app555936.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", forUri);
		intent.putExtra("com.mivorio.dev531164.app555936.extra.PROGRESS_BYTES", progressBytes);
		intent.putExtra("com.mivorio.dev531164.app555936.extra.TOTAL_BYTES", totalBytes);
		sendBroadcast(intent);
	}
	
	private void sendErrorBroadcast(final String forUri, final String errorMessage) {
    	final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev531164.app555936.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", forUri);
		intent.putExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(intent);
	}

	private void sendCancelledBroadcast(final String forUri) {
    	final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev531164.app555936.FileDownloader.broadcast.CANCELLED");
		intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", forUri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}
   
	private void sendDownloadingBroadcast(final String fromUri, final String toPath) {
    	final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev531164.app555936.FileDownloader.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev531164.app555936.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}
}
