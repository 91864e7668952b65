/*
 * Exercises InotifyMonitor against real inotifywait processes. Constructing it leaves one running
 * that logs to LOG, init adds a second, and check, checkLogSize and destroy must bring the count
 * down again. Every test begins and ends by killing all inotifywait processes and waiting until
 * InotifyInfo counts none, so one test's processes never skew the next test's counts.
 */
package com.caltarex.sysmonitor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alcatel.tess.hometop.gateways.utils.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The watch of the /opt/proxy installation that stubs/setup-host.sh lays out, for the instance
 * sysmon1 that its FastCache file names.
 */
class InotifyMonitorTest {

	static final File LOG = new File("/opt/proxy/var/log/sysmon1/inotify.log");

	AlarmRecorder recorder;
	InotifyMonitor monitor;

	/** Waits up to 10 seconds for that many inotifywait processes (killed ones linger a moment). */
	static void awaitInotifywaits(int count) throws Exception {
		// found starts at -1 so the loop runs at least once even when waiting for 0. A null info
		// counts as no processes. 100 rounds of 100 ms give the 10 seconds.
		int found = -1;
		for (int i = 0; i < 100 && found != count; i++) {
			Thread.sleep(100);
			InotifyInfo info = InotifyInfo.getInstance().getInfo();
			found = info == null ? 0 : info.getProcessPid().size();
		}
		assertEquals(count, found, "inotifywait processes");
	}

	@AfterEach
	void killAll() throws Exception {
		// -x matches the exact process name only, and -9 cannot be caught. waitFor lets pkill
		// finish before the count is polled.
		new ProcessBuilder("pkill", "-9", "-x", "inotifywait").start().waitFor();
		awaitInotifywaits(0);
	}

	@BeforeEach
	void startOne() throws Exception {
		// Clears leftovers of an earlier aborted run before the monitor is built, so the
		// constructor's inotifywait is the only one counted.
		killAll();
		recorder = new AlarmRecorder();
		monitor = new InotifyMonitor(recorder, new Config(new File("conf/sysmonitor.conf")));
	}

	@Test
	void initStartsOneInotifywaitThatLogsTheWatchedFolder() throws Exception {
		awaitInotifywaits(1);
		File created = new File("/opt/proxy/var/watch", "created-" + System.nanoTime());
		assertTrue(created.createNewFile());
		created.delete();
		String logged = "";
		// Polls the log up to 50 times, 100 ms apart, for the path followed by CREATE. Deleting
		// the file at once does no harm, since only the create event is looked for.
		for (int i = 0; i < 50 && !logged.contains(created + " CREATE"); i++) {
			Thread.sleep(100);
			logged = new String(Files.readAllBytes(LOG.toPath()));
		}
		assertTrue(logged.contains(created + " CREATE"), logged);
	}

	@Test
	void checkKillsTheExtraInotifywaits() throws Exception {
		// a process of that name stands for the started program: this JVM's command line lacks it;
		// the name is longer than the 64 KiB of a pipe
		char[] padding = new char[70000];
		Arrays.fill(padding, 'x');
		// exec -a "$0" runs sleep under its first argument, the padded name. The preemptive
		// timeout turns a check that blocks while reading that listing into a failure after 60
		// seconds.
		Process systemMonitor = new ProcessBuilder("bash", "-c", "exec -a \"$0\" sleep 30",
				"SystemMonitor" + new String(padding)).start();
		try {
			monitor.init();
			awaitInotifywaits(2);
			assertTimeoutPreemptively(Duration.ofSeconds(60), monitor::check);
			awaitInotifywaits(1);
		} finally {
			systemMonitor.destroy();
		}
	}

	@Test
	void checkWithoutSystemMonitorKillsThemAllAndStops() throws Exception {
		monitor.init();
		awaitInotifywaits(2);
		// With no SystemMonitor process running, check is expected to kill both watchers and clear
		// the flag. The second check must then return normally with nothing left to kill.
		monitor.check();
		awaitInotifywaits(0);
		assertFalse(monitor.getFlag());
		monitor.check(); // with none left to kill
	}

	@Test
	void checkLogSizeAtTheLimitRotatesTheLog() throws Exception {
		awaitInotifywaits(1);
		byte[] content = new byte[1024 * 1024];
		Arrays.fill(content, (byte) 'x');
		// Writing exactly 1024 * 1024 = 1,048,576 bytes puts the log at the 1M limit named in the
		// alarm. The rotated inotify.0.gz must unzip back to the same bytes, and no watcher may
		// remain afterwards.
		Files.write(LOG.toPath(), content);
		monitor.checkLogSize();
		assertFalse(LOG.exists());
		assertEquals(Arrays.asList("86 2 inotify log has exceed limit 1M"), recorder.alarms);
		ByteArrayOutputStream unzipped = new ByteArrayOutputStream();
		try (InputStream in = new GZIPInputStream(new FileInputStream(new File(LOG.getParent(), "inotify.0.gz")))) {
			byte[] buffer = new byte[8192];
			// read gives -1 at the end of the stream; the loop stops at that or at 0.
			for (int n = in.read(buffer); n > 0; n = in.read(buffer))
				unzipped.write(buffer, 0, n);
		}
		assertArrayEquals(content, unzipped.toByteArray());
		awaitInotifywaits(0);
	}

	@Test
	void destroyKillsThemAll() throws Exception {
		monitor.init();
		awaitInotifywaits(2);
		monitor.destroy();
		awaitInotifywaits(0);
		assertFalse(monitor.getFlag());
	}
}
