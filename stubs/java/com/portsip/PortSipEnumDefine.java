package com.portsip;

/**
 * Stand-in for the VoIP SDK's enum holder (not here): the audio devices it reports.
 */
public class PortSipEnumDefine
{
	public enum AudioDevice
	{
		SPEAKER_PHONE,
		WIRED_HEADSET,
		EARPIECE,
		BLUETOOTH,
		NONE
	}
}
