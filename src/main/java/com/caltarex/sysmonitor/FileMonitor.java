/*
 * Runs the expired-file cleanup over the home, temporary and backup storage directories on a timer
 * and raises an alarm for each directory where it does not succeed. Its own run loop first sleeps
 * until the next configured hour of day, then repeats every interval seconds. Each wait subtracts
 * the time the cleanup took, keeping the runs on that grid. The volatile run flag, set from
 * configuration or through setRun, decides each cycle whether the cleanup happens; the loop keeps
 * sleeping either way.
 */
package com.caltarex.sysmonitor;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

public class FileMonitor extends Monitor{
    private volatile boolean run = false;

    private SystemMonitor systemMonitor;

    private int failedCode = 82;

    private Tracer logger;
    
    /**
     * Seconds between cleanup cycles; the default is one day.
     */
    private int interval = 24 * 3600;
    
    /**
     * Hour of day on the UTC+8 clock at which the first cycle starts.
     */
    private int checkTime = 1;

    public FileMonitor(SystemMonitor systemMonitor, Config config) {
        try {
            this.systemMonitor = systemMonitor;
            this.logger = TracerManager.getTracer("mmsfilemonitor");
            this.failedCode = config.getInt("mmsfilecheck.alarmcode");
            this.interval = config.getInt("mmsfilecheck.interval");
            this.checkTime = config.getInt("mmsfilecheck.checkTime");
            this.run = config.getBoolean("mmsfilecheck.enable");
        }
        catch (ConfigException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        int offset = getCheckOffsetSeconds();
        try {
            // Interrupts during this wait and the later ones are ignored, and the loop carries on.
            sleep(offset * 1000);
        }
        catch (InterruptedException e1) {}
        while (true) {
            long start = System.currentTimeMillis();
            long waste = 0;
            
            if (this.run) {
                check();
                
                waste = System.currentTimeMillis() - start;
              
                this.logger.logInfo("Remove files expired costs: " + (waste/1000)+ " seconds.");
            }

            try {
                // Example: interval 86400 and a cleanup taking 30 s give a sleep of 86,370,000 ms.
                sleep(interval * 1000 - waste);
            }
            catch (InterruptedException ex) {}
        }
    }

    private void checkAndRemove(String fsPath, String key) {
        try {
            // removeFileDir also returns false when the key is missing or not enabled or the path
            // is null, so those cases take the failure branch and send the alarm too.
            if (FileInfo.getInstance().removeFileDir(fsPath, key)) {
                this.logger.logInfo("Expired MMS File at dir("+fsPath+") removed successful.");
            } else {
                this.logger.logErr("Remove Failed on path: " + fsPath);
                this.systemMonitor.sendAlarm(this.failedCode, 2,
                        "Remove Failed on path: " + fsPath);
                return;
            }
        }
        catch (Exception e) {
            this.logger.logErr("Remove Failed on path: " + fsPath, e);
            this.systemMonitor.sendAlarm(this.failedCode, 2, "Remove Failed on path: "
                    + fsPath);

        }
    }
    
    public int getCheckTime() {
        return this.checkTime;
    }
    public int getCheckOffsetSeconds() {
      // seconds until the next checkTime o'clock in UTC+8
      long now = System.currentTimeMillis();
      long seconds = now/1000;
      long days = seconds/60/60/24; // whole days since the epoch
      long secondsOfDay08 = days *24*60*60;
      long secondsOfDay = seconds + 28800 - secondsOfDay08 ;
      long checkOffset = (48+this.checkTime) * 60 *60 -  secondsOfDay;
      // Example with checkTime 1 at 20:00 UTC: secondsOfDay = 72000 + 28800 = 100800, and 49 *
      // 3600 - 100800 = 75600, which is 21 hours and lands at 01:00 local. The 48-hour base keeps
      // the difference positive before the modulo, since secondsOfDay stays below 115200; exactly
      // on the hour the result is 0.
      checkOffset = checkOffset % (24*60*60);
      this.logger.logDebug("Calculate the Check Offset Seconds: "+checkOffset+", Current Seconds: "+now+", Seconds of Day: "+secondsOfDay);
      
      return (int)checkOffset; 
  }
    
    public void setCheckTime(int checkTime) {
        this.checkTime = checkTime;
    }
    public int getInterval() {
        return interval;
    }
    public void setInterval(int interval) {
        this.interval = interval;
    }
    @Override
    public void check() {
        checkAndRemove(FileInfo.HOME_DIR, FileInfo.STORAGE_SUBDIR_HOME_SEQ);
        checkAndRemove(FileInfo.TMP_DIR, FileInfo.STORAGE_SUBDIR_TMP_SEQ);
        checkAndRemove(FileInfo.BACKUP_DIR, FileInfo.STORAGE_SUBDIR_BACKUP_SEQ);
    }
    
    public void setRun(boolean b) {
        this.run = b;
    }
}
