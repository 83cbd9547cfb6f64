package eu.quamera.baxi.ef;

import eu.quamera.baxi.client.BaxiCtrlEventListener;

// ----------------------------------------------------------------------------
/**
 * Event listener class for the Nets EPAS Baxi II Extra Controller class.
 *
 */
public interface BaxiEFEventListener extends BaxiCtrlEventListener
{
	/**
	 * This is called from the dispatcher with the card issuer and its status.
	 */
	void OnCard(CardEventArgs args);
	/**
	 * This is called with the full card-info result after the EF lookup. PAN and track values are
	 * present in the args.
	 */
	void OnCardInfoAll(CardInfoAllArgs args);
}
// ---- end of file ----------------------------------------------------------
