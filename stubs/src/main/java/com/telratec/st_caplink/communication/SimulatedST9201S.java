// Stand-in for the ST9201S HiPot tester: answers each command from the settings it was sent and from a simulated
// device under test (DUT). Setting (system property): st9201s.dut, the DUT's insulation resistance in ohm (1e9).
package com.telratec.st_caplink.communication;

import java.util.HashMap;
import java.util.Map;

class SimulatedST9201S {

	// status answered by :TEST:FETCH2?
	private static final int STOPPED = 0, TESTING = 1, TIME_UP = 2, OVER_HIGH = 3, UNDER_LOW = 4;

	// each function keeps its own settings
	private static final String[] FUNCTIONS = {"", "AC", "DC", "IR"};

	private final Map<String, String> settings = new HashMap<>();
	private int mode = 1; // 1 AC withstand, 2 DC withstand, 3 insulation resistance
	private int status = STOPPED;
	private long startNanos;
	private double voltage, value;

	// the answer to one line, or null
	synchronized String answer(String line) {
		if (line.equals("*IDN?")) {
			return "Simulated,ST9201S,1.0";
		} else if (line.startsWith(":ALLSET3 ")) {
			mode = Integer.parseInt(line.substring(9, line.indexOf(',')));
			return "OK";
		} else if (line.startsWith(":SOUR:SAFE:STEP 1:")) {
			// <function>:<setting> <value> or <function>:CHAN <n>:<state>
			String setting = line.substring(18);
			int cut = Math.max(setting.lastIndexOf(' '), setting.lastIndexOf(':'));
			settings.put(setting.substring(0, cut), setting.substring(cut + 1));
		} else if (line.equals(":SOUR:SAFE:START")) {
			status = TESTING;
			startNanos = System.nanoTime();
		} else if (line.equals(":SOUR:SAFE:STOP")) {
			status = STOPPED;
		} else if (line.equals(":TEST:FETCH2?")) {
			if (status == TESTING) {
				measure();
			}
			// the last reading stays on the display once the test has ended
			return status + "," + voltage + "," + value;
		}
		return null;
	}

	private void measure() {
		double seconds = (System.nanoTime() - startNanos) / 1e9;
		double ramp = setting("TIME:RAMP");
		double dut = Double.parseDouble(System.getProperty("st9201s.dut", "1e9"));
		voltage = seconds < ramp ? setting("LEV") * seconds / ramp : setting("LEV");
		// compared with the limits in ampere or ohm, answered in microampere or megaohm
		double measured = mode == 3 ? dut : voltage / dut;
		value = measured * (mode == 3 ? 1e-6 : 1e6);
		double high = setting("LIM:HIGH"), low = setting("LIM:LOW"), testTime = setting("TIME:TEST");
		if (high > 0 && measured > high) {
			status = OVER_HIGH;
		} else if (low > 0 && measured < low && seconds >= ramp) { // the low limit from the end of the ramp on
			status = UNDER_LOW;
		} else if (testTime > 0 && seconds >= ramp + testTime) { // a test time of 0 runs until stopped
			status = TIME_UP;
		}
	}

	private double setting(String name) {
		return Double.parseDouble(settings.getOrDefault(FUNCTIONS[mode] + ":" + name, "0"));
	}
}
