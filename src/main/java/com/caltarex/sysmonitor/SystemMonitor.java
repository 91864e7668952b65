/*
 * Runs eight host monitors (CPU, memory, disk, network, threads, open files, a file check and
 * inotify) under one reporting handler, and passes configuration changes on to them. init creates
 * every monitor and the tracer that run, stop and propertyChanged dereference, so it must come
 * first. run starts the monitors one by one, and stop destroys them in the same order. getStatInfo
 * fills a reused three-slot counter array with CPU idle percent and memory figures. main builds
 * the handler parameters and starts the handler.
 */
package com.caltarex.sysmonitor;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;
import alcatel.tess.hometop.gateways.utils.ConfigListener;

import com.caltarex.mgmt.reporter.ReportingHandler;
import com.caltarex.mgmt.reporter.ReportingHandlerParams;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Localhost system monitoring
 */
public class SystemMonitor extends ReportingHandler implements ConfigListener {
	private static ScheduledThreadPoolExecutor EXECUTOR = null;

	private Monitor cpuMonitor;
	private Monitor memMonitor;
	private Monitor diskMonitor;
	private Monitor netMonitor;
	private Monitor threadMonitor;
	private Monitor openfilesMonitor;
	private Monitor fileMonitor;
	private Monitor inotifyMonitor;
	/**
	 * Handed to the reporting parameters in main as this handler's version.
	 */
	private static final int VERSION = 0x10000;
	private Tracer logger;
	private int[] counters; // 0 : cpu idle, 1 : Total memory, 2 : Free memory

	public SystemMonitor(ReportingHandlerParams params) throws Exception {
		super(params);
		// The same array is refilled and returned by every getStatInfo call, so callers share one
		// instance.
		counters = new int[] { 0, 0, 0 };
	}

	protected void init(Config config) throws Exception {
		// Init all the tracers
		TracerManager.init(config, monParams.getApplInstance());
		// The "*" pattern routes changed keys to propertyChanged, which logs every name but acts
		// only on the ones it matches.
		config.registerListener(this, "*");
		logger = TracerManager.getTracer();

		// Each monitor gets this handler, so it can raise alarms through sendAlarm, and the
		// config, so it can read its own start-up settings.
		this.cpuMonitor = new CpuMonitor(this, config);
		this.cpuMonitor.setHostName(monParams.getApplHost());
		this.memMonitor = new MemMonitor(this, config);
		this.memMonitor.setHostName(monParams.getApplHost());
		this.diskMonitor = new DiskMonitor(this, config);
		this.diskMonitor.setHostName(monParams.getApplHost());
		this.netMonitor = new NetMonitor(this, config);
		this.netMonitor.setHostName(monParams.getApplHost());
		this.threadMonitor = new ThreadMonitor(this, config);
		this.threadMonitor.setHostName(monParams.getApplHost());
		this.openfilesMonitor = new OpenFilesMonitor(this, config);
		this.openfilesMonitor.setHostName(monParams.getApplHost());
		this.fileMonitor = new FileMonitor(this, config);
		this.fileMonitor.setHostName(monParams.getApplHost());
		this.inotifyMonitor = new InotifyMonitor(this, config);
		this.inotifyMonitor.setHostName(monParams.getApplHost());
	}

	protected void run() {
		logger.logNotice("SystemMonitor start......");

		logger.logNotice("CpuMonitor start...");
		this.cpuMonitor.start();

		logger.logNotice("MemMonitor start...");
		this.memMonitor.start();

		logger.logNotice("DiskMonitor start...");
		this.diskMonitor.start();

		logger.logNotice("NetMonitor start...");
		this.netMonitor.start();

		logger.logNotice("ThreadMonitor start...");
		this.threadMonitor.start();
		
		logger.logNotice("OpenFilesMonitor start...");
		this.openfilesMonitor.start();		
		
		// The cast holds because init always assigns a FileMonitor to this field.
		logger.logNotice("FileMonitor start...After " + ((FileMonitor)fileMonitor).getCheckOffsetSeconds() + " seconds will do first run.");
		this.fileMonitor.start();	
		
		logger.logNotice("InotifyMonitor start...");
		this.inotifyMonitor.start();
	}

	protected void stop() {
		logger.logNotice("SystemMonitor stop......");

		this.cpuMonitor.destroy();
		this.memMonitor.destroy();
		this.diskMonitor.destroy();
		this.netMonitor.destroy();
		this.threadMonitor.destroy();
		this.openfilesMonitor.destroy();
		this.fileMonitor.destroy();
		this.inotifyMonitor.destroy();
	}

	public void propertyChanged(Config config, String[] names) throws ConfigException {
		for (int i = 0; i < names.length; i++) {
			logger.logInfo("Property change: " + names[i]);
			// Names are compared without regard to case, and each name matches at most one branch.
			// The new value is read back from config by name rather than passed in. The casts hold
			// because init assigns exactly these concrete types.
			if (names[i].equalsIgnoreCase("cpucheck.period"))
				this.cpuMonitor.setPeriod(config.getInt(names[i]));
			else if (names[i].equalsIgnoreCase("cpu.overload"))
				((CpuMonitor) this.cpuMonitor).setOverload(config.getInt(names[i]));
			else if (names[i].equalsIgnoreCase("cpu.sensitivity"))
				((CpuMonitor) this.cpuMonitor).setSensitivity(config.getInt(names[i]));
			else if (names[i].equalsIgnoreCase("memcheck.period"))
				this.memMonitor.setPeriod(config.getInt(names[i]));
			else if (names[i].equalsIgnoreCase("mem.overload"))
				((MemMonitor) this.memMonitor).setOverload(config.getInt(names[i]));
			else if (names[i].equalsIgnoreCase("diskcheck.period"))
				this.diskMonitor.setPeriod(config.getInt(names[i]));
			else if (names[i].equalsIgnoreCase("disk.overload"))
				((DiskMonitor) this.diskMonitor).setOverload(config.getInt(names[i]));
			else if (names[i].equalsIgnoreCase("threadcheck.period"))
				this.threadMonitor.setPeriod(config.getInt(names[i]));
			else if (names[i].equalsIgnoreCase("thread.overload"))
				((ThreadMonitor) this.threadMonitor).setOverload(config.getInt(names[i]));
			else if (names[i].equalsIgnoreCase("openfilescheck.period"))
				this.openfilesMonitor.setPeriod(config.getInt(names[i]));
			else if (names[i].equalsIgnoreCase("openfilescheck.printThreshold"))
				((OpenFilesMonitor) this.openfilesMonitor).setPrintThreshold(config.getInt(names[i]));	
			else if (names[i].equalsIgnoreCase("openfilescheck.alarmThreshold"))
				((OpenFilesMonitor) this.openfilesMonitor).setAlarmThreshold(config.getInt(names[i]));	
			else if (names[i].equalsIgnoreCase("mmsfilecheck.interval"))
				((FileMonitor) this.fileMonitor).setInterval(config.getInt(names[i]));
			else if (names[i].equalsIgnoreCase("mmsfilecheck.checkTime"))
				((FileMonitor) this.fileMonitor).setCheckTime(config.getInt(names[i]));
			else if (names[i].equalsIgnoreCase("mmsfilecheck.enable"))
				((FileMonitor) this.fileMonitor).setRun(config.getBoolean(names[i]));
			else if (names[i].equalsIgnoreCase("inotify.enable"))
				((InotifyMonitor) inotifyMonitor).setInotifySwitch(config.getBoolean(names[i]));
			else if (names[i].equalsIgnoreCase("inotify.monitor.path"))
				((InotifyMonitor) inotifyMonitor).setLogPath(config.getString(names[i]));
			else if (names[i].equalsIgnoreCase("loglimitsize"))
				((InotifyMonitor) inotifyMonitor).setLogLimitSize(config.getInt(names[i]));
		}
	}

	/**
	 * Slot 0 gets CPU idle as a whole percent, slot 1 total memory and slot 2 free memory, in
	 * whatever unit MemInfo reports.
	 */
	protected int[] getStatInfo() {

		// fill memory counter
		MemInfo memInfo = MemInfo.getInstance().freeInfo();
		int memFree = memInfo.getMemFree();
		int memTotal = memInfo.getMemTotal();
		this.counters[1] = memTotal;
		this.counters[2] = memFree;

		// fill cpu counter
		float[] cpu = CpuInfo.getInstance().computeCpuIdle();
		// When no CPU sample is available, slot 0 keeps its value from the previous call, or 0 on
		// the first call.
		if (cpu != null) {
			// Scaling by 100 and clamping to [0, 10000] keeps the final value in 0..100. For
			// example, 87.65 becomes 8765 and then 87, while 123.4 becomes 12340, is clamped to
			// 10000, and ends as 100.
			float idle = cpu[0] * 100;
			if (idle > 10000F) { // 10000 *100 ( *100 because of the conversion
									// to int)
				idle = 10000F;
			} else if (idle < 0F) {
				idle = 0F;
			}
			// The cast truncates toward zero and the division drops the scaling, so fractions of a
			// percent are discarded.
			this.counters[0] = (int) idle / 100; // %
		}
		return counters;
	}

	public static void main(String[] args) {
		try {
			ReportingHandlerParams params = new ReportingHandlerParams();
			params.setArgs(args);
			params.setVersion(VERSION);
			params.setReportingNeeded(true);
			SystemMonitor monitor = new SystemMonitor(params);
			monitor.start();
		} catch (Exception e) {
			// A failure while building or starting the handler is only printed, and main then
			// returns.
			e.printStackTrace();
		}
	}

}
