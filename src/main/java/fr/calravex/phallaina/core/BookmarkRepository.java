/*
 * Keeps the app's bookmarks in one in-memory list, reads it from a JSON file when the single
 * instance is first built, and writes it back in the background after changes. createBookmark and
 * removeBookmark change the list, save it and post a BookmarkRepositoryDidChangeEvent on the
 * default EventBus. Each created or loaded bookmark gets this repository as its delegate, so its
 * own changes call back here to save, post an event, or both. The list is sorted by last update
 * time, largest first, so entry 0 is the most recent bookmark.
 */
package fr.calravex.phallaina.core;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.greenrobot.event.EventBus;

import fr.calravex.phallaina.PhallainaActivity;
import fr.calravex.phallaina.R;
import fr.calravex.phallaina.events.BookmarkRepositoryDidChangeEvent;
import fr.calravex.phallaina.models.Bookmark;
import fr.calravex.phallaina.utils.UIHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * Handle bookmarks logic
 */
public class BookmarkRepository
        implements Bookmark.BookmarkDelegate {

    public interface BookmarkRepositoryDelegate {
        void BookmarkRepositoryDidChange(Bookmark currentBookmark);
    }

    /**
     * Only the name part of this file reaches openFileInput and openFileOutput, so reads and
     * writes go to the app's private files directory.
     */
    private static final String kPhallainaBookmarksFile = "phallaina_bookmarks.json";

    // Singleton logic
    private static BookmarkRepository instance=null;

    private EventBus bus = EventBus.getDefault();

    private List<Bookmark> mBookmarks;
    private String mJsonFilePath;

    /**
     * Goes through the synchronized getSync so two threads asking at once still share one
     * instance.
     */
    public static BookmarkRepository get() {
        return getSync();
    }

    private static synchronized BookmarkRepository getSync() {
        if (instance == null) {
            instance = new BookmarkRepository();
        }
        return instance;
    }

    /**
     * Needs PhallainaActivity.get() to return a live activity, since both the path and the load
     * use it.
     */
    private BookmarkRepository() {
        String docsDir = String.valueOf(PhallainaActivity.get().getExternalFilesDir(null));
        File jfile = new File(docsDir, kPhallainaBookmarksFile);
        mJsonFilePath = jfile.getPath();

        load();  // Load data as soon as we are created
    }

    public boolean hasBookmarks() {
        return !getBookmarks().isEmpty();
    }

    public boolean containsBookmark(Bookmark bk) {
        return getBookmarks().contains(bk);
    }

    /**
     * Creates an empty list on demand, which also covers a load that failed and left the list
     * null.
     */
    public List<Bookmark> getBookmarks() {
        if (mBookmarks == null) {
            mBookmarks = new ArrayList<Bookmark>();
        }
        return mBookmarks;
    }

    /**
     * With no bookmarks this creates, saves and announces a new one, so even a read can post a
     * change event.
     */
    public Bookmark getMostRecentBookmark() {
        return hasBookmarks() ? mBookmarks.get(0) :
                createBookmark();
    }

    /**
     * The first bookmark gets the default colour; later ones get a random index from 0 up to
     * colorIndexCount() minus one, duplicates allowed.
     */
    public int getAvailableColorIndex() {
        int rndIndex = 0;
        if (!hasBookmarks()) {
            rndIndex = UIHelper.defaultColorIndex();
        } else {
            Random r = new Random();
            int maxVal = UIHelper.colorIndexCount();
            rndIndex = r.nextInt(maxVal);
        }
        return rndIndex;
    }

    public Bookmark createBookmark() {
        Bookmark newBK = new Bookmark();
        newBK.setColorIndex(getAvailableColorIndex());
        if (newBK.getName()==null || newBK.getName().isEmpty()) {
            // The number is the list size plus one, so with two bookmarks already stored the new
            // name ends in " 3".
            newBK.setName(PhallainaActivity.get().getResources().getString(R.string.bookmark_default_name) + " " + (getBookmarks().size() + 1));
        }
        newBK.delegate = this;
        getBookmarks().add(newBK);

        // Sorting after the add places the new bookmark by its last update time.
        sortBookmarks();

        save();

        bus.post(new BookmarkRepositoryDidChangeEvent());

        return newBK;
    }

    public void removeBookmark(Bookmark bk) {
        // Unknown bookmarks are ignored, so no save and no event follow.
        if (containsBookmark(bk)) {
            getBookmarks().remove(bk);
            save();

            bus.post(new BookmarkRepositoryDidChangeEvent());
        }
    }


    // BookmarkDelegate
    public void bookmarkSceneDidChange(Bookmark bookmark) {
        // Scene changes only notify listeners, position changes only save, and metadata changes do
        // both.
        bus.post(new BookmarkRepositoryDidChangeEvent());
    }

    public void bookmarkPositionDidChange(Bookmark bookmark) {
        save();
    }

    public void bookmarkMetaDataDidChange(Bookmark bookmark) {
        save();
        bus.post(new BookmarkRepositoryDidChangeEvent());
    }

    //endregion

    //------------------------------------------------------------------------------------------
    // region Other methods (sorting, json i/o)

    private void sortBookmarks() {
        if (getBookmarks() != null) {
            Collections.sort(mBookmarks, new Comparator<Bookmark>() {
                public int compare(Bookmark bk1, Bookmark bk2) {
                    // Gives a descending order: for times 100 and 200 it returns 100 when bk1 is
                    // the older one, so the older sorts after.
                    return (int) bk2.getLastUpdate() - (int) bk1.getLastUpdate();
                }
            });
        }
    }

    // Load from json file
    private void load() {

        InputStream inputStream = null;
        try {
            // A missing file lands in the FileNotFoundException branch and leaves mBookmarks
            // unset, so getBookmarks starts empty.
            inputStream = PhallainaActivity.get().openFileInput(new File(mJsonFilePath).getName());

            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

                Gson gson = new Gson();

                mBookmarks = gson.fromJson(inputStreamReader, new TypeToken<ArrayList<Bookmark>>() {
                }.getType());

                // Ensure data validity
                int count = 0;
                for(Bookmark bk : mBookmarks) {

                    bk.awakeFromJson();

                    // The bookmark's own default name is tried first; the numbered name below is
                    // the fallback when that is still empty.
                    if (bk.getName()==null || bk.getName().isEmpty()) {
                        bk.resetNameToDefault();
                    }

                    if (bk.getName()==null || bk.getName().isEmpty()) {
                        // Numbering follows file order before sorting, so a nameless third entry
                        // becomes the default name plus " 3".
                        bk.setName(PhallainaActivity.get().getResources().getString(R.string.bookmark_default_name)  + " " + (count + 1));
                    }
                    // Linking each loaded bookmark back here lets its later edits be saved and
                    // announced.
                    bk.delegate = this;
                    ++count;
                }

                sortBookmarks();
            }
        } catch (FileNotFoundException fnfe) {
            Log.e("Phallaina activity", "File not found: " + fnfe.toString());
        } catch (Exception e) {
            Log.e("Phallaina activity", "Can not read file: " + e.toString());
        } finally {
            if (inputStream != null) {
                // A failed close is ignored since the data has already been read.
                try { inputStream.close(); } catch (IOException e) { }
            }
        }

    }

    // Save to json file
    private void save() {
        // The write runs in the background on a copy of the list, so later changes on this thread
        // do not reach the list being serialised.
        BookmarkWriterTask task = new BookmarkWriterTask(new ArrayList<Bookmark>(getBookmarks()));
        // AsyncTask requires execute to be called on the UI thread.
        task.execute(mJsonFilePath);
    }

    //endregion

    //------------------------------------------------------------------------------------------
    // region JSON save

    private class BookmarkWriterTask extends AsyncTask<String, Void, Void> {
        private List<Bookmark> bookmarks;

        BookmarkWriterTask(List<Bookmark> theList) {
            bookmarks = theList;
        }

        protected Void doInBackground(String... params) {

            String jsonPath = params[0];
            // Serialises the copied list; an empty list still gives a non-empty JSON array, so it
            // is written too.
            String jsonString = new Gson().toJson(bookmarks);

            if (jsonString != null && !jsonString.isEmpty()) {
                try {
                    FileOutputStream outputStream;
                    // MODE_PRIVATE replaces the file's whole contents with this list.
                    outputStream = PhallainaActivity.get().openFileOutput(new File(jsonPath).getName(), Context.MODE_PRIVATE);
                    outputStream.write(jsonString.getBytes());
                    outputStream.close();
                } catch (Exception e) {

                    // A failed write is only printed; the in-memory list stays as it was.
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    // End region
    //------------------------------------------------------------------------------------------

}
