/*
 * Forwards the events of the com.portsip.OnPortSIPEvent listener interface into managed code
 * running on the Mono Android runtime. When the class is first initialized, a static block builds
 * a table of method descriptors and passes it to mono.android.Runtime.register, binding each
 * private native n_ method to a managed handler. The constructors create the matching managed peer
 * through TypeManager.Activate. Each public on* callback does no work of its own and passes its
 * arguments, unchanged and in order, to its native twin, so control runs from the interface call
 * to the native method and on to the managed handler. The refList pair, from IGCUserPeer, holds
 * strong Java references on behalf of this object.
 */
package dranodor;

public class PortSipLib
	implements
		mono.android.IGCUserPeer,
		com.portsip.OnPortSIPEvent
{
	/**
	 * Holds the registration table as a single string, one descriptor per line. It is public
	 * static final and is assigned exactly once, in the static block below, so its value is fixed
	 * before any instance or callback can exist.
	 */
	public static final String __md_methods;
	static {
		// Each line has four colon-separated fields: the native method name, its JNI signature, a
		// handler getter name, and a managed type with its assembly. For example, the first line
		// names n_onACTVTransferFailure with signature (JLjava/lang/String;I)V, meaning long,
		// String, int and a void return, which matches the declaration of that native method
		// further down. Every line ends in a newline, and the trailing "" only closes the
		// concatenation. Adding, renaming or re-typing a callback means editing both its line here
		// and its native declaration, so the name and signature stay in step.
		__md_methods = 
			"n_onACTVTransferFailure:(JLjava/lang/String;I)V:GetOnACTVTransferFailure_JLjava_lang_String_IHandler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onACTVTransferSuccess:(J)V:GetOnACTVTransferSuccess_JHandler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onAudioDeviceChanged:(Lcom/portsip/PortSipEnumDefine$AudioDevice;Ljava/util/Set;)V:GetOnAudioDeviceChanged_Lcom_portsip_PortSipEnumDefine_AudioDevice_Ljava_util_Set_Handler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onAudioFocusChange:(I)V:GetOnAudioFocusChange_IHandler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onAudioRawCallback:(JI[BII)V:GetOnAudioRawCallback_JIarrayBIIHandler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onDialogStateUpdated:(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V:GetOnDialogStateUpdated_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_Handler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onInviteAnswered:(JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZZLjava/lang/String;)V:GetOnInviteAnswered_JLjava_lang_String_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_ZZLjava_lang_String_Handler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onInviteBeginingForward:(Ljava/lang/String;)V:GetOnInviteBeginingForward_Ljava_lang_String_Handler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onInviteClosed:(JLjava/lang/String;)V:GetOnInviteClosed_JLjava_lang_String_Handler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onInviteConnected:(J)V:GetOnInviteConnected_JHandler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onInviteFailure:(JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V:GetOnInviteFailure_JLjava_lang_String_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_ILjava_lang_String_Handler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onInviteIncoming:(JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZZLjava/lang/String;)V:GetOnInviteIncoming_JLjava_lang_String_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_ZZLjava_lang_String_Handler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onInviteRinging:(JLjava/lang/String;ILjava/lang/String;)V:GetOnInviteRinging_JLjava_lang_String_ILjava_lang_String_Handler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onInviteSessionProgress:(JLjava/lang/String;Ljava/lang/String;ZZZLjava/lang/String;)V:GetOnInviteSessionProgress_JLjava_lang_String_Ljava_lang_String_ZZZLjava_lang_String_Handler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onInviteTrying:(J)V:GetOnInviteTrying_JHandler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onInviteUpdated:(JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;ZZZLjava/lang/String;)V:GetOnInviteUpdated_JLjava_lang_String_Ljava_lang_String_Ljava_lang_String_ZZZLjava_lang_String_Handler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onPlayFileFinished:(JLjava/lang/String;)V:GetOnPlayFileFinished_JLjava_lang_String_Handler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onPresenceOffline:(Ljava/lang/String;Ljava/lang/String;)V:GetOnPresenceOffline_Ljava_lang_String_Ljava_lang_String_Handler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onPresenceOnline:(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V:GetOnPresenceOnline_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_Handler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onPresenceRecvSubscribe:(JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V:GetOnPresenceRecvSubscribe_JLjava_lang_String_Ljava_lang_String_Ljava_lang_String_Handler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onRTPPacketCallback:(JII[BI)V:GetOnRTPPacketCallback_JIIarrayBIHandler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onReceivedRefer:(JJLjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V:GetOnReceivedRefer_JJLjava_lang_String_Ljava_lang_String_Ljava_lang_String_Handler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onReceivedSignaling:(JLjava/lang/String;)V:GetOnReceivedSignaling_JLjava_lang_String_Handler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onRecvDtmfTone:(JI)V:GetOnRecvDtmfTone_JIHandler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onRecvInfo:(Ljava/lang/String;)V:GetOnRecvInfo_Ljava_lang_String_Handler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onRecvMessage:(JLjava/lang/String;Ljava/lang/String;[BI)V:GetOnRecvMessage_JLjava_lang_String_Ljava_lang_String_arrayBIHandler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onRecvNotifyOfSubscription:(JLjava/lang/String;[BI)V:GetOnRecvNotifyOfSubscription_JLjava_lang_String_arrayBIHandler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onRecvOptions:(Ljava/lang/String;)V:GetOnRecvOptions_Ljava_lang_String_Handler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onRecvOutOfDialogMessage:(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[BILjava/lang/String;)V:GetOnRecvOutOfDialogMessage_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_arrayBILjava_lang_String_Handler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onReferAccepted:(J)V:GetOnReferAccepted_JHandler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onReferRejected:(JLjava/lang/String;I)V:GetOnReferRejected_JLjava_lang_String_IHandler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onRegisterFailure:(Ljava/lang/String;ILjava/lang/String;)V:GetOnRegisterFailure_Ljava_lang_String_ILjava_lang_String_Handler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onRegisterSuccess:(Ljava/lang/String;ILjava/lang/String;)V:GetOnRegisterSuccess_Ljava_lang_String_ILjava_lang_String_Handler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onRemoteHold:(J)V:GetOnRemoteHold_JHandler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onRemoteUnHold:(JLjava/lang/String;Ljava/lang/String;ZZ)V:GetOnRemoteUnHold_JLjava_lang_String_Ljava_lang_String_ZZHandler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onSendMessageFailure:(JJLjava/lang/String;ILjava/lang/String;)V:GetOnSendMessageFailure_JJLjava_lang_String_ILjava_lang_String_Handler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onSendMessageSuccess:(JJLjava/lang/String;)V:GetOnSendMessageSuccess_JJLjava_lang_String_Handler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onSendOutOfDialogMessageFailure:(JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V:GetOnSendOutOfDialogMessageFailure_JLjava_lang_String_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_ILjava_lang_String_Handler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onSendOutOfDialogMessageSuccess:(JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V:GetOnSendOutOfDialogMessageSuccess_JLjava_lang_String_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_Handler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onSendingSignaling:(JLjava/lang/String;)V:GetOnSendingSignaling_JLjava_lang_String_Handler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onStatistics:(JLjava/lang/String;)V:GetOnStatistics_JLjava_lang_String_Handler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onSubscriptionFailure:(JI)V:GetOnSubscriptionFailure_JIHandler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onSubscriptionTerminated:(J)V:GetOnSubscriptionTerminated_JHandler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onTransferRinging:(J)V:GetOnTransferRinging_JHandler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onTransferTrying:(J)V:GetOnTransferTrying_JHandler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onVideoRawCallback:(JIII[BI)V:GetOnVideoRawCallback_JIIIarrayBIHandler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onWaitingFaxMessage:(Ljava/lang/String;IIII)V:GetOnWaitingFaxMessage_Ljava_lang_String_IIIIHandler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"n_onWaitingVoiceMessage:(Ljava/lang/String;IIII)V:GetOnWaitingVoiceMessage_Ljava_lang_String_IIIIHandler:Com.Portsip.IOnPortSIPEventInvoker, PortSip.Android\n" +
			"";
		// Binds the native n_* callbacks to their managed handlers
		mono.android.Runtime.register ("PortSip.Droid.PortSipLib, PortSip.Android", PortSipLib.class, __md_methods);
	}


	/**
	 * No-argument constructor; it creates the managed peer with an empty constructor signature and
	 * no arguments.
	 */
	public PortSipLib ()
	{
		// Calls the Object constructor. The class declares no superclass, so nothing else is set
		// up before activation.
		super ();
		// Activation runs only when the runtime class is exactly PortSipLib. For a subclass
		// instance the test is false, and this constructor does not call Activate.
		if (getClass () == PortSipLib.class)
			mono.android.TypeManager.Activate ("PortSip.Droid.PortSipLib, PortSip.Android", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Context constructor. The Context p0 is not stored or given to super; it reaches the managed
	 * side only as the single element of the argument array.
	 */
	public PortSipLib (android.content.Context p0)
	{
		super ();
		// The same exact-class test as the no-argument constructor applies here. The second
		// Activate argument names the managed parameter type, Android.Content.Context in
		// Mono.Android, so the managed side can choose the matching constructor for the
		// one-element argument array.
		if (getClass () == PortSipLib.class)
			mono.android.TypeManager.Activate ("PortSip.Droid.PortSipLib, PortSip.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { p0 });
	}


	public void onACTVTransferFailure (long p0, java.lang.String p1, int p2)
	{
		n_onACTVTransferFailure (p0, p1, p2);
	}

	/**
	 * Has no Java body; it runs whatever handler the static registration bound to this name and
	 * signature. Changing its parameter list without changing the table entry leaves the two out
	 * of step.
	 */
	private native void n_onACTVTransferFailure (long p0, java.lang.String p1, int p2);


	public void onACTVTransferSuccess (long p0)
	{
		n_onACTVTransferSuccess (p0);
	}

	private native void n_onACTVTransferSuccess (long p0);


	/**
	 * The nested enum appears in the signature as com/portsip/PortSipEnumDefine$AudioDevice, using
	 * JNI's $ form for a nested class. The Set is a raw type, so its element type is not checked
	 * here.
	 */
	public void onAudioDeviceChanged (com.portsip.PortSipEnumDefine.AudioDevice p0, java.util.Set p1)
	{
		n_onAudioDeviceChanged (p0, p1);
	}

	private native void n_onAudioDeviceChanged (com.portsip.PortSipEnumDefine.AudioDevice p0, java.util.Set p1);


	/**
	 * The only callback whose single argument is an int, matching signature (I)V.
	 */
	public void onAudioFocusChange (int p0)
	{
		n_onAudioFocusChange (p0);
	}

	private native void n_onAudioFocusChange (int p0);


	/**
	 * The byte array reference and the three ints go straight through, with no null or length
	 * check at this layer. In the signature the order is long, int, array, int, int, that is
	 * (JI[BII)V.
	 */
	public void onAudioRawCallback (long p0, int p1, byte[] p2, int p3, int p4)
	{
		n_onAudioRawCallback (p0, p1, p2, p3, p4);
	}

	private native void n_onAudioRawCallback (long p0, int p1, byte[] p2, int p3, int p4);


	public void onDialogStateUpdated (java.lang.String p0, java.lang.String p1, java.lang.String p2, java.lang.String p3)
	{
		n_onDialogStateUpdated (p0, p1, p2, p3);
	}

	private native void n_onDialogStateUpdated (java.lang.String p0, java.lang.String p1, java.lang.String p2, java.lang.String p3);


	/**
	 * Ten arguments: a long, six Strings, two booleans and a final String, written (J, six
	 * Ljava/lang/String;, ZZ, Ljava/lang/String;)V. A change to the order here must be matched in
	 * both the native declaration and the table.
	 */
	public void onInviteAnswered (long p0, java.lang.String p1, java.lang.String p2, java.lang.String p3, java.lang.String p4, java.lang.String p5, java.lang.String p6, boolean p7, boolean p8, java.lang.String p9)
	{
		n_onInviteAnswered (p0, p1, p2, p3, p4, p5, p6, p7, p8, p9);
	}

	private native void n_onInviteAnswered (long p0, java.lang.String p1, java.lang.String p2, java.lang.String p3, java.lang.String p4, java.lang.String p5, java.lang.String p6, boolean p7, boolean p8, java.lang.String p9);


	public void onInviteBeginingForward (java.lang.String p0)
	{
		n_onInviteBeginingForward (p0);
	}

	private native void n_onInviteBeginingForward (java.lang.String p0);


	public void onInviteClosed (long p0, java.lang.String p1)
	{
		n_onInviteClosed (p0, p1);
	}

	private native void n_onInviteClosed (long p0, java.lang.String p1);


	/**
	 * Like the other single-long callbacks (onInviteTrying, onRemoteHold, onReferAccepted and
	 * more), its signature is (J)V.
	 */
	public void onInviteConnected (long p0)
	{
		n_onInviteConnected (p0);
	}

	private native void n_onInviteConnected (long p0);


	/**
	 * The one int sits between the five Strings and the final String, giving
	 * ...Ljava/lang/String;ILjava/lang/String;)V. Moving it would no longer match the registered
	 * descriptor.
	 */
	public void onInviteFailure (long p0, java.lang.String p1, java.lang.String p2, java.lang.String p3, java.lang.String p4, java.lang.String p5, int p6, java.lang.String p7)
	{
		n_onInviteFailure (p0, p1, p2, p3, p4, p5, p6, p7);
	}

	private native void n_onInviteFailure (long p0, java.lang.String p1, java.lang.String p2, java.lang.String p3, java.lang.String p4, java.lang.String p5, int p6, java.lang.String p7);


	/**
	 * Same parameter shape as onInviteAnswered, with a long, six Strings, two booleans and a
	 * String. The two differ only by name, and each has its own table entry and handler.
	 */
	public void onInviteIncoming (long p0, java.lang.String p1, java.lang.String p2, java.lang.String p3, java.lang.String p4, java.lang.String p5, java.lang.String p6, boolean p7, boolean p8, java.lang.String p9)
	{
		n_onInviteIncoming (p0, p1, p2, p3, p4, p5, p6, p7, p8, p9);
	}

	private native void n_onInviteIncoming (long p0, java.lang.String p1, java.lang.String p2, java.lang.String p3, java.lang.String p4, java.lang.String p5, java.lang.String p6, boolean p7, boolean p8, java.lang.String p9);


	public void onInviteRinging (long p0, java.lang.String p1, int p2, java.lang.String p3)
	{
		n_onInviteRinging (p0, p1, p2, p3);
	}

	private native void n_onInviteRinging (long p0, java.lang.String p1, int p2, java.lang.String p3);


	/**
	 * Three booleans come in a row after two Strings, shown as ZZZ in the signature. They are
	 * forwarded positionally, so their order is the only thing that tells them apart.
	 */
	public void onInviteSessionProgress (long p0, java.lang.String p1, java.lang.String p2, boolean p3, boolean p4, boolean p5, java.lang.String p6)
	{
		n_onInviteSessionProgress (p0, p1, p2, p3, p4, p5, p6);
	}

	private native void n_onInviteSessionProgress (long p0, java.lang.String p1, java.lang.String p2, boolean p3, boolean p4, boolean p5, java.lang.String p6);


	public void onInviteTrying (long p0)
	{
		n_onInviteTrying (p0);
	}

	private native void n_onInviteTrying (long p0);


	/**
	 * Has the same three-boolean run as onInviteSessionProgress, but after three Strings instead
	 * of two.
	 */
	public void onInviteUpdated (long p0, java.lang.String p1, java.lang.String p2, java.lang.String p3, boolean p4, boolean p5, boolean p6, java.lang.String p7)
	{
		n_onInviteUpdated (p0, p1, p2, p3, p4, p5, p6, p7);
	}

	private native void n_onInviteUpdated (long p0, java.lang.String p1, java.lang.String p2, java.lang.String p3, boolean p4, boolean p5, boolean p6, java.lang.String p7);


	public void onPlayFileFinished (long p0, java.lang.String p1)
	{
		n_onPlayFileFinished (p0, p1);
	}

	private native void n_onPlayFileFinished (long p0, java.lang.String p1);


	public void onPresenceOffline (java.lang.String p0, java.lang.String p1)
	{
		n_onPresenceOffline (p0, p1);
	}

	private native void n_onPresenceOffline (java.lang.String p0, java.lang.String p1);


	public void onPresenceOnline (java.lang.String p0, java.lang.String p1, java.lang.String p2)
	{
		n_onPresenceOnline (p0, p1, p2);
	}

	private native void n_onPresenceOnline (java.lang.String p0, java.lang.String p1, java.lang.String p2);


	public void onPresenceRecvSubscribe (long p0, java.lang.String p1, java.lang.String p2, java.lang.String p3)
	{
		n_onPresenceRecvSubscribe (p0, p1, p2, p3);
	}

	private native void n_onPresenceRecvSubscribe (long p0, java.lang.String p1, java.lang.String p2, java.lang.String p3);


	/**
	 * Unlike onAudioRawCallback, both ints come before the array and one int follows it, giving
	 * signature (JII[BI)V.
	 */
	public void onRTPPacketCallback (long p0, int p1, int p2, byte[] p3, int p4)
	{
		n_onRTPPacketCallback (p0, p1, p2, p3, p4);
	}

	private native void n_onRTPPacketCallback (long p0, int p1, int p2, byte[] p3, int p4);


	/**
	 * Starts with two longs, written JJ in the signature, followed by three Strings.
	 */
	public void onReceivedRefer (long p0, long p1, java.lang.String p2, java.lang.String p3, java.lang.String p4)
	{
		n_onReceivedRefer (p0, p1, p2, p3, p4);
	}

	private native void n_onReceivedRefer (long p0, long p1, java.lang.String p2, java.lang.String p3, java.lang.String p4);


	public void onReceivedSignaling (long p0, java.lang.String p1)
	{
		n_onReceivedSignaling (p0, p1);
	}

	private native void n_onReceivedSignaling (long p0, java.lang.String p1);


	/**
	 * Takes a long and an int, (JI)V. onSubscriptionFailure has the same shape and is bound
	 * separately by name.
	 */
	public void onRecvDtmfTone (long p0, int p1)
	{
		n_onRecvDtmfTone (p0, p1);
	}

	private native void n_onRecvDtmfTone (long p0, int p1);


	public void onRecvInfo (java.lang.String p0)
	{
		n_onRecvInfo (p0);
	}

	private native void n_onRecvInfo (java.lang.String p0);


	/**
	 * Two Strings precede the byte array and its trailing int, giving
	 * (JLjava/lang/String;Ljava/lang/String;[BI)V.
	 */
	public void onRecvMessage (long p0, java.lang.String p1, java.lang.String p2, byte[] p3, int p4)
	{
		n_onRecvMessage (p0, p1, p2, p3, p4);
	}

	private native void n_onRecvMessage (long p0, java.lang.String p1, java.lang.String p2, byte[] p3, int p4);


	public void onRecvNotifyOfSubscription (long p0, java.lang.String p1, byte[] p2, int p3)
	{
		n_onRecvNotifyOfSubscription (p0, p1, p2, p3);
	}

	private native void n_onRecvNotifyOfSubscription (long p0, java.lang.String p1, byte[] p2, int p3);


	public void onRecvOptions (java.lang.String p0)
	{
		n_onRecvOptions (p0);
	}

	private native void n_onRecvOptions (java.lang.String p0);


	/**
	 * Has no leading long. Six Strings come first, then the byte array, an int and a last String,
	 * written [BILjava/lang/String; in the signature.
	 */
	public void onRecvOutOfDialogMessage (java.lang.String p0, java.lang.String p1, java.lang.String p2, java.lang.String p3, java.lang.String p4, java.lang.String p5, byte[] p6, int p7, java.lang.String p8)
	{
		n_onRecvOutOfDialogMessage (p0, p1, p2, p3, p4, p5, p6, p7, p8);
	}

	private native void n_onRecvOutOfDialogMessage (java.lang.String p0, java.lang.String p1, java.lang.String p2, java.lang.String p3, java.lang.String p4, java.lang.String p5, byte[] p6, int p7, java.lang.String p8);


	public void onReferAccepted (long p0)
	{
		n_onReferAccepted (p0);
	}

	private native void n_onReferAccepted (long p0);


	public void onReferRejected (long p0, java.lang.String p1, int p2)
	{
		n_onReferRejected (p0, p1, p2);
	}

	private native void n_onReferRejected (long p0, java.lang.String p1, int p2);


	/**
	 * onRegisterFailure and onRegisterSuccess share the shape String, int, String, that is
	 * (Ljava/lang/String;ILjava/lang/String;)V.
	 */
	public void onRegisterFailure (java.lang.String p0, int p1, java.lang.String p2)
	{
		n_onRegisterFailure (p0, p1, p2);
	}

	private native void n_onRegisterFailure (java.lang.String p0, int p1, java.lang.String p2);


	public void onRegisterSuccess (java.lang.String p0, int p1, java.lang.String p2)
	{
		n_onRegisterSuccess (p0, p1, p2);
	}

	private native void n_onRegisterSuccess (java.lang.String p0, int p1, java.lang.String p2);


	public void onRemoteHold (long p0)
	{
		n_onRemoteHold (p0);
	}

	private native void n_onRemoteHold (long p0);


	/**
	 * A long and two Strings, then two booleans, ZZ, at the end of the list.
	 */
	public void onRemoteUnHold (long p0, java.lang.String p1, java.lang.String p2, boolean p3, boolean p4)
	{
		n_onRemoteUnHold (p0, p1, p2, p3, p4);
	}

	private native void n_onRemoteUnHold (long p0, java.lang.String p1, java.lang.String p2, boolean p3, boolean p4);


	/**
	 * Two longs, then a String, an int and a String. onSendMessageSuccess keeps the two leading
	 * longs but takes only the one String.
	 */
	public void onSendMessageFailure (long p0, long p1, java.lang.String p2, int p3, java.lang.String p4)
	{
		n_onSendMessageFailure (p0, p1, p2, p3, p4);
	}

	private native void n_onSendMessageFailure (long p0, long p1, java.lang.String p2, int p3, java.lang.String p4);


	public void onSendMessageSuccess (long p0, long p1, java.lang.String p2)
	{
		n_onSendMessageSuccess (p0, p1, p2);
	}

	private native void n_onSendMessageSuccess (long p0, long p1, java.lang.String p2);


	/**
	 * Has the same parameter shape as onInviteFailure, with the int just before the final String.
	 */
	public void onSendOutOfDialogMessageFailure (long p0, java.lang.String p1, java.lang.String p2, java.lang.String p3, java.lang.String p4, java.lang.String p5, int p6, java.lang.String p7)
	{
		n_onSendOutOfDialogMessageFailure (p0, p1, p2, p3, p4, p5, p6, p7);
	}

	private native void n_onSendOutOfDialogMessageFailure (long p0, java.lang.String p1, java.lang.String p2, java.lang.String p3, java.lang.String p4, java.lang.String p5, int p6, java.lang.String p7);


	public void onSendOutOfDialogMessageSuccess (long p0, java.lang.String p1, java.lang.String p2, java.lang.String p3, java.lang.String p4, java.lang.String p5)
	{
		n_onSendOutOfDialogMessageSuccess (p0, p1, p2, p3, p4, p5);
	}

	private native void n_onSendOutOfDialogMessageSuccess (long p0, java.lang.String p1, java.lang.String p2, java.lang.String p3, java.lang.String p4, java.lang.String p5);


	public void onSendingSignaling (long p0, java.lang.String p1)
	{
		n_onSendingSignaling (p0, p1);
	}

	private native void n_onSendingSignaling (long p0, java.lang.String p1);


	public void onStatistics (long p0, java.lang.String p1)
	{
		n_onStatistics (p0, p1);
	}

	private native void n_onStatistics (long p0, java.lang.String p1);


	public void onSubscriptionFailure (long p0, int p1)
	{
		n_onSubscriptionFailure (p0, p1);
	}

	private native void n_onSubscriptionFailure (long p0, int p1);


	public void onSubscriptionTerminated (long p0)
	{
		n_onSubscriptionTerminated (p0);
	}

	private native void n_onSubscriptionTerminated (long p0);


	public void onTransferRinging (long p0)
	{
		n_onTransferRinging (p0);
	}

	private native void n_onTransferRinging (long p0);


	public void onTransferTrying (long p0)
	{
		n_onTransferTrying (p0);
	}

	private native void n_onTransferTrying (long p0);


	/**
	 * Three ints come before the array and one after it, giving (JIII[BI)V, the longest int run of
	 * the raw-data callbacks.
	 */
	public void onVideoRawCallback (long p0, int p1, int p2, int p3, byte[] p4, int p5)
	{
		n_onVideoRawCallback (p0, p1, p2, p3, p4, p5);
	}

	private native void n_onVideoRawCallback (long p0, int p1, int p2, int p3, byte[] p4, int p5);


	/**
	 * onWaitingFaxMessage and onWaitingVoiceMessage share the shape of one String then four ints,
	 * (Ljava/lang/String;IIII)V, and reach different handlers only through their names.
	 */
	public void onWaitingFaxMessage (java.lang.String p0, int p1, int p2, int p3, int p4)
	{
		n_onWaitingFaxMessage (p0, p1, p2, p3, p4);
	}

	private native void n_onWaitingFaxMessage (java.lang.String p0, int p1, int p2, int p3, int p4);


	public void onWaitingVoiceMessage (java.lang.String p0, int p1, int p2, int p3, int p4)
	{
		n_onWaitingVoiceMessage (p0, p1, p2, p3, p4);
	}

	private native void n_onWaitingVoiceMessage (java.lang.String p0, int p1, int p2, int p3, int p4);

	/**
	 * Created on first use, so it stays null until monodroidAddReference is called. A raw
	 * ArrayList, it accepts any object, including null.
	 */
	private java.util.ArrayList refList;
	/**
	 * Keeps obj strongly reachable from this object until monodroidClearReferences runs.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Lazy creation means an instance that never receives a reference never allocates a list.
		if (refList == null)
			refList = new java.util.ArrayList ();
		// No duplicate check is made. Adding the same object twice stores it twice, and both
		// entries go only on the next clear.
		refList.add (obj);
	}

	/**
	 * Drops every held reference at once. The list itself is kept for later adds rather than set
	 * back to null.
	 */
	public void monodroidClearReferences ()
	{
		// The null check covers a clear before any add: the call is then a no-op instead of a
		// NullPointerException.
		if (refList != null)
			refList.clear ();
	}
}
