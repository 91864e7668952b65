/*
 * Raises and clears a thread-count alarm for the current user's processes. Each check totals the
 * per-process counts that ThreadInfo collects and compares the total with the overload threshold.
 * isInAlarm makes sure one start alarm is followed by one stop alarm.
 */
package com.caltarex.sysmonitor;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

import java.util.ArrayList;

public class ThreadMonitor extends Monitor {

	private SystemMonitor systemMonitor;
	private int startCode = 88;
	private int stopCode = 89;
	private int overload = 5000;
	private boolean isInAlarm = false;
	private Tracer logger;

	public ThreadMonitor(SystemMonitor monitor, Config config) {
		super();
		// If any key is missing, the keys after it are not read, and their defaults (or an unset
		// period) stay in place.
		try {
			this.systemMonitor = monitor;
			this.logger = TracerManager.getTracer("threadmonitor");
			this.startCode = config.getInt("thread.alarmcode.start");
			this.stopCode = config.getInt("thread.alarmcode.stop");
			this.overload = config.getInt("thread.overload");
			this.setPeriod(config.getInt("threadcheck.period"));
		} catch (ConfigException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void check() {
		try {
			int num = 0;

			// If getInfo returns null, the call throws. The exception is logged below, and the
			// alarm state is left unchanged.
			ArrayList threads = ThreadInfo.getInstance().getInfo().getThreadsort();
			// The list holds triples of count, pid and command, so every third entry is a count.
			for (int i = 0; i < threads.size(); i += 3) {
				num += ((Integer) threads.get(i)).intValue();
			}

			String msg = "Thread count: " + num;
			logger.logInfo(msg);
			// notify listener
			if (isInAlarm && num < this.overload) {
				logger.logNotice("Thread count alarm (" + msg + ")");
				this.systemMonitor.sendAlarm(this.stopCode, 2, "Stop Thread alarm (" + msg + ")");
				isInAlarm = false;

				// When the alarm is cleared, each process's thread count is logged.
				for (int i = 0; i < threads.size(); i += 3) {
					logger.logNotice("count:" + threads.get(i).toString() + ";pid:" + threads.get(i + 1).toString() + ";cmd:"
							+ threads.get(i + 2).toString());
				}
			}
			if (!isInAlarm && num > this.overload) {
				logger.logNotice("Thread count alarm (" + msg + ")");
				this.systemMonitor.sendAlarm(this.startCode, 2, "Start Thread alarm (" + msg + ")");
				isInAlarm = true;
			}
			
		} catch (Exception ex) {
			logger.logErr("ThreadMonitor.check", ex);
		}
	}

	/**
	 * Called from SystemMonitor.propertyChanged. The new value takes effect at the next check.
	 */
	public void setOverload(int overload) {
		this.overload = overload;
	}
}
