/*
 * Locates the packed story archive, preferring the main expansion file for version code 104 and
 * falling back to phallaina_story.zip in the APK assets. A single instance is built when the class
 * loads, and its constructor calls sync, so one of the two activities must already be available to
 * getContext at that point. sync records which source was found and its size, and getInputStream
 * then opens a new stream from that source on each call. The type is only refreshed by sync, so
 * sync has to run again after the expansion file arrives.
 */
package fr.calravex.phallaina.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.android.vending.expansion.downloader.Helpers;

import fr.calravex.phallaina.PhallainaActivity;
import fr.calravex.phallaina.SplashActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PHStoryPack {
    public enum PHStoryPackType
    {
        StoryPackNone,
        StoryPackOOB,
        StoryPackAsset;
    }

    private static PHStoryPack instance = new PHStoryPack();
    private static final String kPhallainaAssetPack = "phallaina_story.zip";
    private static final int kPhallainaOOBVersionCode = 104;

    private PHStoryPackType storyPackType;
    private long mCompressedSize;

    /**
     * Returns the main activity if present, otherwise the splash activity, otherwise null; the
     * callers in this class dereference the result directly.
     */
    private static Context getContext()
    {
        Context ctx = null;
        if (PhallainaActivity.get()!=null)
        {
            ctx = PhallainaActivity.get();
        }
        else if (SplashActivity.get()!=null)
        {
            ctx = SplashActivity.get();
        }
        return ctx;
    }

    public static PHStoryPack get()
    {
        return getSync();
    }

    private PHStoryPack()
    {
        storyPackType = PHStoryPackType.StoryPackNone;
        sync();
    }

    private static synchronized PHStoryPack getSync() {
        if (instance == null) {
            instance = new PHStoryPack();
        }
        return instance;
    }

    public void sync()
    {
        // Resetting first means a failed lookup leaves the pack invalid with size 0 instead of
        // keeping stale values.
        storyPackType = PHStoryPackType.StoryPackNone;
        mCompressedSize = 0;
        // 1) look for OOB version
        File oobFile = new File(getOOBFilePath());
        if (oobFile.exists())
        {
            storyPackType = PHStoryPackType.StoryPackOOB;
            mCompressedSize = oobFile.length();
        }

        // 2) if not found, look in assets
        else
        {
            AssetManager mngr = getContext().getAssets();
            InputStream inStream = null;
            try
            {
                // An IOException here, such as a missing asset, is swallowed and leaves the type
                // at StoryPackNone.
                inStream = mngr.open(kPhallainaAssetPack);
                if (inStream!=null)
                {
                    storyPackType = PHStoryPackType.StoryPackAsset;
                    // available() on the asset stream is taken as the compressed size, and the
                    // stream is closed right away because only presence and size are needed.
                    mCompressedSize = inStream.available();
                    inStream.close();
                }
            }
            catch (IOException e) { }
        }
    }

    public boolean isValid()
    {
        return storyPackType != PHStoryPackType.StoryPackNone;
    }

    // --> OOB
    private String getOOBFilePath()
    {
        // true selects the main expansion file name; the path is recomputed and written to the
        // debug log on every call.
        String fileName = Helpers.getExpansionAPKFileName(getContext(), true, kPhallainaOOBVersionCode);
        String filePath = Helpers.generateSaveFileName(getContext(), fileName);
        Log.d("Phallaina", filePath);
        return filePath;
    }

    public int getVersionCode()
    {
        return kPhallainaOOBVersionCode;
    }

    public long getCompressedSize()
    {
        return mCompressedSize;
    }

    /**
     * Each call opens a new stream that the caller must close; null comes back when no pack is
     * valid or the open fails.
     */
    public InputStream getInputStream()
    {
        InputStream stream = null;
        switch (storyPackType)
        {
            case StoryPackOOB:
                stream = getStreamFromOOB();
                break;
            case StoryPackAsset:
                stream = getStreamFromAsset();
                break;
            default:
                break;
        }
        return stream;
    }

    private InputStream getStreamFromOOB()
    {
        if (storyPackType != PHStoryPackType.StoryPackOOB)
        {
            return null;
        }
        File f = new File(getOOBFilePath());
        InputStream stream = null;
        try {
            stream = new FileInputStream(f);
        } catch (FileNotFoundException e) {}
        return stream;
    }

    private InputStream getStreamFromAsset()
    {
        if (storyPackType != PHStoryPackType.StoryPackAsset)
        {
            return null;
        }
        AssetManager mngr = getContext().getAssets();
        InputStream inStream = null;
        try
        {
            inStream = mngr.open(kPhallainaAssetPack);
        }
        catch (IOException e)
        {
            Log.e("phallaina","Error while opening file "+kPhallainaAssetPack);
            inStream = null;
        }
        return inStream;
    }

}
