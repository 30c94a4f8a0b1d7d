/*
 * Downloads one URL to a file on the IntentService worker thread and reports each step as a local
 * broadcast. DOWNLOADING is sent once the response is accepted, PROGRESS at most every 250 ms and
 * at completion, then DOWNLOADED or ERROR. A status of 400 or above, or a content type on the
 * unacceptable list, fails before any byte is written. On any failure the partial file is deleted
 * and the error text is sent along.
 */
package did.chicapps.violetta;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches EXTRA_FROM_URI over HTTP into EXTRA_TO_PATH and reports each step as a local broadcast.
 */
public class FileDownloader extends IntentService {
	private static final String BROADCAST_PREFIX = "did.chicapps.violetta.FileDownloader.broadcast.";
	/**
	 * Limits PROGRESS broadcasts to about four per second, however fast the data arrives.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String sourceUrl = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		String destinationPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		File file = new File(destinationPath);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(sourceUrl).openConnection();
			String accept = intent.getStringExtra("did.chicapps.violetta.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// getResponseCode sends the request, so the Accept header has to be set before it.
			int code = connection.getResponseCode();
			if (code >= 400) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("did.chicapps.violetta.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameters is compared, in lower case: Audio/MPEG;
			// charset=x is matched as audio/mpeg. The entries in the list must therefore be lower
			// case.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
				throw new IOException("Unacceptable content type " + type);
			}
			send(result(intent, "DOWNLOADING"));
			// getContentLengthLong returns -1 when the length is unknown; progress then never
			// equals total, and only the timer triggers PROGRESS.
			long total = connection.getContentLengthLong();
			// lastProgressTime starts at 0, so the first chunk always sends a PROGRESS broadcast.
			long progress = 0, lastProgressTime = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				// read returns -1 at end of stream, and 0 only for a zero-length buffer, so
				// testing > 0 ends the loop at end of stream.
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					progress += n;
					// Example: with total 20000 and 8192-byte reads, 8192 sends at once because of
					// the timer, 16384 sends only if 250 ms have passed, and 20000 equals total,
					// so it sends regardless of time.
					if (System.currentTimeMillis() - lastProgressTime >= PROGRESS_INTERVAL_MILLIS || progress == total) {
						lastProgressTime = System.currentTimeMillis();
						send(result(intent, "PROGRESS")
								.putExtra("did.chicapps.violetta.extra.PROGRESS_BYTES", progress)
								.putExtra("did.chicapps.violetta.extra.TOTAL_BYTES", total));
					}
				}
			}
			send(result(intent, "DOWNLOADED"));
		} catch (IOException e) {
			// The file is deleted on every IOException, including one thrown before the file was
			// created; delete then just returns false.
			file.delete();
			send(result(intent, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString()));
		} finally {
			if (connection != null) {
				// disconnect runs after success and failure alike.
				connection.disconnect();
			}
		}
	}

	/**
	 * Every broadcast carries the request's extras: the URL, path and cache file name, and the
	 * autoplay extras that DOWNLOADED hands on.
	 */
	private static Intent result(Intent request, String result) {
		return new Intent(BROADCAST_PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
	}

	private void send(Intent broadcast) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
