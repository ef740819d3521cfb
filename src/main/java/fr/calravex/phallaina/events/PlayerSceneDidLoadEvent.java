package fr.calravex.phallaina.events;

/**
 * This event is dispatched with the bus when a scene instance is loaded in the
 * StoryController. It does not get dispatched if an error prevents full load of
 * a scene, see PlayerSceneLoadErrorEvent for error feedback.
 */
public class PlayerSceneDidLoadEvent { }
