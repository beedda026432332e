// Stand-in for the ST Caplink host: manages the test plans and their steps.
package com.telratec.st_caplink.testplan;

import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.testplan.teststeps.TestStep;

public class TestPlanManager {

	private static final TestPlanManager instance = new TestPlanManager();

	public static TestPlanManager getInstance() {
		return instance;
	}

	// a copy of the step with copies of its parameters, in the same test plan, kept in the store of test steps
	public TestStep createCopyOfTestStep(TestStep testStep) {
		TestStep copy = testStep.copy();
		ST_Caplink.getTheDAOFactory().saveTestStep(copy);
		return copy;
	}
}
