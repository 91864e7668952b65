/*
 * Drives CpuMonitor through real samples taken 200 ms apart and compares the alarms that
 * AlarmRecorder captured, cut down to code, level and text. Each test builds its own recorder and
 * monitor from conf/sysmonitor.conf and primes CpuInfo's idle computation before the first check.
 */
package com.caltarex.sysmonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import alcatel.tess.hometop.gateways.utils.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** CpuMonitor with the sensitivity of conf/sysmonitor.conf, 5 samples. */
class CpuMonitorTest {

	final AlarmRecorder recorder;
	final CpuMonitor cpu;

	CpuMonitorTest() throws Exception {
		recorder = new AlarmRecorder();
		cpu = new CpuMonitor(recorder, new Config(new File("conf/sysmonitor.conf")));
		CpuInfo.getInstance().computeCpuIdle();
	}

	/** Checks that many samples, 200 ms apart, and returns the alarms raised so far. */
	List<String> sample(int times) throws Exception {
		for (int i = 0; i < times; i++) {
			Thread.sleep(200);
			cpu.check();
		}
		// The list holds every alarm raised so far, not just those of this call. Each alarm is cut
		// at " (Cpu load: ", whose figure varies, leaving text such as "80 2 Start cpu alarm" that
		// compares exactly.
		List<String> codes = new ArrayList<String>();
		for (String alarm : recorder.alarms)
			codes.add(alarm.substring(0, alarm.indexOf(" (Cpu load: ")));
		return codes;
	}

	@Test
	void alarmStartsAndStopsAfterSensitivitySamples() throws Exception {
		// An overload of -1 puts every sample over it and 100 puts none over it. With a
		// sensitivity of 5, four samples raise nothing and the fifth starts the alarm. Because the
		// list is cumulative, it still holds only the start after four quiet samples, and the
		// fifth adds the stop.
		cpu.setOverload(-1);
		assertEquals(0, sample(4).size());
		assertEquals("[80 2 Start cpu alarm]", sample(1).toString());
		cpu.setOverload(100);
		assertEquals(1, sample(4).size());
		assertEquals("[80 2 Start cpu alarm, 81 2 Stop cpu alarm]", sample(1).toString());
	}

	@Test
	void aLoweredSensitivityFiresAtTheNextSample() throws Exception {
		cpu.setOverload(-1);
		sample(3);
		// After three overloaded samples, lowering the sensitivity to 2 is expected to start the
		// alarm at the very next sample, without counting afresh.
		cpu.setSensitivity(2);
		assertEquals("[80 2 Start cpu alarm]", sample(1).toString());
	}

	@Test
	void fullLoadStartsTheAlarm() throws Exception {
		List<Process> busy = new ArrayList<Process>();
		try {
			// One yes process for each processor, its output discarded, keeps every CPU busy
			// through the five samples. The finally block destroys them even when the assertion
			// fails.
			for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++)
				busy.add(new ProcessBuilder("yes").redirectOutput(new File("/dev/null")).start());
			assertEquals("[80 2 Start cpu alarm]", sample(5).toString());
		} finally {
			for (Process process : busy)
				process.destroy();
		}
	}
}
