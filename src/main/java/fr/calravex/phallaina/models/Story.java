/*
 * Holds the story as a process-wide singleton: version data, the ordered scene list and the total
 * length, loaded from a JSON document in the assets or in a file. Loading clears the scenes,
 * builds one Scene per entry of phallaina_story.scenes, then sorts them by index and lays them end
 * to end so each start is the sum of the lengths before it. Lookups map a story position to its
 * scene and step between neighbors, and isMoreRecentThan compares two loaded stories by version
 * code, then by timestamp.
 */
package fr.calravex.phallaina.models;

import fr.calravex.phallaina.PhallainaActivity;
import fr.calravex.phallaina.utils.ScenePackManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Story
{
	public long versionCode = 0;
	public long timestamp = 0;
	public String storyPath;

	private boolean mIsFromAssets = true;
	
	private List<Scene> scenes = new ArrayList<Scene>();
	private float storyLength;
	
	/**
	 * Created eagerly; getSync also creates it under the class lock if it is null.
	 */
	private static Story instance = new Story();
	
	public static Story get()
	{
		return getSync();
	}
	
	private synchronized static Story getSync()
	{
		if (instance == null)
            instance = new Story();
        return instance;
    }

	public boolean isFromAssets() {
		return mIsFromAssets;
	}

	public void populateFromAssets() {
		mIsFromAssets = true;
		populate(loadJSONFromAsset("story.json"));
	}
	
	public void populateFromFile(String storyPath)
	{
		mIsFromAssets = false;

		String filecontent = ScenePackManager.readStringFromFile(storyPath);
		populate(filecontent);
	}
	
	public void populate(String jsonData)
	{
		try
		{
			// Scenes from an earlier load are dropped first; versionCode and timestamp keep their
			// earlier values when the new document lacks those keys.
			scenes.clear();
			
			// Get root node
			JSONObject jsonObject = new JSONObject(jsonData);
			JSONObject root = jsonObject.getJSONObject("phallaina_story");
			if(root.has("version_code"))
				versionCode = root.getLong("version_code");
			if(root.has("timestamp"))
				timestamp = root.getLong("timestamp");

			// Get scene array
			JSONArray sceneArray = root.getJSONArray("scenes");
	
			for (int i = 0; i < sceneArray.length(); i++)
			{
				JSONObject subObj = sceneArray.getJSONObject(i);
	
				Scene scene = new Scene();
				scene.populate(subObj);

				scenes.add(scene);
			}

			sortScenes();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public boolean isMoreRecentThan(Story otherStory)
	{
		// Example: version codes 3 and 2 give true whatever the timestamps; equal codes fall back
		// to a strictly later timestamp.
		return (this.versionCode == otherStory.versionCode) ? (this.timestamp > otherStory.timestamp) : (this.versionCode > otherStory.versionCode);
	}
	
	private void sortScenes()
	{
		Collections.sort(scenes, new Comparator<Scene>()
		{
			public int compare(Scene s1, Scene s2)
			{
				// Ascending order of index.
				return s1.index - s2.index;
			}
		});

		// Build story
		storyLength = 0;
		for (int s = 0; s < scenes.size(); s++)
		{
			Scene scene = scenes.get(s);
			// Example: lengths 10, 20 and 5 give starts 0, 10 and 30 and a storyLength of 35.
			scene.start = storyLength;
			storyLength += scene.length;
		}
	}

	public float getStoryLength()
	{
		return storyLength;
	}

	public int getSceneCount()
	{
		return scenes.size();
	}
	
	public float[] getScenePositions()
	{
		float[] positions = new float[scenes.size()];
		for (int s = 0; s < scenes.size(); s++)
			positions[s] = scenes.get(s).start;
		return positions;
	}

	public Scene getSceneForPosition(float position)
	{
		if (scenes.isEmpty()) return null;

		// Scenes are in start order, so the last one starting at or before the position wins;
		// positions before the first start give the first scene. Example: starts 0, 10, 30: 29.9
		// gives the second scene, 100 the third.
		Scene scene = scenes.get(0);
		for (int s = 0; s < scenes.size(); s++)
		{
			Scene candidate = scenes.get(s);
			if (candidate.start > position)
				break;
			scene = candidate;
		}
		return scene;
	}

	public Scene getNextScene(Scene scene)
	{
		// indexOf matches by identity since Scene has no equals of its own, so only a scene from
		// this list has neighbors; any other gives null.
		int sceneIndex = scenes.indexOf(scene);
		return ((sceneIndex < scenes.size() - 1) && (sceneIndex >= 0)) ? scenes.get(sceneIndex + 1) : null;
	}

	public Scene getPreviousScene(Scene scene)
	{
		int sceneIndex = scenes.indexOf(scene);
		return (sceneIndex > 0) ? scenes.get(sceneIndex - 1) : null;
	}
	
	public float getLastReadableFreePosition()
	{
		Scene freeScene = scenes.get(1); // second scene is the last free one
		// The result is the story position at the end of that scene, its start plus its length.
		return (freeScene == null) ? 0 : freeScene.storyPositionFromLocalPosition(freeScene.length);
	}

    public String loadJSONFromAsset(String filename)
    {
    	String json = null;
        try {
            // The bytes read are decoded as UTF-8; null comes back if the asset cannot be opened
            // or read.
            InputStream is = PhallainaActivity.get().getAssets().open(filename);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }
}
