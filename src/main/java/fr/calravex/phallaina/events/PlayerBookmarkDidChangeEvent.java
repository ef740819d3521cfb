package fr.calravex.phallaina.events;

/**
 * Similar to BookmarkRepositoryDidChangeEvent, but specific to the
 * selected Bookmark in the StoryController.
 */
public class PlayerBookmarkDidChangeEvent { }
