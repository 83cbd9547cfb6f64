/*
 * Receives events from the payment terminal client library through BaxiCtrlEventListener and
 * relays each one to the managed .NET object registered for this class. The static block publishes
 * a method table naming, for each listener callback, its JNI signature, the managed handler getter
 * and the managed invoker type. Each public On method passes its argument unchanged to a matching
 * native method, where the managed code runs. The only constructor activates the managed peer, so
 * it exists before the object can be handed to the library as a listener.
 */
package evrofen;

public class MvxDroidIngenicoLinkPOS
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		eu.quamera.baxi.client.BaxiCtrlEventListener,
		java.util.EventListener
{
	public static final String __md_methods;
	static {
		// Each line has four colon-separated fields: the native method name, the JNI signature
		// (one object argument and a void return, or ()V for none), the handler getter, and the
		// invoker type with its assembly after a comma; the empty string after the last newline
		// ends the table.
		__md_methods = 
			"n_OnBarcodeReader:(Leu/quamera/baxi/client/BarcodeReaderEventArgs;)V:GetOnBarcodeReader_Leu_quamera_baxi_client_BarcodeReaderEventArgs_Handler:EU.Nets.Baxi.Client.IBaxiCtrlEventListenerInvoker, BaxiAndroidBinding\n" +
			"n_OnBaxiError:(Leu/quamera/baxi/client/BaxiErrorEventArgs;)V:GetOnBaxiError_Leu_quamera_baxi_client_BaxiErrorEventArgs_Handler:EU.Nets.Baxi.Client.IBaxiCtrlEventListenerInvoker, BaxiAndroidBinding\n" +
			"n_OnConnected:()V:GetOnConnectedHandler:EU.Nets.Baxi.Client.IBaxiCtrlEventListenerInvoker, BaxiAndroidBinding\n" +
			"n_OnDisconnected:()V:GetOnDisconnectedHandler:EU.Nets.Baxi.Client.IBaxiCtrlEventListenerInvoker, BaxiAndroidBinding\n" +
			"n_OnDisplayText:(Leu/quamera/baxi/client/DisplayTextEventArgs;)V:GetOnDisplayText_Leu_quamera_baxi_client_DisplayTextEventArgs_Handler:EU.Nets.Baxi.Client.IBaxiCtrlEventListenerInvoker, BaxiAndroidBinding\n" +
			"n_OnJsonReceived:(Leu/quamera/baxi/client/JsonReceivedEventArgs;)V:GetOnJsonReceived_Leu_quamera_baxi_client_JsonReceivedEventArgs_Handler:EU.Nets.Baxi.Client.IBaxiCtrlEventListenerInvoker, BaxiAndroidBinding\n" +
			"n_OnLastFinancialResult:(Leu/quamera/baxi/client/LastFinancialResultEventArgs;)V:GetOnLastFinancialResult_Leu_quamera_baxi_client_LastFinancialResultEventArgs_Handler:EU.Nets.Baxi.Client.IBaxiCtrlEventListenerInvoker, BaxiAndroidBinding\n" +
			"n_OnLocalMode:(Leu/quamera/baxi/client/LocalModeEventArgs;)V:GetOnLocalMode_Leu_quamera_baxi_client_LocalModeEventArgs_Handler:EU.Nets.Baxi.Client.IBaxiCtrlEventListenerInvoker, BaxiAndroidBinding\n" +
			"n_OnPrintText:(Leu/quamera/baxi/client/PrintTextEventArgs;)V:GetOnPrintText_Leu_quamera_baxi_client_PrintTextEventArgs_Handler:EU.Nets.Baxi.Client.IBaxiCtrlEventListenerInvoker, BaxiAndroidBinding\n" +
			"n_OnStdRspReceived:(Leu/quamera/baxi/client/StdRspReceivedEventArgs;)V:GetOnStdRspReceived_Leu_quamera_baxi_client_StdRspReceivedEventArgs_Handler:EU.Nets.Baxi.Client.IBaxiCtrlEventListenerInvoker, BaxiAndroidBinding\n" +
			"n_OnTLDReceived:(Leu/quamera/baxi/client/TLDReceivedEventArgs;)V:GetOnTLDReceived_Leu_quamera_baxi_client_TLDReceivedEventArgs_Handler:EU.Nets.Baxi.Client.IBaxiCtrlEventListenerInvoker, BaxiAndroidBinding\n" +
			"n_OnTerminalReady:(Leu/quamera/baxi/client/TerminalReadyEventArgs;)V:GetOnTerminalReady_Leu_quamera_baxi_client_TerminalReadyEventArgs_Handler:EU.Nets.Baxi.Client.IBaxiCtrlEventListenerInvoker, BaxiAndroidBinding\n" +
			"";
		// Runs once, when the class is initialised, and so before the constructor can run for any
		// instance.
		mono.android.Runtime.register ("TaxiTabletUniversal.Plugins.Droid.MvxDroidIngenicoLinkPOS, TaxiTabletUniversal.Plugins.Droid", MvxDroidIngenicoLinkPOS.class, __md_methods);
	}


	public MvxDroidIngenicoLinkPOS ()
	{
		super ();
		// A subclass instance skips this call; only an instance of exactly this class activates
		// the managed peer here, with no constructor arguments.
		if (getClass () == MvxDroidIngenicoLinkPOS.class)
			mono.android.TypeManager.Activate ("TaxiTabletUniversal.Plugins.Droid.MvxDroidIngenicoLinkPOS, TaxiTabletUniversal.Plugins.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The event-args object is passed on as is; no null check or copy happens on the Java side.
	 */
	public void OnBarcodeReader (eu.quamera.baxi.client.BarcodeReaderEventArgs p0)
	{
		n_OnBarcodeReader (p0);
	}

	private native void n_OnBarcodeReader (eu.quamera.baxi.client.BarcodeReaderEventArgs p0);


	/**
	 * Errors from the library arrive like any other event; the Java side neither inspects nor
	 * rethrows them.
	 */
	public void OnBaxiError (eu.quamera.baxi.client.BaxiErrorEventArgs p0)
	{
		n_OnBaxiError (p0);
	}

	private native void n_OnBaxiError (eu.quamera.baxi.client.BaxiErrorEventArgs p0);


	/**
	 * OnConnected and OnDisconnected carry no data, which is why their table entries use the ()V
	 * signature.
	 */
	public void OnConnected ()
	{
		n_OnConnected ();
	}

	private native void n_OnConnected ();


	public void OnDisconnected ()
	{
		n_OnDisconnected ();
	}

	private native void n_OnDisconnected ();


	public void OnDisplayText (eu.quamera.baxi.client.DisplayTextEventArgs p0)
	{
		n_OnDisplayText (p0);
	}

	private native void n_OnDisplayText (eu.quamera.baxi.client.DisplayTextEventArgs p0);


	public void OnJsonReceived (eu.quamera.baxi.client.JsonReceivedEventArgs p0)
	{
		n_OnJsonReceived (p0);
	}

	private native void n_OnJsonReceived (eu.quamera.baxi.client.JsonReceivedEventArgs p0);


	public void OnLastFinancialResult (eu.quamera.baxi.client.LastFinancialResultEventArgs p0)
	{
		n_OnLastFinancialResult (p0);
	}

	private native void n_OnLastFinancialResult (eu.quamera.baxi.client.LastFinancialResultEventArgs p0);


	public void OnLocalMode (eu.quamera.baxi.client.LocalModeEventArgs p0)
	{
		n_OnLocalMode (p0);
	}

	private native void n_OnLocalMode (eu.quamera.baxi.client.LocalModeEventArgs p0);


	public void OnPrintText (eu.quamera.baxi.client.PrintTextEventArgs p0)
	{
		n_OnPrintText (p0);
	}

	private native void n_OnPrintText (eu.quamera.baxi.client.PrintTextEventArgs p0);


	public void OnStdRspReceived (eu.quamera.baxi.client.StdRspReceivedEventArgs p0)
	{
		n_OnStdRspReceived (p0);
	}

	private native void n_OnStdRspReceived (eu.quamera.baxi.client.StdRspReceivedEventArgs p0);


	public void OnTLDReceived (eu.quamera.baxi.client.TLDReceivedEventArgs p0)
	{
		n_OnTLDReceived (p0);
	}

	private native void n_OnTLDReceived (eu.quamera.baxi.client.TLDReceivedEventArgs p0);


	/**
	 * Like the other callbacks, this runs on whatever thread the library calls it from; the Java
	 * side adds no thread switch.
	 */
	public void OnTerminalReady (eu.quamera.baxi.client.TerminalReadyEventArgs p0)
	{
		n_OnTerminalReady (p0);
	}

	private native void n_OnTerminalReady (eu.quamera.baxi.client.TerminalReadyEventArgs p0);

	private java.util.ArrayList refList;
	/**
	 * Creates the list on first use; added objects, duplicates included since ArrayList keeps
	 * them, stay strongly referenced and so cannot be collected by Java while this listener is
	 * reachable, until monodroidClearReferences runs.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
