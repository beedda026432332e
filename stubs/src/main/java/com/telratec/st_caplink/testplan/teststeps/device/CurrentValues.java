// Stand-in for the ST Caplink host: a measured pair of values, shown as the test runs.
package com.telratec.st_caplink.testplan.teststeps.device;

import javax.measure.unit.Unit;

public record CurrentValues(double val1, String val1Str, Unit val1Unit, double val2, String val2Str, Unit val2Unit) {
}
