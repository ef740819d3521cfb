package fr.calravex.phallaina.events;

/**
 * This object encapsulates the data sent to the observers when the Google API managing
 * inapp purchases in the app has finished updating our purchase entries (basically,
 * it does PurchaseController.update()). This event object is designed to signal other
 * controllers they can use the new informations received, it doesn't transmit those infos
 * (as the update(...) method has not given us any feedback at that time).
 */
public class PurchaseProductsUpdateEvent { }
