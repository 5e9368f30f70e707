/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent checks the item
 * and calls setSound, which picks the public folder for the ringtone type and inserts a media
 * store row. setSound then copies the audio from the app's assets or from the item's URL into that
 * row's file and makes the row the default sound for the type. Every failure ends in the local
 * ERROR broadcast: an unusable item, a missing folder, a refused insert, a failed copy or a
 * runtime exception. Success ends in RINGTONE_SET.
 */
package com.calmenix.zahirhabibullahapp;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a playlist item as the ringtone, notification sound or alarm sound: copies its audio into
 * the media store and makes it the default sound of
 * the given {@link RingtoneManager} type. Broadcasts RINGTONE_SET, or ERROR when the item cannot
 * be set.
 */
public class SetRingtoneService extends IntentService {
	static final String PREFIX = "com.example.audioplayer.SetRingtoneService.";
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	/** The playlist's asset folder, for asset items. */
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	/** A RingtoneManager.TYPE_* value. */
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = (intent != null) ? intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
		boolean set = false;
		// Live items and items without a url are never copied; they go straight to the ERROR
		// broadcast.
		if ((item != null) && !item.source.isLive() && !TextUtils.isEmpty(item.url)) {
			// A missing type extra means TYPE_RINGTONE.
			int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			try {
				set = setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
			}
			catch (IOException | RuntimeException e) {
				e.printStackTrace();
			}
		}
		Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		// With the category added, a receiver's filter must list the default category to match
		// this broadcast.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		// Any type other than ALARM or NOTIFICATION, including TYPE_ALL, goes to the ringtones
		// folder.
		String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
				: (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		// The url's last path segment serves as the file name, the display name and the fallback
		// title, e.g. "sounds/bell.mp3" gives "bell.mp3"; its extension picks the MIME type.
		String name = Uri.parse(item.url).getLastPathSegment();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
		// An extension that MimeTypeMap does not know falls back to audio/mpeg.
		values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
		// These flags make the row appear in the system picker of the matching type only.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		Uri collection;
		File file = null;
		// From Android Q the row gives a relative path, and the content resolver supplies the
		// stream to write through.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// The media store writes the file itself, into the shared folder for the type.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		}
		else {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			// A folder that neither exists nor can be created ends in ERROR before any row is
			// inserted.
			if (!dir.isDirectory() && !dir.mkdirs()) {
				return false;
			}
			file = new File(dir, name);
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			// Before Q the DATA column names the file, and the service writes that file itself
			// through a FileOutputStream.
			collection = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
		}
		Uri uri = getContentResolver().insert(collection, values);
		if (uri == null) {
			return false;
		}
		// An asset's url is relative to the folder when one is given: folder "audio" and url
		// "a.mp3" open "audio/a.mp3". Any other item is read from its URL.
		try (InputStream in = item.isAsset()
				? getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url)
				: new URL(item.url).openStream();
			 OutputStream out = (file != null) ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		}
		catch (IOException e) {
			// A failed copy deletes the inserted row so that no empty entry stays in the media
			// store; the rethrown exception makes onHandleIntent broadcast ERROR.
			getContentResolver().delete(uri, null, null);
			throw e;
		}
		// The row becomes the default only after the whole copy has succeeded.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}
}
