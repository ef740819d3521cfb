/*
 * One scene of the story, with its order index, name, length, icon and scene-pack file names and
 * two colors, filled from a JSON object. start is not read from JSON; Story sets it from the
 * lengths of the scenes before it. The helpers convert between story positions and positions local
 * to this scene, clamped to the scene's range.
 */
package fr.calravex.phallaina.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Scene
{
	public int index;
	public String name;
	public float start = 0;
	public float length = 0;
	public String iconImageFile;
	public String scenePackFile;
	public int colorStart = 0;
	public int colorEnd = 0;

	public void populate(JSONObject jsonObject)
	{
		// Missing keys keep their defaults; a value of the wrong type throws, which stops reading
		// at that key, and the error is only printed.
		try
		{
			if(jsonObject.has("index"))
				index = jsonObject.getInt("index");
			if(jsonObject.has("name"))
				name = jsonObject.getString("name");
			if(jsonObject.has("length"))
				length = (float) jsonObject.getDouble("length");
			if(jsonObject.has("icon"))
				iconImageFile = jsonObject.getString("icon");
			if(jsonObject.has("scenepack"))
				scenePackFile = jsonObject.getString("scenepack");
			if(jsonObject.has("color_start"))
				colorStart = jsonObject.getInt("color_start");
			if(jsonObject.has("color_end"))
				colorEnd = jsonObject.getInt("color_end");
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}

	public boolean isZippedScenePack()
	{
		return scenePackFile.endsWith(".zip");
	}

	public float localPositionFromStoryPosition(float storyPosition)
	{
		// Example: start 100, length 40: story 90 gives 0, 125 gives 25, 150 gives 40.
		return (storyPosition <= start) ? 0 : (storyPosition >= start + length) ? length : storyPosition - start;
	}

	public float storyPositionFromLocalPosition(float localPosition)
	{
		return (localPosition <= 0) ? start : (localPosition >= length) ? start + length : start + localPosition;
	}

	public boolean containsPosition(float storyPosition)
	{
		// Half-open range, so a scene's end position belongs to the next scene.
		return (storyPosition >= start && storyPosition < start + length);
	}
}
