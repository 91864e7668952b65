package com.caltarex.sysmonitor;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

/**
 * monitor the system memory usage reported by free... Configured in
 * sysmonitor.conf with mem.overload, mem.alarmcode.start, mem.alarmcode.stop
 * and memcheck.period (time is given in seconds).
 */

public class MemMonitor extends Monitor {

  private SystemMonitor systemMonitor;
  private int startCode = 0x52;
  private int stopCode = 0x53;
  private Tracer logger;
  /**
   * A percentage compared against the 0-100 load computed in check().
   */
  private int overload = 90; // threshold for memusage

  private boolean isInAlarm = false;

  public MemMonitor(SystemMonitor systemMonitor, Config conf) {
    try {
      this.systemMonitor = systemMonitor;
      logger = TracerManager.getTracer("memmonitor");
      startCode = conf.getInt("mem.alarmcode.start");
      stopCode = conf.getInt("mem.alarmcode.stop");
      overload = conf.getInt("mem.overload");
      // default time between 2 check = 30 sec.
      setPeriod(conf.getInt("memcheck.period"));
    } catch (ConfigException e) {
		e.printStackTrace();
    }
  }

  /**
   * This method gets the current system memory (total and free), compute the
   * percentage, print it and update ...
   */
  @Override
  public void check() {

	// freeInfo() may return null. The call below then throws, and Monitor.run() catches it and
	// skips this round.
	MemInfo memInfo =MemInfo.getInstance().freeInfo();
	

    int free=memInfo.getMemFree();
    int total=memInfo.getMemTotal();
    
    // For example, total 8,000,000 and free 2,000,000 gives 0.75, which becomes 75.0 below.
    float percent = (float) (total - free) / total;// float
    percent = percent * 100;
    String rate = "Mem load: " + Float.toString(percent) + "%";

    logger.logInfo(rate);
    	    
    
    // When free is not positive, no alarm changes and the alarm state is kept.
    if(free>0){
    	// The start alarm fires once per overload. The stop alarm fires only after the load falls
    	// back to overload or less.
    	if ((percent > overload) && (!isInAlarm)) {
    		logger.logNotice("Start mem alarm (" + rate + ")");
    		systemMonitor.sendAlarm(startCode, 4, "Start mem alarm (" + rate + ")");
    		isInAlarm = true;
    	} else if ((percent <= overload) && (isInAlarm)) {
    		logger.logNotice("Stop mem alarm (" + rate + ")");
    		systemMonitor.sendAlarm(stopCode, 2, "Stop mem alarm (" + rate + ")");
    		isInAlarm = false;
    	}
        }
      }

  public void setOverload(int overload) {
    this.overload = overload;
  }

}
