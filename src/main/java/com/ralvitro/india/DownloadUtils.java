/*
 * Streams an HTTP GET response straight into a file, checking the status and the content type
 * before any byte is written. Progress goes to a listener in steps whose size the listener sets.
 * The listener is asked for its threshold on every read, so the step may change between reports.
 * Its reportProgress answer is the only way to stop a transfer midway. The connection and both
 * streams are always released, and an incomplete file is deleted.
 */
package com.ralvitro.india;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public final class DownloadUtils
{
	/**
	 * Called on the thread that runs download; setTotalBytes comes once, before any
	 * reportProgress.
	 */
	public interface DownloadListener
	{
		/**
		 * How many more bytes must arrive before the next reportProgress.
		 */
		int getUpdateThreshold();

		/**
		 * Returns true to cancel the download.
		 */
		boolean reportProgress(long progress);

		void setTotalBytes(long totalBytes);
	}

	/**
	 * GETs uri into file. A status other than 2xx, or a content type in unacceptableMimeTypes
	 * (parameters such as charset ignored), throws an IOException that says which. A cancel
	 * returns quietly. A failed or cancelled download leaves no file behind.
	 */
	public static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
	                            DownloadListener listener) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		try {
			if(acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);
			int status = connection.getResponseCode();
			if(status < 200 || status > 299)
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + uri);
			String type = connection.getContentType();
			// Only the part before ';' is compared, trimmed and in lower case, so "Audio/MPEG;
			// charset=x" matches an entry "audio/mpeg"; the collection must hold lower-case
			// entries.
			if(type != null && unacceptableMimeTypes != null
					&& unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
				throw new IOException("Unacceptable content type " + type + ": " + uri);
			// An unknown length (-1) is passed on as 0.
			listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
			// Set only when the loop reaches end of stream, so a cancel or an exception leaves it
			// false for the finally below.
			boolean complete = false;
			// try-with-resources closes both streams before the finally runs, so the file is
			// already closed when it is deleted.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				long bytes = 0;
				long reported = 0;
				for(int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
					bytes += n;
					// With a threshold of 65536 and full 8192-byte reads, reports come at 65536,
					// 131072 and so on; a threshold of 0 reports after every read.
					if(bytes - reported >= listener.getUpdateThreshold()) {
						reported = bytes;
						if(listener.reportProgress(bytes))
							return;
					}
				}
				complete = true;
			} finally {
				if(!complete)
					file.delete();
			}
		} finally {
			connection.disconnect();
		}
	}
}
