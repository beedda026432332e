// Stand-in for the ST Caplink host: a named setting of a device test step, edited in the host.
package com.telratec.st_caplink.spi.parameter;

public abstract class DeviceTestParameter implements Cloneable {

	private final String parameterName;

	protected DeviceTestParameter(String parameterName) {
		this.parameterName = parameterName;
	}

	public String getParameterName() {
		return parameterName;
	}

	// a parameter with the same setting, for the copy of a test step
	public DeviceTestParameter copy() {
		try {
			return (DeviceTestParameter) clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
