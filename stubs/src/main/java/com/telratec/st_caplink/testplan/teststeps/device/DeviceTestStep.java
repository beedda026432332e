// Stand-in for the ST Caplink host: a test step that a device plug-in runs. The host reads status, values and result back.
package com.telratec.st_caplink.testplan.teststeps.device;

import com.telratec.st_caplink.spi.DevicePluginProvider;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;
import com.telratec.st_caplink.testplan.teststeps.TestStep;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.measure.unit.Unit;

public abstract class DeviceTestStep extends TestStep {

	public enum DeviceTestType { HIGHVOLTAGE, INSULATIONRESISTANCE, INSULATIONRESISTANCEWITHDCMODE }

	private final DeviceTestType deviceTestType;
	private final Unit val1BaseUnit, val2BaseUnit;
	private final List<DeviceTestParameter> testParameters = new ArrayList<>();
	private final ObservableList<CurrentValues> currentValues = FXCollections.observableArrayList();
	private volatile String testStatus = "";
	private volatile double progress;
	private volatile FinalDeviceTestResults finalTestResult;

	protected DeviceTestStep(DeviceTestType deviceTestType, Unit val1BaseUnit, Unit val2BaseUnit) {
		this.deviceTestType = deviceTestType;
		this.val1BaseUnit = val1BaseUnit;
		this.val2BaseUnit = val2BaseUnit;
	}

	private static DeviceTestStep create(DeviceTestType type) {
		return switch (type) {
			case HIGHVOLTAGE -> new HighVoltageTest();
			case INSULATIONRESISTANCE -> new InsulationResistanceTest();
			case INSULATIONRESISTANCEWITHDCMODE -> new InsulationResistanceWithDCModeTest();
		};
	}

	// the plug-in's parameters, then the host's own limits in the first base unit
	public static DeviceTestStep getDeviceTestStep(DeviceTestType type, DevicePluginProvider provider) {
		DeviceTestStep step = create(type);
		step.testParameters.addAll(provider.getDeviceParameter(step));
		step.testParameters.add(new DeviceTestParameterNumeric("Lower Limit", step.val1BaseUnit, 0, Double.MAX_VALUE, 0, step.val1BaseUnit));
		step.testParameters.add(new DeviceTestParameterNumeric("Upper Limit", step.val1BaseUnit, 0, Double.MAX_VALUE, 0, step.val1BaseUnit));
		return step;
	}

	@Override
	public DeviceTestStep copy() {
		DeviceTestStep copy = create(deviceTestType);
		copy.setTestplan(getTestplan());
		testParameters.forEach(parameter -> copy.testParameters.add(parameter.copy()));
		return copy;
	}

	public List<DeviceTestParameter> getTestParameters() {
		return testParameters;
	}

	public Unit getVal1BaseUnit() {
		return val1BaseUnit;
	}

	public Unit getVal2BaseUnit() {
		return val2BaseUnit;
	}

	public double getLowerLimitValue() {
		return getLimit("Lower Limit");
	}

	public double getUpperLimitValue() {
		return getLimit("Upper Limit");
	}

	private double getLimit(String parameterName) {
		return testParameters.stream().filter(parameter -> parameterName.equals(parameter.getParameterName()))
				.map(parameter -> ((DeviceTestParameterNumeric) parameter).getSetValBase()).findFirst().orElseThrow();
	}

	// the host's default; its editor may choose another
	public String getEvaluatedValueMode() {
		return "LAST";
	}

	public String getTestStatus() {
		return testStatus;
	}

	public void setTestStatus(String testStatus) {
		this.testStatus = testStatus;
	}

	// from 0 to 1, shown in the host's progress bar
	public void setProgressProperty(double progress) {
		this.progress = progress;
	}

	// changed on the JavaFX application thread only
	public ObservableList<CurrentValues> getCurrentValues() {
		return currentValues;
	}

	public FinalDeviceTestResults getFinalTestResult() {
		return finalTestResult;
	}

	public void setFinalTestResult(FinalDeviceTestResults finalTestResult) {
		this.finalTestResult = finalTestResult;
	}
}
