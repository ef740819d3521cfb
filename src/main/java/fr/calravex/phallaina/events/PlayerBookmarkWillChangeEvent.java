package fr.calravex.phallaina.events;

/**
 * Similar to BookmarkRepositoryDidChangeEvent, but specific to the
 * selected Bookmark in the StoryController (this event differs from PlayerBookmarkDidChangeEvent
 * because of timing, this object is sent before the effective change).
 */
public class PlayerBookmarkWillChangeEvent { }
