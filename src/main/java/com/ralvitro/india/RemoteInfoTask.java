/*
 * Fetches a server's status page on a background task, parses it into ListenerStats and reports
 * through the MetadataTask Bundle keys. doInBackground derives the page address from the stream's
 * address and reads the whole body only on HTTP 200. It then hands the text to parse, and a null
 * result becomes NEW_HTML_INVALID. An IOException anywhere in the request yields a null Bundle
 * instead.
 */
package com.ralvitro.india;

import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's figures from its server's status page, 7.html at the root of the
 * stream's host and port: execute(streamUri). The Bundle holds NEW_LISTENER_STATS, or
 * NEW_HTML_INVALID when the server answers with no status page there; it is null when the server
 * cannot be reached.
 */
final class RemoteInfoTask extends MetadataTask<String> {

	RemoteInfoTask(MetadataHandler handler) {
		super(handler);
	}

	@Override
	protected Bundle doInBackground(String... uris) {
		StringBuilder body = new StringBuilder();
		try {
			// An absolute path resolved against the stream's address keeps its scheme, host and
			// port and replaces the path: host:8000/live gives host:8000/7.html.
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
			// A SHOUTcast server serves the page to browsers only; to others it sends the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// A server that does not answer must not hold up the tasks queued after this one.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// An error status (no page there) leaves the body empty, so it reads as no status page.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
					// Line breaks are dropped, so the body reaches parse as a single line.
					for (String line; (line = reader.readLine()) != null; ) {
						body.append(line);
					}
				}
			}
			connection.disconnect();
		} catch (IOException e) {
			return null;
		}
		Bundle b = new Bundle();
		ListenerStats stats = parse(body.toString());
		if (stats != null) {
			b.putSerializable(NEW_LISTENER_STATS, stats);
		} else {
			b.putBoolean(NEW_HTML_INVALID, true);
		}
		return b;
	}

	/**
	 * Reads a status page whose text, once its html tags are dropped, is one line "current
	 * listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title"
	 * (the song title may hold commas); null when the page is not one.
	 */
	static ListenerStats parse(String page) {
		// Tags are stripped first, then the split limit of 7 leaves every comma after the sixth in
		// the title. For example, <body>3,1,9,50,7,128,Band, Song</body> gives six numbers and the
		// title "Band, Song". An empty body splits into one empty field and returns null.
		String[] f = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (f.length < 7) {
			return null;
		}
		try {
			// Only the six numbers are trimmed; the title keeps any spaces around it.
			return new ListenerStats(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()),
					Integer.parseInt(f[2].trim()), Integer.parseInt(f[3].trim()),
					Integer.parseInt(f[4].trim()), Integer.parseInt(f[5].trim()), f[6]);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
