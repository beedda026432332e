// Stand-in for the ST Caplink host: a parameter that is on or off.
package com.telratec.st_caplink.spi.parameter;

public class DeviceTestParameterBool extends DeviceTestParameter {

	private final boolean val;

	public DeviceTestParameterBool(String parameterName, boolean val) {
		super(parameterName);
		this.val = val;
	}

	public boolean isVal() {
		return val;
	}
}
