/*
 * Manages the story and scene data extracted into the app's external files directory. Path helpers
 * build <external files dir>/phallaina_story/ and the story.json and version files inside it.
 * isStoryUnpacked and shouldUnpackStory compare the written version with PHStoryPack's version
 * code to decide whether the story pack needs extracting. unpackScene extracts one scene zip from
 * the APK assets into <external files dir>/scenes/ through ZipDecompress, and the delete helpers
 * remove extracted trees.
 */
package fr.calravex.phallaina.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import fr.calravex.phallaina.PhallainaActivity;
import fr.calravex.phallaina.SplashActivity;
import fr.calravex.phallaina.models.Scene;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ScenePackManager {

    private static final String kPhallainaStoryDir = "phallaina_story";
    private static final String kPhallainaStoryFile = "story.json";
    private static final String kPhallainaStoryVersionFile = "version";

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


    public static String getCacheDir()
    {
        // A trailing slash is guaranteed so the other path helpers can append names directly.
        String cachePath = String.valueOf(getContext().getExternalFilesDir(null));
        if (!cachePath.endsWith("/"))
        {
            cachePath += "/";
        }
        return cachePath;
    }

    public static String getStoryDir()
    {
        return getCacheDir()+kPhallainaStoryDir+"/";
    }

    public static String getStoryfilePath()
    {
        return getStoryDir()+kPhallainaStoryFile;
    }

    public static String getStoryVersionFilePath()
    {
        return getStoryDir()+kPhallainaStoryVersionFile;
    }

    public static boolean isStoryUnpacked()
    {
        boolean unpacked = false;
        String unpackedStoryPath = getStoryfilePath();
        File file = new File(unpackedStoryPath);
        // The story counts as unpacked only if story.json exists and the version file holds
        // exactly the pack's version code; a missing or unreadable version file leaves the result
        // false.
        boolean fileExists = file.exists();

        if (fileExists)
        {
            File f = new File(getStoryVersionFilePath());
            try
            {
                FileInputStream inputStream = new FileInputStream(f);
                StringBuilder builder = new StringBuilder();
                int ch;
                // Bytes are read one at a time and cast to char, which suits the ASCII digits
                // parseInt reads; content "104" matches version code 104.
                while((ch = inputStream.read()) != -1){
                    builder.append((char)ch);
                }
                inputStream.close();

                String fContent = builder.toString();
                int unpackedVersion = Integer.parseInt(fContent);
                if (unpackedVersion == PHStoryPack.get().getVersionCode())
                {
                    unpacked = true;
                }


            }
            catch (FileNotFoundException e) {}
            catch (IOException e1) {}
        }
        return unpacked;
    }

    /**
     * Returns false when no pack exists or when the story is already unpacked at the pack's
     * version; otherwise true.
     */
    public static boolean shouldUnpackStory()
    {
        boolean result = true;
        if (!PHStoryPack.get().isValid())
        {
            result = false;
        }
        else if (isStoryUnpacked())
        {
            result = false;
        }

        return result;
    }

    public static boolean deleteStoryDir()
    {
        String storyDir = getStoryDir();
        File f = new File(storyDir);
        boolean result = false;
        // Returns true whenever the directory existed, even if deleteDirectory could not remove
        // everything, and false when there was nothing to delete.
        if (f.exists() && f.isDirectory())
        {
            deleteDirectory(f);
            result = true;
        }
        return result;
    }

    /**
     * Depth-first, so children are removed before their parent, since File.delete only removes
     * empty directories. The result is the final delete of path itself, so it is false if anything
     * remained or path did not exist. A null listing returns true without deleting.
     */
    public static boolean deleteDirectory(File path) {
        if( path.exists() ) {
            File[] files = path.listFiles();
            if (files == null) {
                return true;
            }
            for(int i=0; i<files.length; i++) {
                if(files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                }
                else {
                    files[i].delete();
                }
            }
        }
        return( path.delete() );
    }

    public static String readStringFromFile(String filePath)
    {
        String ret = "";
        try {
            File f = new File(filePath);
            InputStream inputStream = new FileInputStream(f);

            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                // readLine strips line breaks and the lines are joined with nothing between them,
                // so "a\nb" reads as "ab"; a missing or unreadable file yields the empty string.
                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                ret = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e) {
            Log.e("Phallaina", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("Phallaina", "Can not read file: " + e.toString());
        }


        return ret;
    }

    public static boolean hasLocalScenePack(Scene scene)
    {
        // Every scene is reported as available locally; the argument is not read.
        return true;
    }

    public static String unpackScene(Scene scene)
    {
        String scenePackFilePath = scene.scenePackFile;
        // AssetManager paths are relative, so a leading slash is removed: "/scenes/intro.zip"
        // opens asset "scenes/intro.zip" and gives baseName "intro".
        if (scenePackFilePath.startsWith("/"))
        {
            scenePackFilePath = scenePackFilePath.substring(1);
        }

        String docsDir = String.valueOf(getContext().getExternalFilesDir(null));
        int idx = scenePackFilePath.lastIndexOf("/");

        String fileName = scenePackFilePath.substring(idx + 1);
        // replace removes every ".zip" in the name, not only a trailing one.
        fileName = fileName.replace(".zip", "");
        String baseName = fileName;

        AssetManager mngr = getContext().getAssets();

        String scenePath = null;
        String unzipLocation = docsDir + "/" + "scenes" + "/";
        File unzipDirectory = new File (unzipLocation);

        boolean scenesDirExists = unzipDirectory.exists();
        if (!scenesDirExists)
        {
            scenesDirExists = unzipDirectory.mkdirs();
        }
        if (!scenesDirExists)
        {
            Log.e("phallaina","Error while creating dir : "+unzipDirectory);
            // null signals that the scenes directory or the asset could not be obtained, while an
            // empty string further down signals a failed unzip.
            return null;
        }

        InputStream inStream = null;
        try
        {
            inStream = mngr.open(scenePackFilePath);
        }
        catch (IOException e)
        {
            Log.e("phallaina","Error while opening file "+scenePackFilePath);
            return null;
        }

        scenePath = unzipLocation + baseName;
        File dir = new File(scenePath);

        // if scene already exists, clear it
        if(dir.isDirectory())
        {
            // Only direct children of an earlier extraction are removed here, each with
            // File.delete, which handles files and empty subdirectories.
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                new File(dir, children[i]).delete();
            }
        }

        // The archive is extracted into the shared scenes directory, not into scenePath, so the
        // returned path holds the scene only when the zip's entries sit under a folder named
        // baseName.
        ZipDecompress zipDecompress = new ZipDecompress(inStream, unzipLocation);
        if (!zipDecompress.unzip())
        {
            scenePath = "";
        }

        return scenePath;

    }
}
