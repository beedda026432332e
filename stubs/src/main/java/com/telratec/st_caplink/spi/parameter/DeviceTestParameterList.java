// Stand-in for the ST Caplink host: a parameter chosen from a list of values.
package com.telratec.st_caplink.spi.parameter;

import java.util.List;

public class DeviceTestParameterList extends DeviceTestParameter {

	private String chosenVal;

	// the host's editor offers the values
	public DeviceTestParameterList(String parameterName, List<String> values, String chosenVal, boolean editable) {
		super(parameterName);
		this.chosenVal = chosenVal;
	}

	public String getChosenVal() {
		return chosenVal;
	}

	public void setChosenVal(String chosenVal) {
		this.chosenVal = chosenVal;
	}
}
