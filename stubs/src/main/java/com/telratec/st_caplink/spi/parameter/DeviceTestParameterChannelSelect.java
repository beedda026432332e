// Stand-in for the ST Caplink host: the state of each channel, one character a channel:
// U+25A0 high, U+2610 low, anything else open.
package com.telratec.st_caplink.spi.parameter;

public class DeviceTestParameterChannelSelect extends DeviceTestParameter {

	private String channelStr;

	public DeviceTestParameterChannelSelect(String parameterName, String channelStr) {
		super(parameterName);
		this.channelStr = channelStr;
	}

	public String getChannelStr() {
		return channelStr;
	}

	public void setChannelStr(String channelStr) {
		this.channelStr = channelStr;
	}
}
