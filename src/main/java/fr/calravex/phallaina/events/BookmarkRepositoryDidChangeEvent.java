package fr.calravex.phallaina.events;

/**
 * This object encapsulates the data sent to the observers when the content of the
 * bookmark repository changes.
 * We use an empty class, as the observers will check the content of the repository
 * instead. This means we should not send this event in the case where the event changes
 * the selected Bookmark, because StoryController already takes care of that.
 */
public class BookmarkRepositoryDidChangeEvent { }
