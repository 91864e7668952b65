/*
 * Reports processes with many open files. Each check takes the per-process counts from
 * OpenFilesInfo, logs those at or above printThreshold, and raises one alarm naming every process
 * above alarmThreshold.
 */
package com.caltarex.sysmonitor;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;

import java.util.ArrayList;

public class OpenFilesMonitor extends Monitor{
  private SystemMonitor systemMonitor;  
  
  private int printThreshold;
  private int alarmThreshold;
  private int checkPeriod;  
  /**
   * This default is overwritten by "openfilescheck.alarmcode" when that key is set.
   */
  private int alarmCode = 90;
  private Tracer logger;
  
  public OpenFilesMonitor(SystemMonitor sysMon, Config config) {
    systemMonitor = sysMon;
    logger = TracerManager.getTracer("openfilesmonitor");
    // When the keys are absent, the defaults are 100 for printing, 1000 for alarming and 30 for
    // the period.
    printThreshold = config.getInt("openfilescheck.printThreshold",100);
    alarmThreshold = config.getInt("openfilescheck.alarmThreshold",1000);
    alarmCode = config.getInt("openfilescheck.alarmcode",alarmCode);
    setPeriod(config.getInt("openfilescheck.period",30));
  }

  @Override
  public void check() {
    ArrayList result = OpenFilesInfo.getInstance().lsofInfo().getOpenFilesCount();
    String printstr = "Open Files Count: \n";
    String alarmPIDs = "";

    for (int i=0; i<result.size(); i++) {
      OpenFilesBean b = (OpenFilesBean)(result.get(i));
      if (b.getCount() >= printThreshold) {
        printstr += ("COUNT: " + b.getCount() + ",\tPID: " + b.getPid() + ",\tCMD: " + b.getCmd());
        // Only counts already at or above printThreshold reach this test, and the test is strict.
        // With the defaults, a count of 1000 is printed but not alarmed, while 1001 is both.
        if (b.getCount() > alarmThreshold) {
          printstr += ",\tALARMED.";
          alarmPIDs += ("[" + b.getPid() + "],");
        }
        printstr += "\n";
      }
    }
    
    logger.logInfo(printstr);
    
    // alarmPIDs stays the same "" literal unless a PID is appended, so this identity test detects
    // any alarmed process. All alarmed PIDs go into one level-2 alarm such as "[123],[456],".
    if (alarmPIDs != "") {
      String msg = "The following PID has too many openfiles: " + alarmPIDs;
      logger.logWarn(msg);
      systemMonitor.sendAlarm(alarmCode, 2, msg);
    }
  }
  
  public void setPrintThreshold(int _threshold) {
    printThreshold = _threshold;
  }
  
  public void setAlarmThreshold(int _threshold) {
    alarmThreshold = _threshold;
  }
}
