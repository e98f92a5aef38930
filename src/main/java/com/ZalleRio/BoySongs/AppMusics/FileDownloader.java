/*
 * An IntentService worker that fetches one URL into one file, with each step sent as a local
 * broadcast through CacheWorker.broadcast. Every broadcast copies the starting intent's extras,
 * and this method adds TOTAL_BYTES and PROGRESS_BYTES to that same intent, so later broadcasts
 * carry them too. A stop is seen through the cancelled flag that onDestroy sets.
 */
package com.ZalleRio.BoySongs.AppMusics;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/*
 * Downloads FROM_URI to TO_PATH over HTTP: DOWNLOADING, then PROGRESS as bytes arrive, then
 * DOWNLOADED, ERROR with ERROR_MESSAGE, or CANCELLED when it is stopped part way. A failed or
 * cancelled download leaves no file behind.
 */
public class FileDownloader extends CacheWorker
{
	public FileDownloader()
	{
		// With false, onCreate does not call startForeground.
		super("FileDownloader", false);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final File to = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		broadcast("DOWNLOADING", intent);
		try
		{
			final HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
			try
			{
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
				}
				// String.valueOf turns a missing type into "null", and the split drops parameters,
				// so "audio/mpeg; charset=x" becomes "audio/mpeg".
				final String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
				final List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
				if ((unacceptable != null) && unacceptable.contains(type))
				{
					throw new IOException("Unacceptable MIME type " + type);
				}
				// getContentLengthLong gives -1 when the server sends no length.
				intent.putExtra(EXTRA + "TOTAL_BYTES", connection.getContentLengthLong());
				long bytes = 0;
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to))
				{
					final byte[] buffer = new byte[16384];
					// The flag is checked before each read, so a stop ends the loop after at most
					// one more buffer.
					for (int n; !cancelled && ((n = in.read(buffer)) >= 0); )
					{
						out.write(buffer, 0, n);
						bytes += n;
						broadcast("PROGRESS", intent.putExtra(EXTRA + "PROGRESS_BYTES", bytes));
					}
				}
			}
			finally
			{
				// The finally block closes the connection on the error paths as well.
				connection.disconnect();
			}
			if (!cancelled)
			{
				broadcast("DOWNLOADED", intent);
				return;
			}
			to.delete();
			broadcast("CANCELLED", intent);
		}
		catch (IOException e)
		{
			to.delete();
			broadcast("ERROR", intent.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
		}
	}
}
