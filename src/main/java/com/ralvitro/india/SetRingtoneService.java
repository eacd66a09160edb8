/*
 * Runs each request on the IntentService worker thread. It reads the track, folder and sound type
 * from the intent extras and builds the media store row. It then opens the track's source, inserts
 * the row, copies the bytes into it and sets it as the default for that type. Any IOException or
 * RuntimeException along the way leaves the action at ERROR, and each intent sends exactly one
 * local broadcast.
 */
package com.ralvitro.india;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the system's ringtone, notification sound or alarm sound: it copies the track's
 * sound into the shared folder of that type, registers the copy with the media store and sets it
 * as the default. Broadcasts RINGTONE_SET, or ERROR when the sound could not be set.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.ralvitro.india.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type counts as a ringtone, and any value other than alarm or notification also
		// lands in the ringtones folder.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		// The copy takes the last segment of the track's uri as its file name, and that name's
		// extension, looked up in MimeTypeMap, sets the MIME type.
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Since Android 10 the media store places the file in shared storage itself.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		} else {
			// Before Android 10 the file's absolute path goes in the DATA column, so the public
			// folder is created first; mkdirs does nothing when the folder already exists.
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
		}
		String action = PREFIX + "ERROR";
		// Asset uris are relative to the playlist's asset folder, so morning_tune.ogg in folder A
		// opens A/morning_tune.ogg; with a null or empty folder the uri is used as is.
		String asset = (folder != null) && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
		try (InputStream in = item.isAsset() ? getAssets().open(asset) : new URL(item.uri).openStream()) {
			// The row is inserted only after the source has opened, so a track that cannot be read
			// adds no entry to the media store.
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			try (OutputStream out = getContentResolver().openOutputStream(uri)) {
				byte[] buffer = new byte[8192];
				// Copies until read reports the end of the stream.
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			}
			// The default is set only after the output stream has been closed by the inner try.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			action = PREFIX + "RINGTONE_SET";
		} catch (IOException | RuntimeException e) {
			// The sound could not be copied or set: ERROR tells the screens.
		}
		// Sent with the DEFAULT category, to local receivers only.
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
