package eu.quamera.baxi.client;

import java.util.EventListener;

/**
 * Listener for the events of BaxiCtrl. The dispatcher calls these from its listener thread; the
 * method names keep their capital first letter, as the app's listener implements them.
 */
public interface BaxiCtrlEventListener extends EventListener
{
	void OnBarcodeReader(BarcodeReaderEventArgs args);

	void OnBaxiError(BaxiErrorEventArgs args);

	/**
	 * The two connection callbacks carry no arguments. Every other callback gets its own args
	 * object.
	 */
	void OnConnected();

	void OnDisconnected();

	void OnDisplayText(DisplayTextEventArgs args);

	void OnJsonReceived(JsonReceivedEventArgs args);

	void OnLastFinancialResult(LastFinancialResultEventArgs args);

	void OnLocalMode(LocalModeEventArgs args);

	void OnPrintText(PrintTextEventArgs args);

	void OnStdRspReceived(StdRspReceivedEventArgs args);

	void OnTLDReceived(TLDReceivedEventArgs args);

	void OnTerminalReady(TerminalReadyEventArgs args);
}
