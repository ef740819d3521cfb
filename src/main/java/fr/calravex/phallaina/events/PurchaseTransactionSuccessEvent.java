package fr.calravex.phallaina.events;

/**
 * This object encapsulates the data sent to the observers when a purchase transaction
 * has been confirmed by the Google API managing inapp purchases, and sent to PurchaseController
 * for general tracking and user unlocks. This event only is a signal to observers that they can
 * refresh their user actions that depend upon Purchase content.
 */
public class PurchaseTransactionSuccessEvent { }
