package fr.calravex.phallaina.events;

/**
 * This event is dispatched with the bus when the StoryController begins loading
 * a scene. It does not get dispatched if StoryController decides at last moment that
 * a scene shouldn't get loaded (e.g. unowned scene).
 */
public class PlayerSceneWillLoadEvent { }
