/*
 * onHandleIntent runs on the IntentService worker thread. It reads the track, asset folder and
 * sound type from the extras, has copyToSoundFolder put the audio into the media store, and hands
 * the returned URI to RingtoneManager as the default for that type. copyToSoundFolder chooses the
 * public directory and media store flags from the type, opens the source by the track's kind, and
 * then either lets the media store create the file (Android 10 and later) or writes the file
 * itself and registers it. The input stream is closed by copyToSoundFolder, the output by copy.
 */
package com.prinerel.lagunarutolengkapmp3;

import android.app.IntentService;
import android.content.ContentResolver;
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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it from the assets, the
 * web or a file into the device's sound folder for that type, through the media store, and makes it
 * the default. Broadcasts RINGTONE_SET (with RINGTONE_TYPE) or ERROR (with the error message).
 */
public class SetRingtoneService extends IntentService {
    static final String AUDIO_ITEM = "com.prinerel.lagunarutolengkapmp3.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.prinerel.lagunarutolengkapmp3.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.prinerel.lagunarutolengkapmp3.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.prinerel.lagunarutolengkapmp3.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.prinerel.lagunarutolengkapmp3.SetRingtoneService.ERROR";
    /**
     * Unlike the other keys this one uses an ".extra." prefix, so receivers must read it through
     * this constant.
     */
    static final String ERROR_MESSAGE = "com.prinerel.lagunarutolengkapmp3.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // When the extra is absent, the track becomes the phone ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, copyToSoundFolder(item, folder, type));
            result = new Intent(RINGTONE_SET);
            result.putExtra(RINGTONE_TYPE, type);
        } catch (IOException | RuntimeException e) {
            result = new Intent(ERROR);
            result.putExtra(ERROR_MESSAGE, e.getMessage());
        }
        // An Intent carrying this category only matches receivers whose IntentFilter also lists
        // CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Returns the media store URI of the copy. */
    private Uri copyToSoundFolder(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm goes to the ringtones directory.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                           type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
                           Environment.DIRECTORY_RINGTONES;
        // The last path segment of the track URI: "sounds/track_1.ogg" gives "track_1.ogg". It
        // names the copy, and is the title when the track has none.
        String name = new File(Uri.parse(item.uri).getPath()).getName();
        // An unknown extension yields null, which is replaced by audio/mpeg below.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // For each of the three RingtoneManager types exactly one flag is true, so the sound is
        // listed only for that use; IS_MUSIC false keeps it out of music listings.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        // Assets are opened under the folder extra when it is non-empty (folder "a" with uri
        // "t.ogg" opens "a/t.ogg"), links are streamed through URL, and anything else is a file
        // path. Opening happens before the try, so a failure here writes nothing.
        InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri) :
                         item.hasLink() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
        try {
            // From Android 10 the media store creates the file from DISPLAY_NAME and RELATIVE_PATH
            // and returns a stream to fill, instead of the app writing the public directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store writes the file into the folder
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (soundUri == null)
                    throw new IOException("Unable to add " + name + " to the media store");
                OutputStream out = resolver.openOutputStream(soundUri);
                if (out == null)
                    throw new IOException("Unable to write " + soundUri);
                copy(in, out);
                return soundUri;
            }

            // Before Android 10 the file is written straight into the public directory and then
            // registered by its DATA path.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Unable to create " + dir);
            File file = new File(dir, name);
            // copy closes this FileOutputStream itself.
            copy(in, new FileOutputStream(file));
            String path = file.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            // A file set before is replaced, not listed twice
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            Uri soundUri = resolver.insert(contentUri, values);
            if (soundUri == null)
                throw new IOException("Unable to add " + path + " to the media store");
            return soundUri;
        } finally {
            // Runs on every path out of the try, including each IOException thrown above.
            in.close();
        }
    }

    /**
     * Copies in 8 KB blocks until end of stream and closes out even when a read or write fails; in
     * is left open for the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
        } finally {
            out.close();
        }
    }
}
