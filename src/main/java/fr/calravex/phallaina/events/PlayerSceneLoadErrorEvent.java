package fr.calravex.phallaina.events;

/**
 * This event is dispatched with the bus when a scene instance cannot be loaded
 * in the StoryController. It should be handled by appropriate observers.
 */
public class PlayerSceneLoadErrorEvent { }
