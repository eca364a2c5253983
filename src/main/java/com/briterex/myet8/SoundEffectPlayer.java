/*
 * Plays one sound effect at a time from a cache: PlaySoundEffect finds the sound in the cache
 * directory's soundfx folder, downloading it there with MyETHTTPLoader when absent, then replaces
 * any current MediaPlayer with a new one.
 */
package com.briterex.myet8;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.briterex.myet8.http.MyETHTTPLoader;

import java.io.File;

/**
 * Plays the page's sound effects, fetching each sound once into the soundfx folder.
 */
public class SoundEffectPlayer {
    public static final int ERROR_NOT_FETCHED = -1;
    public static final int ERROR_NO_PLAYER = -19;

    private Context m_appContext;
    private MyETActivityInterface m_actIf;
    private String m_cacheDirectory;
    private MediaPlayer m_player;

    public void setAppContext(Context context) {
        m_appContext = context;
    }

    public void setActivityInterface(MyETActivityInterface actIf) {
        m_actIf = actIf;
    }

    public void setCacheDirectory(String path) {
        m_cacheDirectory = path;
    }

    /** the sound's length in ms, or a negative error */
    public int PlaySoundEffect(String file, String url) {
        if (file == null && url == null) {
            return ERROR_NOT_FETCHED;
        }
        String folder = m_cacheDirectory + "/soundfx/";
        // The cache name comes from file, or else from the URL's last path segment.
        String name = MyETHTTPLoader.getConvertedFileName(file != null ? file : Uri.parse(url).getLastPathSegment());
        File cached = new File(folder, name);
        if (!cached.isFile()) {
            if (url == null) {
                return ERROR_NOT_FETCHED;
            }
            MyETHTTPLoader loader = new MyETHTTPLoader(url, folder, name, "audio/*");
            loader.start();
            try {
                // Blocks the caller for at most twice the loader's timeout; an interrupt only ends
                // the wait early, and the checks below decide the outcome.
                loader.join(2L * MyETHTTPLoader.TIMEOUT);
            } catch (InterruptedException e) {
                Log.e("SoundEffectPlayer", "interrupted while fetching " + url);
            }
            // A partial or failed download is deleted so the next call fetches again instead of
            // playing a broken file.
            if (loader.progress() != 100 || !cached.isFile()) {
                cached.delete();
                return ERROR_NOT_FETCHED;
            }
        }
        synchronized (this) {
            // Stopping the previous player under the same reentrant lock keeps effects from
            // overlapping.
            StopSoundEffect();
            try {
                MediaPlayer player = new MediaPlayer();
                player.setDataSource(cached.getPath());
                // prepare runs synchronously, so the duration returned below is known once it
                // returns.
                player.prepare();
                player.start();
                m_player = player;
                return player.getDuration();
            } catch (Exception e) {
                Log.e("SoundEffectPlayer", "no player for " + cached + ": " + e);
                return ERROR_NO_PLAYER;
            }
        }
    }

    public synchronized void StopSoundEffect() {
        if (m_player != null) {
            m_player.stop();
            m_player.release();
            m_player = null;
        }
    }
}
