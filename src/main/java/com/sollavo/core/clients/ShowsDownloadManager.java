/*
 * Tracks and runs downloads of show streams, keyed by a hash of the show's name and URL. download
 * marks the show as downloading, then a worker thread streams the URL into a .part file and
 * renames it when complete. Progress and the final status are posted back to the main thread,
 * where setStatus updates the in-memory progress map and broadcasts the change. A finished
 * download is known only by its file existing, so that status survives restarts while progress
 * does not.
 */
package com.sollavo.core.clients;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.Logger;
import com.bralevio.v2.rc.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads past shows' streams in the background into the app's files. A show's status is 0 (not
 * downloaded), 1 (downloading) or 2 (done); each change is broadcast as DOWNLOAD_STATUS_CHANGED.
 */
public class ShowsDownloadManager {
    /**
     * Action of the status broadcast; its extras are the id (long), status (int), progress (float
     * from 0 to 1) and, after a failure, a message.
     */
    public static final String DOWNLOAD_STATUS_CHANGED = "com.sollavo.core.clients.ShowsDownloadManager.DOWNLOAD_STATUS_CHANGED";
    public static final String ID_KEY = "ID_KEY";
    public static final String STATUS_KEY = "STATUS_KEY";
    public static final String PROGRESS_KEY = "PROGRESS_KEY";
    public static final String MESSAGE_KEY = "MESSAGE_KEY";

    public static final int STATUS_NONE = 0;
    public static final int STATUS_DOWNLOADING = 1;
    private static final int STATUS_DONE = 2;

    private static ShowsDownloadManager sInstance;

    private final Context mContext;
    private final File mFolder;
    /**
     * Bound to the main looper so postStatus moves worker-thread updates onto the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // Progress of the shows being downloaded, by identifier; touched on the main thread only
    private final Map<Long, Float> mProgress = new HashMap<Long, Float>();

    private ShowsDownloadManager(Context context) {
        mContext = context;
        mFolder = new File(context.getFilesDir(), "shows");
    }

    /**
     * Synchronized so concurrent first calls create a single instance; a different application
     * context replaces it, dropping the old progress map.
     */
    public static synchronized ShowsDownloadManager getInstance(Context context) {
        // One manager for each Application object
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new ShowsDownloadManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * A 64-bit hash of the show's name and stream URL.
     */
    public long identifier(ShowModel show) {
        // The newline keeps name "ab" with URL "c" apart from name "a" with URL "bc". Each step
        // multiplies by 31 and adds the character code, wrapping on long overflow, so ids can be
        // negative and file names then begin with a minus sign.
        String key = show.getName() + "\n" + show.getStreamUrl();
        long id = 1125899906842597L;
        for (int i = 0; i < key.length(); i++) {
            id = 31 * id + key.charAt(i);
        }
        return id;
    }

    public int getStatus(ShowModel show) {
        long id = identifier(show);
        // A map entry wins over the file, and the final file appears only after the rename, so a
        // half-written download never reads as done.
        if (mProgress.containsKey(id)) {
            return STATUS_DOWNLOADING;
        }
        return file(id).exists() ? STATUS_DONE : STATUS_NONE;
    }

    public float getProgress(ShowModel show) {
        Float progress = mProgress.get(identifier(show));
        return progress != null ? progress : 0.0f;
    }

    public void download(ShowModel show) {
        if (getStatus(show) != STATUS_NONE) {
            return;
        }
        final long id = identifier(show);
        final String url = show.getStreamUrl();
        // Set at once on the caller's thread, so a second download call made before the worker
        // starts is refused by the status check above.
        setStatus(id, STATUS_DOWNLOADING, 0.0f, null);

        new Thread(new Runnable() {
            @Override
            public void run() {
                File part = new File(mFolder, id + ".part");
                try {
                    fetch(url, part, id);
                    if (!part.renameTo(file(id))) {
                        throw new IOException("Cannot keep " + part);
                    }
                    postStatus(id, STATUS_DONE, 1.0f, null);
                } catch (IOException e) {
                    Logger.logE("Download of " + url + " failed", e);
                    // The partial file is removed and the status goes back to none, so the show
                    // can be downloaded again; the message comes from resources.
                    part.delete();
                    postStatus(id, STATUS_NONE, 0.0f, mContext.getString(R.string.details_download_failed));
                }
            }
        }, "ShowDownload").start();
    }

    private void fetch(String url, File target, long id) throws IOException {
        mFolder.mkdirs();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // This is -1 when the server sends no length; progress is then never posted and only
            // the final status arrives.
            long length = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[16384];
                long total = 0;
                int percent = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    // Progress is told at each new percent when the length is known
                    if (length > 0 && total * 100 / length > percent) {
                        percent = (int) (total * 100 / length);
                        postStatus(id, STATUS_DOWNLOADING, percent / 100.0f, null);
                    }
                }
            } finally {
                in.close();
                out.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private File file(long id) {
        return new File(mFolder, String.valueOf(id));
    }

    private void postStatus(final long id, final int status, final float progress, final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setStatus(id, status, progress, message);
            }
        });
    }

    private void setStatus(long id, int status, float progress, String message) {
        // Only a downloading status keeps a map entry; done or none removes it, so getProgress
        // then returns 0.
        if (status == STATUS_DOWNLOADING) {
            mProgress.put(id, progress);
        } else {
            mProgress.remove(id);
        }

        Intent intent = new Intent(DOWNLOAD_STATUS_CHANGED);
        intent.putExtra(ID_KEY, id);
        intent.putExtra(STATUS_KEY, status);
        intent.putExtra(PROGRESS_KEY, progress);
        if (message != null) {
            intent.putExtra(MESSAGE_KEY, message);
        }
        mContext.sendBroadcast(intent);
    }
}
