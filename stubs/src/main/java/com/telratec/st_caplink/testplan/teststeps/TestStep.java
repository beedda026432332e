// Stand-in for the ST Caplink host: a step of a test plan.
package com.telratec.st_caplink.testplan.teststeps;

import com.telratec.st_caplink.testplan.TestPlan;

public abstract class TestStep {

	private TestPlan testplan;

	public TestPlan getTestplan() {
		return testplan;
	}

	public void setTestplan(TestPlan testplan) {
		this.testplan = testplan;
	}

	// a step of the same class with copies of its settings, in the same test plan
	public abstract TestStep copy();
}
