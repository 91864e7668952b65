// Stand-in for the maker's management framework, which no registry serves. start() reads the
// configuration file, calls init then run, and stops the handler at shutdown. Every 10 seconds,
// starting 5 seconds in so that it falls between checks whose periods are multiples of 10 seconds
// (CpuInfo's idle rate covers the time since whichever call came before), it reads the file again
// if it changed and, when reporting is needed, prints the counters of getStatInfo on one line.
// Alarms and counters are printed where the framework would send them to the management server.
package com.caltarex.mgmt.reporter;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;

import java.io.File;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public abstract class ReportingHandler {

	private static final long PERIOD = 10000;

	protected ReportingHandlerParams monParams;

	private final Tracer server = TracerManager.getTracer("management-server");

	public ReportingHandler(ReportingHandlerParams params) throws Exception {
		this.monParams = params;
	}

	protected abstract void init(Config config) throws Exception;

	protected abstract void run();

	protected abstract void stop();

	protected abstract int[] getStatInfo();

	public void start() throws Exception {
		if (monParams.configFile == null)
			throw new IllegalArgumentException("expected arguments: <configuration file> [instance]");
		final Config config = new Config(new File(monParams.configFile));
		init(config);
		server.logNotice("instance " + monParams.getApplInstance() + " version 0x"
				+ Integer.toHexString(monParams.version) + " on " + monParams.getApplHost());
		run();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				ReportingHandler.this.stop();
			}
		});
		new Timer("reporting", true).schedule(new TimerTask() {
			public void run() {
				try {
					config.reload();
					if (monParams.reportingNeeded)
						server.logInfo("STAT " + Arrays.toString(getStatInfo()));
				} catch (Exception e) {
					server.logErr("reporting", e);
				}
			}
		}, PERIOD / 2, PERIOD);
	}

	public void sendAlarm(int code, int level, String text) {
		server.logNotice("ALARM " + code + " " + level + " " + text);
	}
}
