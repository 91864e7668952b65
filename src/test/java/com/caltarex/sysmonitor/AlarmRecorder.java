package com.caltarex.sysmonitor;

import com.caltarex.mgmt.reporter.ReportingHandlerParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/** A SystemMonitor whose alarms are recorded as "code level text" instead of being sent. */
class AlarmRecorder extends SystemMonitor {

	final List<String> alarms = Collections.synchronizedList(new ArrayList<String>());

	AlarmRecorder(String... args) throws Exception {
		super(params(args));
	}

	private static ReportingHandlerParams params(String[] args) {
		ReportingHandlerParams params = new ReportingHandlerParams();
		params.setArgs(args);
		params.setReportingNeeded(true);
		return params;
	}

	@Override
	public void sendAlarm(int code, int level, String text) {
		alarms.add(code + " " + level + " " + text);
	}

	/** Waits up to the given seconds for an alarm that starts with the prefix. */
	boolean waitFor(String prefix, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10; i++) {
			synchronized (alarms) {
				for (String alarm : alarms)
					if (alarm.startsWith(prefix))
						return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	/** Writes conf/sysmonitor.conf with some keys overridden into the given file. */
	static File writeConfig(File file, String... keysAndValues) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream("conf/sysmonitor.conf")) {
			properties.load(in);
		}
		for (int i = 0; i < keysAndValues.length; i += 2)
			properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		}
		return file;
	}
}
