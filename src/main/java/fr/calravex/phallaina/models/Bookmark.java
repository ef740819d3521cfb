/*
 * A named, colored reading position in the story, saved as JSON under Gson's SerializedName keys;
 * the transient fields (scene, last saved position, scene width, delegate) are left out by Gson
 * and rebuilt at run time. setStoryPosition is the central writer: it raises the furthest
 * progression, stamps lastUpdate in seconds, looks up the Scene through Story, and tells the
 * delegate about scene changes and about moves wider than two scene widths. After Gson fills an
 * instance, awakeFromJson must be called to rebuild the scene while keeping the stored timestamp.
 */
package fr.calravex.phallaina.models;

import com.google.gson.annotations.SerializedName;

import fr.calravex.phallaina.core.CorePlayer;
import fr.calravex.phallaina.utils.UIHelper;

import java.util.UUID;

public class Bookmark
{
	@SerializedName("name") private String name; 
	@SerializedName("uuid") private String uuid;
	@SerializedName("colorid") private int colorIndex;
	private transient Scene scene = null;
	/**
	 * Story position at the last bookmarkPositionDidChange call.
	 */
	private transient float lastSavedPosition = 0;
	@SerializedName("position") private float storyPosition = 0;
	@SerializedName("progression") private float storyProgression = 0;
	@SerializedName("lastupdate") private long lastUpdate;
	/**
	 * Read from CorePlayer at construction; twice this value is the move threshold in
	 * setStoryPosition.
	 */
	private transient float sceneGLWidth;
	
	public transient BookmarkDelegate delegate;
	
	public interface BookmarkDelegate
	{
		void bookmarkMetaDataDidChange(Bookmark bookmark);
		void bookmarkSceneDidChange(Bookmark bookmark);
		void bookmarkPositionDidChange(Bookmark bookmark);
	}
	
	public Bookmark()
	{
		uuid = UUID.randomUUID().toString();
		
		resetNameToDefault();
		setColorIndex(UIHelper.defaultColorIndex());
		// Unix time in seconds.
		lastUpdate = (System.currentTimeMillis() / 1000);
		
		sceneGLWidth = CorePlayer.get().getSceneGLWidth();
	}
	
	public void awakeFromJson()
	{
		setColorIndex(colorIndex);
		
		// setStoryPosition stamps the current time, so the loaded value is saved and put back.
		// Since scene is still null here, the call is not skipped even though the position is
		// unchanged, and the scene gets looked up.
		long lastUpdateBackup = lastUpdate;
		setStoryPosition(storyPosition);
		lastUpdate = lastUpdateBackup;
		
		if (uuid.isEmpty())
			uuid = UUID.randomUUID().toString();
	}
	
	public float getStoryPosition()
	{
		return storyPosition;
	}
	
	public float getStoryProgression()
	{
		return storyProgression;
	}
	
	public int getColorValue()
	{
		return UIHelper.colorValueForIndex(colorIndex);
	}
	
	public int getColorIndex()
	{
		return colorIndex;
	}
	
	public String getName()
	{
		return name; 
	}
	
	public String getUuid()
	{
		return uuid; 
	}
	
	public int getCurrentSceneEndColor()
	{
		int sceneColor = 0;
		if (scene != null)
		{
			// First half of the scene uses the start color, second half the end color
			boolean isInFirstHalf = storyPosition < scene.start + scene.length/2;
			sceneColor = isInFirstHalf ? scene.colorStart : scene.colorEnd; 
		}
		return sceneColor;
	}
	
	public long getLastUpdate()
	{
		return lastUpdate;
	}
	
	public void setLastUpdate(long lastUpdate)
	{
		this.lastUpdate = lastUpdate;
	}
	
	public float getProgressionRatio()
	{
		// Example: progression 30 in a story of length 120 gives 0.25.
		return storyProgression / Story.get().getStoryLength();
	}
	
	public Scene getScene()
	{
		return scene; 
	}
	
	
	// Writers
	
	public void resetNameToDefault()
	{
		name = getUsername();
	}
	
	private String getUsername()
	{
		return null;
	}
	
	public void setName(String name)
	{
		// remove everything but alphanumerics and spaces
		this.name = name.replaceAll("[^A-Za-z0-9 ]", "");
		
		// cap at 20 characters
		if (this.name.length() > 20)
			this.name = this.name.substring(0, 20);
		
		if (delegate != null)
			delegate.bookmarkMetaDataDidChange(this);
	}
	
	public void setUuid(String uuid)
	{
		this.uuid = uuid; 
	}
	
	public void setColorIndex(int colorIndex)
	{
		this.colorIndex = colorIndex;
		if (delegate != null)
			delegate.bookmarkMetaDataDidChange(this);
	}
	
	public void setStoryProgression(float storyProgression)
	{
		this.storyProgression = storyProgression; 
	}
	
	public void setStoryPosition(float newStoryPosition)
	{
		// An unchanged position is ignored only once a scene is known.
		if (newStoryPosition == storyPosition && scene != null)
			return;
		
		storyPosition = newStoryPosition;
		// Progression only grows: it holds the furthest position ever set.
		storyProgression = Math.max(storyPosition, storyProgression);
		lastUpdate = (System.currentTimeMillis() / 1000);
		
		// Scene change
		if (scene == null || !scene.containsPosition(newStoryPosition))
		{
			Scene newScene = Story.get().getSceneForPosition(newStoryPosition);
			if (scene == null || scene.index != newScene.index)
			{
				scene = newScene;
				if (delegate != null)
					delegate.bookmarkSceneDidChange(this);
			}
		}
		
		// Position change
		if (delegate != null && Math.abs(storyPosition - lastSavedPosition) > 2f*sceneGLWidth)
		{
			lastSavedPosition = storyPosition;
			delegate.bookmarkPositionDidChange(this);
		}
	}
}
