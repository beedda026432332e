/*
 * Runs one device test step on a safety tester by exchanging text commands over a DeviceInterface
 * and turns the replies into min, max and last results on the step. run() connects, lets
 * setCommonParameters send the step's settings (skipping those equal to the previous step's),
 * starts the output, then polls with ":TEST:FETCH2?" and hands each batch of replies to
 * addMeasValuesToTest on a new thread. The reply parser, the TimeCounter progress thread and the
 * event bus handlers share the min/max/last fields and the three atomic flags. The polling loop
 * ends only when a reply reports status 2 or a flag marks the test canceled.
 */
package com.telratec.st_caplink_st9201s;

import com.google.common.collect.Iterables;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.communication.DeviceInterface;
import com.telratec.st_caplink.gui.events.EventApplicationClosed;
import com.telratec.st_caplink.gui.events.EventTestPlanCanceled;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterBool;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterChannelSelect;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterList;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;
import com.telratec.st_caplink.testplan.teststeps.device.CurrentValues;
import com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep;
import com.telratec.st_caplink.testplan.teststeps.device.FinalDeviceTestResults;
import com.telratec.st_caplink.testplan.teststeps.device.HighVoltageTest;
import com.telratec.st_caplink.testplan.teststeps.device.InsulationResistanceTest;
import com.telratec.st_caplink.testplan.teststeps.device.InsulationResistanceWithDCModeTest;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.application.Platform;

import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import org.jscience.physics.amount.Amount;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance registers with the event bus in its constructor and unregisters in the finally
 * block of run, so one instance serves one run of one step.
 */
public class TestRunner implements Runnable {
    private static final transient Logger log = LoggerFactory.getLogger(TestRunner.class);
    protected final DeviceTestStep testStep;
    protected final DeviceInterface deviceInterface;
    /**
     * The extreme sentinels make the first tracked reading replace both maxVal and minVal; if
     * nothing is tracked, run swaps the untouched sentinel for the other one.
     */
    protected Double maxVal = -Double.MAX_VALUE;
    protected Double minVal = Double.MAX_VALUE;
    protected Double lastVal = -Double.MAX_VALUE;
    protected EventBus eventBus = ST_Caplink.getEventBus();
    /**
     * Atomic because the polling thread, the parser threads, TimeCounter and event bus callbacks
     * all read or write these flags.
     */
    protected AtomicBoolean testCanceled = new AtomicBoolean();
    protected AtomicBoolean testFailed = new AtomicBoolean();
    protected AtomicBoolean testTimeIsUp = new AtomicBoolean();
    /**
     * Null marks the first step of a sequence, so every setting is sent; otherwise unchanged
     * settings are not resent.
     */
    DeviceTestStep previousTeststep = null;
    protected String evaluationMode = "LAST";

    /**
     * English symbols keep '.' as the decimal separator whatever the default locale is, e.g.
     * 1234.5 with the scientific pattern formats as "1.2345E3".
     */
    DecimalFormatSymbols symbols = new DecimalFormatSymbols( Locale.ENGLISH );
    private final DecimalFormat scientificFormat = new DecimalFormat("0.#####E0", symbols);
    private final DecimalFormat decimalFormat = new DecimalFormat("0.#####", symbols);

    /**
     * Registering here, before run starts, lets cancel events arrive while the device is still
     * being configured.
     */
    public TestRunner(DeviceTestStep testStep, DeviceTestStep previousTeststep, DeviceInterface deviceInterface) {
        eventBus.register(this);
        this.testStep = testStep;
        this.deviceInterface = deviceInterface;
        this.previousTeststep = previousTeststep;
    }

    @Override
    public void run() {
        try {
            deviceInterface.connectToInterface();
            testStep.setTestStatus("Preparing Device...");
            // Flags are cleared before configuring so a stale cancel or time-up from an earlier
            // use does not end the loop at once.
            testTimeIsUp.set(false);
            testCanceled.set(false);
            testFailed.set(false);
            setParametersForTest();
            testStep.setTestStatus("Running...");
            evaluationMode = testStep.getEvaluatedValueMode();

            // TimeCounter only drives the progress bar; it never sets testTimeIsUp, so the loop
            // below ends on a status 2 reply or a cancel, not on the local clock.
            TimeCounter timeCounter = new TimeCounter();
            deviceInterface.sendMessage(":SOUR:SAFE:START");
            timeCounter.start();
            while (!testCanceled.get() && !testTimeIsUp.get()) {
                // The inner wait resends the query after about 200 one-millisecond sleeps without
                // a reply and keeps waiting until any message is queued.
                deviceInterface.sendMessage(":TEST:FETCH2?");
                int timeout = 200;
                while (deviceInterface.getAllMessages().size() == 0) {
                    try {
                        Thread.sleep(1);
                        if (--timeout == 0) {
                            deviceInterface.sendMessage(":TEST:FETCH2?");
                            timeout = 200;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Parsing runs on its own thread so polling can continue; addMeasValuesToTest is
                // synchronized, so these threads parse one after another.
                new Thread(() -> addMeasValuesToTest()).start();
            }
            // Drains replies that were still queued when the loop exited, including ones a spawned
            // parser had not yet taken.
            addMeasValuesToTest();

            // Example: readings 3 and 5 give min 3 and max 5; if no reading was tracked, both end
            // as -Double.MAX_VALUE.
            if (minVal == Double.MAX_VALUE)
                minVal = maxVal;
            if (maxVal == -Double.MAX_VALUE)
                maxVal = minVal;

            // The stored value is joined with the micro form of the base unit, parsed as an Amount
            // and converted back, so a reading of 1500 becomes 0.0015 base units.
            if (testStep instanceof HighVoltageTest) {
                log.info("HighVoltageTest\nMin: " + Amount.valueOf(minVal + SI.MICRO(testStep.getVal1BaseUnit()).toString()).doubleValue(testStep.getVal1BaseUnit()) +
                        ", Max: " + Amount.valueOf(maxVal + SI.MICRO(testStep.getVal1BaseUnit()).toString()).doubleValue(testStep.getVal1BaseUnit()));
                testStep.setFinalTestResult(new FinalDeviceTestResults(!testCanceled.get() && !testFailed.get(), Amount.valueOf(minVal + SI.MICRO(testStep.getVal1BaseUnit()).toString()).doubleValue(testStep.getVal1BaseUnit()),
                        Amount.valueOf(maxVal + SI.MICRO(testStep.getVal1BaseUnit()).toString()).doubleValue(testStep.getVal1BaseUnit()), Amount.valueOf(lastVal + SI.MICRO(testStep.getVal1BaseUnit()).toString()).doubleValue(testStep.getVal1BaseUnit()),
                        evaluationMode, testStep.getVal1BaseUnit(), testStep.getTestplan().getRunID(), ST_Caplink.getCurrentUser()));
            } else if (testStep instanceof InsulationResistanceTest) {
                // Insulation readings are taken as mega of the base unit, so 2.5 becomes 2500000
                // base units.
                testStep.setFinalTestResult(new FinalDeviceTestResults(!testCanceled.get() && !testFailed.get(), Amount.valueOf(minVal + SI.MEGA(testStep.getVal1BaseUnit()).toString()).doubleValue(testStep.getVal1BaseUnit()),
                        Amount.valueOf(maxVal + SI.MEGA(testStep.getVal1BaseUnit()).toString()).doubleValue(testStep.getVal1BaseUnit()), Amount.valueOf(lastVal + SI.MEGA(testStep.getVal1BaseUnit()).toString()).doubleValue(testStep.getVal1BaseUnit()),
                        evaluationMode, testStep.getVal1BaseUnit(), testStep.getTestplan().getRunID(), ST_Caplink.getCurrentUser()));
            } else if (testStep instanceof InsulationResistanceWithDCModeTest) {
                // In DC mode the tracked values are the resistances computed in
                // addMeasValuesToTest, already in the base unit, so conversion does not rescale
                // them.
                log.info("Canceled: " + testCanceled.get() + ", Failed: " + testFailed.get() + ", TestTimeIsUp: " + testTimeIsUp.get());
                log.info("Res. Values: " + Amount.valueOf(minVal + testStep.getVal1BaseUnit().toString()).doubleValue(testStep.getVal1BaseUnit()) + " " + Amount.valueOf(maxVal + testStep.getVal1BaseUnit().toString()).doubleValue(testStep.getVal1BaseUnit()));
                testStep.setFinalTestResult(new FinalDeviceTestResults(!testCanceled.get() && !testFailed.get(), Amount.valueOf(minVal + testStep.getVal1BaseUnit().toString()).doubleValue(testStep.getVal1BaseUnit()),
                        Amount.valueOf(maxVal + testStep.getVal1BaseUnit().toString()).doubleValue(testStep.getVal1BaseUnit()), Amount.valueOf(lastVal + testStep.getVal1BaseUnit().toString()).doubleValue(testStep.getVal1BaseUnit()),
                        evaluationMode, testStep.getVal1BaseUnit(), testStep.getTestplan().getRunID(), ST_Caplink.getCurrentUser()));
            }

        } catch (Exception e) {
            // Any exception, including a missing parameter during setup, ends here with a failed
            // result built from the raw min and max and no last value.
            e.printStackTrace();
            testStep.setTestStatus("Connection Lost");
            testStep.setFinalTestResult(new FinalDeviceTestResults(false, minVal, maxVal, testStep.getVal1BaseUnit(), testStep.getTestplan().getRunID(), ST_Caplink.getCurrentUser()));
        } finally {
            // Runs on success and on failure, so the output is always stopped, the interface
            // closed and the event subscription removed.
            deviceInterface.sendMessage(":SOUR:SAFE:STOP");
            deviceInterface.disconnectToInterface();
            eventBus.unregister(this);
        }
    }

    /**
     * Each reply is "status, val2, val1" after trimming and dropping the first '+', e.g. "1,
     * +1.234E+03, +5.67E-01" gives status 1, val2 1234.0 and val1 0.567.
     */
    public synchronized void addMeasValuesToTest() {
        ArrayList<String> tempMessages = new ArrayList<>();
        // Works on a snapshot so replies appended during parsing stay queued for the next call.
        tempMessages.addAll(deviceInterface.getAllMessages());
        for (String msg : tempMessages) {
            try {
                String[] tempValues = msg.split(",");
                for (int i = 0; i < tempValues.length; i++) {
                    tempValues[i] = tempValues[i].trim().replaceFirst("\\+", "");
                }
                double val1 = Double.parseDouble(tempValues[2]);
                double val2 = Double.parseDouble(tempValues[1].replace(" ", "").replace("0,", "0.0"));

                // Looked up per reply; if the step has no "Voltage" parameter the exception is
                // caught below and the reply is dropped without effect.
                Double setVoltage = getNumDeviceTestParameterValFromTeststep(testStep, "Voltage");
                int status = Integer.parseInt(tempValues[0]);
                boolean skipEvaluation = false;
                // In DC mode the raw value is not evaluated once the voltage is within 5% of the set voltage
                if (testStep instanceof InsulationResistanceWithDCModeTest) {
                    // Example: set voltage 1000 gives a threshold of 950, so a reply with val2 960
                    // and status 1 is left out of the raw tracking.
                    if (val2 > (setVoltage - (setVoltage / 100 * 5))) {
                        if (status == 1) skipEvaluation = true;
                    }
                }


                if (!skipEvaluation) {

                    // minVal is lowered only while it is positive, so after a zero or negative
                    // value is stored it no longer changes.
                    if (val1 > maxVal) {
                        maxVal = val1;
                    }
                    if (val1 < minVal && minVal > 0) {
                        minVal = val1;
                    }
                    lastVal = val1;
                }
                // Platform.runLater defers adding the reading to the step's live list to the
                // JavaFX application thread.
                if (testStep instanceof HighVoltageTest) {
                    Platform.runLater(() -> testStep.getCurrentValues().add(new CurrentValues(val1, tempValues[2], SI.MICRO(testStep.getVal1BaseUnit()), val2, scientificFormat.format( val2 ), testStep.getVal2BaseUnit())));
                } else if (testStep instanceof InsulationResistanceTest) {
                    Platform.runLater(() -> testStep.getCurrentValues().add(new CurrentValues(val1, tempValues[2], SI.MEGA(testStep.getVal1BaseUnit()), val2, scientificFormat.format(val2) , testStep.getVal2BaseUnit())));
                } else if (testStep instanceof InsulationResistanceWithDCModeTest) {
                    log.info("Values Raw: val1: " + val1 + ", val2: " + val2);

                    // val1 is divided by one million before dividing val2 by it, e.g. val2 500 and
                    // val1 0.5 give 500 / 0.0000005 = 1.0E9, shown as "1E9".
                    double val1InBase = val1 / 1000000;
                    double calcRes = val2 / val1InBase;
                    double lowerLimitInOhm = testStep.getLowerLimitValue();
                    double upperLimitInOhm = testStep.getUpperLimitValue();
                    log.info("Val1InBase: " + val1InBase + ", Val2: " + val2 + ", CalcRes: " + calcRes);

                    String calcResStr =  scientificFormat.format( calcRes);
                    log.info("Scientific format calcResStr: " + calcResStr);

                    log.info("val1 baseunit: " + testStep.getVal1BaseUnit() + ", val2 baseunit: " + testStep.getVal2BaseUnit());
                    Platform.runLater(() -> testStep.getCurrentValues().add(new CurrentValues(calcRes, calcResStr, testStep.getVal1BaseUnit(), val2, scientificFormat.format(val2), testStep.getVal2BaseUnit())));

                    // Example: set voltage 1000 gives a threshold of 990. An upper limit of zero
                    // or less disables the upper check, and a violation sets both flags so the
                    // polling loop stops.
                    boolean underLowerLimit = calcRes < lowerLimitInOhm;
                    // The calculated resistance is only evaluated once the voltage is within 1% of the set voltage
                    if (val2 > (setVoltage - (setVoltage / 100 * 1))) {
                        if (calcRes > maxVal) {
                            maxVal = calcRes;
                        }
                        if (calcRes < minVal && minVal > 0) {
                            minVal = calcRes;
                        }
                        lastVal = calcRes;
                        if (underLowerLimit || (upperLimitInOhm > 0 && (calcRes > upperLimitInOhm)) ) {
                            log.info("Failed! Value: " + calcRes + ", Limits: Low:" + lowerLimitInOhm + ", Up:" + upperLimitInOhm);
                            log.info("underLowerLimit: " + underLowerLimit);
                            testFailed.set(true);
                            testCanceled.set(true);
                        }
                    }
                }


                log.info("Status: " + status);

                // Status 1 continues the test, status 2 ends it normally, and any other value,
                // e.g. 3, marks it failed and canceled.
                if (status == 2) { //Time is up status
                    testTimeIsUp.set(true);
                } else {
                    if (status != 1) {
                        testFailed.set(true);
                        testCanceled.set(true);
                    }
                }

            } catch (Exception e) {
                // A malformed reply, such as one with fewer than three fields, is skipped here but
                // still removed below with the rest of the snapshot.
                e.printStackTrace();
            }

        }
        // Removes exactly the parsed replies, leaving any that arrived meanwhile.
        deviceInterface.getAllMessages().removeAll(tempMessages);
    }

    private void setParametersForTest() {
        setCommonParameters();
    }

    /**
     * Every numeric parameter except "ARC" must exist on the step; a missing one throws, which run
     * reports as a lost connection.
     */
    private void setCommonParameters() {
        log.info("Set common parameters");
        log.info("Available parameters: " + testStep.getTestParameters().stream().map(DeviceTestParameter::getParameterName).collect(Collectors.joining(", ")));
        // Insulation steps use "IR", high-voltage steps take their "Function" list choice, and
        // DC-mode steps use "DC".
        String function = testStep instanceof InsulationResistanceTest ? "IR" : "DC";
        if (testStep instanceof HighVoltageTest) {
            function = getStrDeviceTestParameterValFromTeststep(testStep, "Function");
        }
        Double lowerLimit = getNumDeviceTestParameterValFromTeststep(testStep, "Lower Limit");
        Double upperLimit = getNumDeviceTestParameterValFromTeststep(testStep, "Upper Limit");
        Double voltage = getNumDeviceTestParameterValFromTeststep(testStep, "Voltage");
        Double time = getNumDeviceTestParameterValFromTeststep(testStep, "Time");
        Double rampUp = getNumDeviceTestParameterValFromTeststep(testStep, "Ramp Up");
        Double rampDown = getNumDeviceTestParameterValFromTeststep(testStep, "Ramp Down");
        // ARC is optional; its lookup failure is caught so the default 0.0 remains.
        Double arc = 0.0;
        try {
            arc = getNumDeviceTestParameterValFromTeststep(testStep, "ARC");
        } catch (Exception e) {
            log.info("No ARC Val defined");
        }

        DeviceTestParameterChannelSelect deviceTestParameterChannelSelect = (DeviceTestParameterChannelSelect) Iterables.tryFind(testStep.getTestParameters(), parameter -> "Channel".equals(parameter.getParameterName())).orNull();
        String channelStr = "";
        if (deviceTestParameterChannelSelect != null) {
            channelStr = deviceTestParameterChannelSelect.getChannelStr();
        }

        // These defaults apply when there is no previous step. prevArc stays 0.0 in every case, so
        // ARC is resent whenever the current arc is not 0.0.
        String prevFunction = "";
        Double prevLowerLimit = 0.0;
        Double prevUpperLimit = 0.0;
        Double prevVoltage = 0.0;
        Double prevTime = 0.0;
        Double prevRampUp = 0.0;
        Double prevRampDown = 0.0;
        Double prevArc = 0.0;
        String prevChannelStr = "";
        if (previousTeststep != null) {
            if (previousTeststep instanceof HighVoltageTest) {
                prevFunction = getStrDeviceTestParameterValFromTeststep(previousTeststep, "Function");
            }
            prevLowerLimit = getNumDeviceTestParameterValFromTeststep(previousTeststep, "Lower Limit");
            prevUpperLimit = getNumDeviceTestParameterValFromTeststep(previousTeststep, "Upper Limit");
            prevVoltage = getNumDeviceTestParameterValFromTeststep(previousTeststep, "Voltage");
            prevTime = getNumDeviceTestParameterValFromTeststep(previousTeststep, "Time");
            prevRampUp = getNumDeviceTestParameterValFromTeststep(previousTeststep, "Ramp Up");
            prevRampDown = getNumDeviceTestParameterValFromTeststep(previousTeststep, "Ramp Down");
            prevArc = 0.0;
            DeviceTestParameterChannelSelect prevDeviceTestParameterChannelSelect = (DeviceTestParameterChannelSelect) Iterables.tryFind(previousTeststep.getTestParameters(), parameter -> "Channel".equals(parameter.getParameterName())).orNull();
            if (prevDeviceTestParameterChannelSelect != null) {
                prevChannelStr = prevDeviceTestParameterChannelSelect.getChannelStr();
            }
        }


        try {
            boolean allsetSent = false;
            // A mode-setting command goes out when a high-voltage or DC-mode step follows nothing,
            // a different function, or an insulation step; its first field is 1 for "AC" and 2 for
            // "DC".
            if ((testStep instanceof HighVoltageTest || testStep instanceof InsulationResistanceWithDCModeTest) && (previousTeststep == null || !(function.equals(prevFunction)) || previousTeststep instanceof InsulationResistanceTest)) {
                if (function.equals("AC")) {
                    deviceInterface.sendMessage(":ALLSET3 1,0,0,0,0,0,0,0,0,0,0,0");
                    allsetSent = true;
                } else if (function.equals("DC")) {
                    deviceInterface.sendMessage(":ALLSET3 2,0,0,0,0,0,0,0,0,0,0,0");
                    allsetSent = true;
                }
            } else if (testStep instanceof InsulationResistanceTest && (previousTeststep == null || previousTeststep instanceof HighVoltageTest) || previousTeststep instanceof InsulationResistanceWithDCModeTest) {
                deviceInterface.sendMessage(":ALLSET3 3,0,0,0,0,0,0,0,0,0,0,0");
                allsetSent = true;
                function = "IR";
            }

            // After the mode command the code waits 100 ms and then until any reply arrives, then
            // clears the queue so that reply is not later parsed as a measurement.
            if (allsetSent) {
                Thread.sleep(100);
                while (deviceInterface.getAllMessages().size() == 0) {
                    try {
                        Thread.sleep(1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                deviceInterface.getAllMessages().clear();
            }
            // Each setting is skipped only when a previous step exists with the same function and
            // the same value, e.g. voltage 500 after 500 in the same function is not resent; sent
            // commands are spaced 100 ms apart.
            if (!(previousTeststep != null && function.equals(prevFunction) && voltage.equals(prevVoltage))) {
                deviceInterface.sendMessage(":SOUR:SAFE:STEP 1:" + function + ":LEV " + voltage);
                Thread.sleep(100);
            }



            // DC-mode steps send both device limits as 0.0 every time because their limits are
            // checked in addMeasValuesToTest against the computed resistance.
            if (!(testStep instanceof InsulationResistanceWithDCModeTest)) {
                if (!(previousTeststep != null && function.equals(prevFunction) && upperLimit.equals(prevUpperLimit))) {
                    deviceInterface.sendMessage(":SOUR:SAFE:STEP 1:" + function + ":LIM:HIGH " + upperLimit);
                    Thread.sleep(100);
                }
                if (!(previousTeststep != null && function.equals(prevFunction) && lowerLimit.equals(prevLowerLimit))) {
                    deviceInterface.sendMessage(":SOUR:SAFE:STEP 1:" + function + ":LIM:LOW " + lowerLimit);
                    Thread.sleep(100);
                }
            } else {
                deviceInterface.sendMessage(":SOUR:SAFE:STEP 1:" + function + ":LIM:HIGH 0.0");
                Thread.sleep(100);
                deviceInterface.sendMessage(":SOUR:SAFE:STEP 1:" + function + ":LIM:LOW 0.0");
                Thread.sleep(100);
            }


            // Ramp times are sent only when both are non-zero; otherwise both go out as 0, e.g.
            // ramp up 2 with ramp down 0 sends 0 and 0.
            if (rampUp != 0 && rampDown != 0) {
                if (!(previousTeststep != null && function.equals(prevFunction) && rampUp.equals(prevRampUp) && rampDown.equals(prevRampDown))) {
                    deviceInterface.sendMessage(":SOUR:SAFE:STEP 1:" + function + ":TIME:RAMP " + rampUp);
                    Thread.sleep(100);
                    deviceInterface.sendMessage(":SOUR:SAFE:STEP 1:" + function + ":TIME:FALL " + rampDown);
                    Thread.sleep(100);
                }
            } else {
                if (!(previousTeststep != null && function.equals(prevFunction) && rampUp.equals(prevRampUp) && rampDown.equals(prevRampDown))) {
                    deviceInterface.sendMessage(":SOUR:SAFE:STEP 1:" + function + ":TIME:RAMP 0");
                    Thread.sleep(100);
                    deviceInterface.sendMessage(":SOUR:SAFE:STEP 1:" + function + ":TIME:FALL 0");
                    Thread.sleep(100);
                }
            }


            if (!(previousTeststep != null && function.equals(prevFunction) && time.equals(prevTime))) {
                // A time of 999 or more is sent as 0; TimeCounter still uses the full time for
                // progress.
                if (time >= 999.0) {
                    deviceInterface.sendMessage(":SOUR:SAFE:STEP 1:" + function + ":TIME:TEST 0");
                } else {
                    deviceInterface.sendMessage(":SOUR:SAFE:STEP 1:" + function + ":TIME:TEST " + time);
                }
                Thread.sleep(100);
            }

            if (!(previousTeststep != null && function.equals(prevFunction) && arc.equals(prevArc))) {
                deviceInterface.sendMessage(":SOUR:SAFE:STEP 1:" + function + ":LIM:ARC " + arc);
                Thread.sleep(100);
            }

            if (deviceTestParameterChannelSelect != null) {
                if (!(previousTeststep != null && function.equals(prevFunction) && channelStr.equals(prevChannelStr))) {
                    log.info("teststep: " + channelStr + ", prevTeststep: " + prevChannelStr);
                    // One character per channel, numbered from 1: the first marker sends LOW, the
                    // second HIGH and any other OPEN, e.g. first marker, second marker, other
                    // gives channels 1 LOW, 2 HIGH, 3 OPEN.
                    for (int i = 1; i < channelStr.length() + 1; i++) {
                        if (channelStr.charAt(i - 1) == '\u2610') {
                            deviceInterface.sendMessage(":SOUR:SAFE:STEP 1:" + function + ":CHAN " + i + ":LOW");
                        } else if (channelStr.charAt(i - 1) == '\u25a0') {
                            deviceInterface.sendMessage(":SOUR:SAFE:STEP 1:" + function + ":CHAN " + i + ":HIGH");
                        } else {
                            deviceInterface.sendMessage(":SOUR:SAFE:STEP 1:" + function + ":CHAN " + i + ":OPEN");
                        }
                        Thread.sleep(100);
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the stop command before setting the flag, even when called with false; run sees the
     * flag on its next loop check.
     */
    public void setTestCanceled(boolean testCanceled) {
        deviceInterface.sendMessage(":SOUR:SAFE:STOP");
        this.testCanceled.set(testCanceled);
    }

    @Subscribe
    public void appClosed(EventApplicationClosed eventApplicationClosed) {
        // setTestCanceled sends the stop command again, so the device receives it twice.
        deviceInterface.sendMessage(":SOUR:SAFE:STOP");
        setTestCanceled(true);
    }

    @Subscribe
    public void testPlanCanceled(EventTestPlanCanceled eventTestPlanCanceled) {
        // Any instance still registered reacts, so a running step is stopped and its result marked
        // unsuccessful.
        log.info("EventTestPlanCanceled");
        deviceInterface.sendMessage(":SOUR:SAFE:STOP");
        setTestCanceled(true);
    }

    /**
     * Each lookup takes the first parameter with the exact name; an absent parameter gives a
     * NullPointerException and one of another type a ClassCastException.
     */
    private String getStrDeviceTestParameterValFromTeststep(DeviceTestStep teststep, String parameterName) {
        return ((DeviceTestParameterList) Iterables.tryFind(teststep.getTestParameters(), parameter -> parameterName.equals(parameter.getParameterName())).orNull()).getChosenVal();
    }

    /**
     * Same lookup as above, returning the boolean value of a DeviceTestParameterBool.
     */
    private boolean getBoolDeviceTestParameterValFromTeststep(DeviceTestStep teststep, String parameterName) {
        return ((DeviceTestParameterBool) Iterables.tryFind(teststep.getTestParameters(), parameter -> parameterName.equals(parameter.getParameterName())).orNull()).isVal();
    }

    /**
     * Returns the set value in the base unit, which every numeric setting and limit above uses.
     */
    private Double getNumDeviceTestParameterValFromTeststep(DeviceTestStep teststep, String parameterName) {
        return ((DeviceTestParameterNumeric) Iterables.tryFind(teststep.getTestParameters(), parameter -> parameterName.equals(parameter.getParameterName())).orNull()).getSetValBase();
    }

    /**
     * Same lookup as above, returning the unit chosen for the numeric parameter instead of its
     * value.
     */
    private Unit getUnitDeviceTestParameterValFromTeststep(DeviceTestStep teststep, String parameterName) {
        return ((DeviceTestParameterNumeric) Iterables.tryFind(teststep.getTestParameters(), parameter -> parameterName.equals(parameter.getParameterName())).orNull()).getSetUnit();
    }

    /**
     * Inner thread that reads the outer step and flags; it spins without sleeping until the set
     * time passes or the test is canceled or failed.
     */
    public class TimeCounter extends Thread {
        @Override
        public void run() {
            double lastProgressUpdatePercent = 0;

            double testTime = getNumDeviceTestParameterValFromTeststep(testStep, "Time") * 1000; //in ms
            long startTime = System.nanoTime();
            long passedTime = 0;
            while (passedTime <= testTime && !testCanceled.get() && !testFailed.get()) {
                double progressUpdatePercent = passedTime / (testTime / 100);
                // Progress is pushed only after it moves more than one percentage point, e.g. a 10
                // s test first updates at 101 ms elapsed with a value of 0.0101.
                if ((progressUpdatePercent - lastProgressUpdatePercent) > 1) {
                    lastProgressUpdatePercent = passedTime / (testTime / 100);
                    testStep.setProgressProperty(lastProgressUpdatePercent / 100);
                }
                passedTime = (System.nanoTime() - startTime) / 1000000;
            }
            // Set to complete on every exit, including cancel and failure.
            testStep.setProgressProperty(1);
        }
    }
}
