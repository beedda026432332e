// Stand-in for the ST Caplink host: its store of test steps.
package com.telratec.st_caplink.dao;

import com.telratec.st_caplink.testplan.teststeps.TestStep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DAOFactory {

	private final List<TestStep> testSteps = Collections.synchronizedList(new ArrayList<>());

	public void saveTestStep(TestStep testStep) {
		testSteps.add(testStep);
	}

	// null is no step: nothing is removed
	public void deleteTestStep(TestStep testStep) {
		testSteps.remove(testStep);
	}
}
