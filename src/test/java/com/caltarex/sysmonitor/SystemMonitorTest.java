/*
 * Starts one AlarmRecorder, as a SystemMonitor, on a copy of the configuration whose check periods
 * are all 1 second. Because the tests share it, @Order runs them in sequence: the monitors must be
 * running, a rewritten key must reach its monitor, the statistics must match /proc, and stop must
 * come last. running finds the monitor threads by scanning every live thread for Monitor
 * instances.
 */
package com.caltarex.sysmonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** SystemMonitor as main joins it: started once, retuned, read and stopped in that order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SystemMonitorTest {

	@TempDir
	static File dir;
	static File conf;
	static AlarmRecorder monitor;

	static final String[] PERIODS = { "cpucheck.period", "1", "memcheck.period", "1", "diskcheck.period", "1",
			"netcheck.period", "1", "threadcheck.period", "1", "openfilescheck.period", "1" };

	@BeforeAll
	static void start() throws Exception {
		// JUnit sets the static @TempDir before @BeforeAll runs. The instance name "test" follows
		// the file path, as setArgs reads them.
		conf = AlarmRecorder.writeConfig(new File(dir, "sysmonitor.conf"), PERIODS);
		monitor = new AlarmRecorder(conf.getPath(), "test");
		monitor.start();
	}

	static Set<Monitor> running() {
		Set<Monitor> monitors = new HashSet<Monitor>();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof Monitor && thread.isAlive())
				monitors.add((Monitor) thread);
		return monitors;
	}

	@Test
	@Order(1)
	void startRunsEveryMonitor() {
		Set<Class<?>> classes = new HashSet<Class<?>>();
		for (Monitor each : running())
			classes.add(each.getClass());
		// Classes rather than threads are counted, so eight distinct monitor types must be alive
		// however many threads each type has.
		assertEquals(8, classes.size(), classes.toString());
	}

	@Test
	@Order(2)
	void changedKeyReachesItsMonitor() throws Exception {
		// The periods are written again with thread.overload set to 1, because writeConfig starts
		// from conf/sysmonitor.conf and would otherwise drop them. The reporting timer reloads the
		// file every 10 seconds and the thread check then runs each second, so 25 seconds leaves
		// room.
		String[] keys = new String[PERIODS.length + 2];
		System.arraycopy(PERIODS, 0, keys, 0, PERIODS.length);
		keys[PERIODS.length] = "thread.overload";
		keys[PERIODS.length + 1] = "1";
		assertFalse(monitor.alarms.toString().contains("Thread alarm"));
		AlarmRecorder.writeConfig(conf, keys);
		assertTrue(monitor.waitFor("88 2 Start Thread alarm", 25), monitor.alarms.toString());
	}

	@Test
	@Order(3)
	void statInfoCountsIdleAndMemory() throws Exception {
		// The test reads index 0 as idle percent, index 1 as total memory and index 2 as free
		// memory. The total must equal /proc/meminfo's first line, MemTotal in kB, with its
		// non-digits stripped.
		int[] counters = monitor.getStatInfo();
		List<String> meminfo = Files.readAllLines(Paths.get("/proc/meminfo"));
		assertEquals(Integer.parseInt(meminfo.get(0).replaceAll("\\D", "")), counters[1]);
		assertTrue(counters[2] > 0 && counters[2] < counters[1], "free " + counters[2]);
		assertTrue(counters[0] >= 0 && counters[0] <= 100, "idle " + counters[0]);
	}

	@Test
	@Order(4)
	void stopEndsTheMonitors() throws Exception {
		Set<Monitor> monitors = running();
		monitor.stop();
		// InotifyMonitor is judged by its flag rather than by joining, and FileMonitor is skipped.
		// Every other monitor thread gets 10 seconds to end.
		for (Monitor each : monitors) {
			if (each instanceof InotifyMonitor)
				assertFalse(((InotifyMonitor) each).getFlag());
			else if (!(each instanceof FileMonitor)) {
				each.join(10000);
				assertFalse(each.isAlive(), each.getClass().getSimpleName());
			}
		}
	}
}
