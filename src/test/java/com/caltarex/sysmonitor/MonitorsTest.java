/*
 * Runs each monitor's check against the host's real commands and asserts the alarms that
 * AlarmRecorder captured. It also checks that the Info classes read command output longer than a
 * pipe holds without blocking. Overloads are set to extremes so that one check starts and the next
 * stops an alarm whatever the current load. JUnit builds a new instance for each test, so each
 * test gets a fresh recorder and its alarms don't carry over.
 */
package com.caltarex.sysmonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alcatel.tess.hometop.gateways.utils.Config;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each monitor's check through the real commands, its alarms captured by AlarmRecorder. */
class MonitorsTest {

	final AlarmRecorder recorder;
	final Config conf;

	MonitorsTest() throws Exception {
		recorder = new AlarmRecorder();
		conf = new Config(new File("conf/sysmonitor.conf"));
	}

	static String pid() throws Exception {
		// /proc/self links to this process's own entry, so its canonical name is the JVM's pid.
		return new File("/proc/self").getCanonicalFile().getName();
	}

	@Test
	void memAlarmStartsAboveOverloadAndStopsAtIt() {
		MemMonitor mem = new MemMonitor(recorder, conf);
		// Overload 0 lies below any real memory load and starts alarm 82 at level 4. Overload 100
		// cannot be exceeded, so the next check stops it with 83.
		mem.setOverload(0);
		mem.check();
		mem.setOverload(100);
		mem.check();
		assertEquals(2, recorder.alarms.size(), recorder.alarms.toString());
		assertTrue(recorder.alarms.get(0).startsWith("82 4 Start mem alarm (Mem load: "));
		assertTrue(recorder.alarms.get(1).startsWith("83 2 Stop mem alarm (Mem load: "));
	}

	@Test
	void diskAlarmsStartAndStopForEachMountPoint() {
		DiskMonitor disk = new DiskMonitor(recorder, conf);
		// The keys of getDiskUsed are mount points. Each point gets a start (86) and a stop (87),
		// so the alarm count is twice the number of points.
		Set<?> points = DiskInfo.getInstance().dfInfo().getDiskUsed().keySet();
		assertTrue(points.contains("/"), points.toString());
		disk.setOverload(-1);
		disk.check();
		disk.setOverload(100);
		disk.check();
		assertEquals(2 * points.size(), recorder.alarms.size());
		String alarms = recorder.alarms.toString();
		for (Object point : points) {
			assertTrue(alarms.contains("86 2 Start disk alarm (Disk " + point + " used: "), alarms);
			assertTrue(alarms.contains("87 2 Stop disk alarm (Disk " + point + " used: "), alarms);
		}
	}

	@Test
	void diskInfoReadsAListingLongerThanAPipeHolds(@TempDir File dir) throws Exception {
		// twenty mount points of some 3800 characters: more than the 64 KiB of a pipe
		char[] part = new char[250];
		Arrays.fill(part, 'd');
		File base = dir;
		// Each component stays at 250 characters, under the usual 255-byte limit for one name, so
		// the length is built up by depth rather than by one long name.
		for (int i = 0; i < 15; i++)
			base = new File(base, new String(part));
		base.mkdirs();
		try {
			// SystemInfoTest.mount puts a 64 KiB tmpfs on each point. The finally block unmounts
			// all twenty without checking the results, so the temporary folder can be removed.
			for (int i = 0; i < 20; i++)
				SystemInfoTest.mount(base, "" + i, "64k");
			// assertTimeoutPreemptively returns the lambda's result. A read that blocks on a full
			// pipe fails after 30 seconds instead of hanging the build.
			Set<?> points = assertTimeoutPreemptively(Duration.ofSeconds(30),
					() -> DiskInfo.getInstance().dfInfo().getDiskUsed().keySet());
			assertTrue(points.contains(new File(base, "19").getPath()));
		} finally {
			for (int i = 0; i < 20; i++)
				new ProcessBuilder("umount", new File(base, "" + i).getPath()).start().waitFor();
		}
	}

	@Test
	void netAlarmAtLossPercentAndResumeBelowItThenAThrowingCheckWaitsForThePeriod(@TempDir File dir) throws Exception {
		// ping's summary line feeds the patterns in turn: 2 transmitted reaches loss-percent 2,
		// 0% packet loss falls below it, and the last one names a group that it lacks
		String targets = "<targets><target><host>127.0.0.1</host><count>2</count><pattern>"
				+ "<entry><content>(\\d+) packets transmitted</content><position>1</position></entry>"
				+ "<entry><content>(\\d+)% packet loss</content><position>1</position></entry>"
				+ "<entry><content>(\\d+)% packet loss</content><position>2</position></entry>"
				+ "</pattern><loss-percent>2</loss-percent><alarm-code>84</alarm-code>"
				+ "<alarm-level>3</alarm-level></target></targets>";
		// writeConfig copies conf/sysmonitor.conf with net.config replaced by the targets and a
		// 60-second period. In the 3 seconds, only the first two checks are expected to alarm: the
		// third pattern throws, and the thread must then wait out the period rather than retry.
		NetMonitor net = new NetMonitor(recorder, new Config(AlarmRecorder.writeConfig(new File(dir, "net.conf"),
				"net.config", targets, "netcheck.period", "60")));
		net.start();
		Thread.sleep(3000);
		// interrupt follows destroy so that a thread waiting out the 60-second period is woken.
		net.destroy();
		net.interrupt();
		assertEquals(Arrays.asList(
				"84 3 Link from null to 127.0.0.1 have problem, loss percent is 2%, please check it.",
				"84 3 Link from null to 127.0.0.1 resume, it's ok now."), recorder.alarms);
	}

	@Test
	void threadAlarmStartsAboveOverloadAndStopsBelowIt() {
		ThreadMonitor threads = new ThreadMonitor(recorder, conf);
		// Overload 0 is below this JVM's thread count and Integer.MAX_VALUE is above any count,
		// giving alarm 88 and then 89.
		threads.setOverload(0);
		threads.check();
		threads.setOverload(Integer.MAX_VALUE);
		threads.check();
		assertEquals(2, recorder.alarms.size(), recorder.alarms.toString());
		assertTrue(recorder.alarms.get(0).startsWith("88 2 Start Thread alarm (Thread count: "));
		assertTrue(recorder.alarms.get(1).startsWith("89 2 Stop Thread alarm (Thread count: "));
	}

	@Test
	void openFilesAlarmListsThePidsOverTheThreshold() throws Exception {
		// The shell prints its own pid and exec keeps that pid for sleep, so sleepPid names the
		// sleep process.
		Process sleep = new ProcessBuilder("sh", "-c", "echo $$; exec sleep 30").start();
		try {
			String sleepPid = new BufferedReader(new InputStreamReader(sleep.getInputStream())).readLine();
			OpenFilesMonitor files = new OpenFilesMonitor(recorder, conf);
			// With an alarm threshold of 20, the test expects this JVM to be listed and the sleep
			// process, which holds few files, not to be.
			files.setPrintThreshold(0);
			files.setAlarmThreshold(20);
			files.check();
			assertEquals(1, recorder.alarms.size());
			String alarm = recorder.alarms.get(0);
			assertTrue(alarm.startsWith("90 2 The following PID has too many openfiles: "), alarm);
			assertTrue(alarm.contains("[" + pid() + "],"), alarm);
			assertFalse(alarm.contains("[" + sleepPid + "],"), alarm);
		} finally {
			sleep.destroy();
		}
	}

	@Test
	void threadAndOpenFilesCountsReadListingsLongerThanAPipeHolds() throws Exception {
		char[] name = new char[70000]; // more than the 64 KiB of a pipe
		Arrays.fill(name, 'x');
		Process sleep = new ProcessBuilder("bash", "-c", "exec -a \"$0\" sleep 30", new String(name)).start();
		try {
			// The half-second wait lets exec rename the process before the listings are read. The
			// padded name must appear both in ThreadInfo's listing and as an OpenFilesBean
			// command.
			Thread.sleep(500);
			assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
				assertTrue(ThreadInfo.getInstance().getInfo().getThreadsort().contains(new String(name)));
				boolean listed = false;
				for (Object bean : OpenFilesInfo.getInstance().lsofInfo().getOpenFilesCount())
					listed |= ((OpenFilesBean) bean).getCmd().equals(new String(name));
				assertTrue(listed);
			});
		} finally {
			sleep.destroy();
		}
	}

	@Test
	void openFilesInfoPrintsCountPidAndCommand() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for an autoflushing buffer and restored in finally, so a failing
		// main cannot leave output captured.
		System.setOut(new PrintStream(printed, true));
		try {
			OpenFilesInfo.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// MULTILINE makes ^ and $ match at each printed row. This JVM's row must show a count of
		// at least 1 and a command ending in java.
		Pattern row = Pattern.compile("^COUNT: [1-9]\\d*, PID: " + pid() + ", CMD: \\S*java$", Pattern.MULTILINE);
		assertTrue(row.matcher(printed.toString()).find(), printed.toString());
	}
}
