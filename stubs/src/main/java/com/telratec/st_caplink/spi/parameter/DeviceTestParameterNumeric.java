// Stand-in for the ST Caplink host: a number, kept in its base unit.
package com.telratec.st_caplink.spi.parameter;

import javax.measure.unit.Unit;

public class DeviceTestParameterNumeric extends DeviceTestParameter {

	private Double setValBase;
	private final Unit setUnit;

	// min, max and defaultVal in baseUnit; the host's editor keeps the value within min and max and shows it in setUnit
	public DeviceTestParameterNumeric(String parameterName, Unit baseUnit, double min, double max, double defaultVal, Unit setUnit) {
		super(parameterName);
		this.setValBase = defaultVal;
		this.setUnit = setUnit;
	}

	public Double getSetValBase() {
		return setValBase;
	}

	public void setSetValBase(double setValBase) {
		this.setValBase = setValBase;
	}

	public Unit getSetUnit() {
		return setUnit;
	}
}
