/*
 * Raises a disk alarm for each mount point whose use passes the configured percentage. It clears
 * the alarm when use drops back or the mount point stops being listed. Each check re-runs df
 * through the shared DiskInfo and compares every listed mount point with the flag kept for that
 * name in isInAlarm. There is no counter as in the CPU monitor: the state follows each single
 * sample, and one alarm is sent per crossing.
 */
package com.caltarex.sysmonitor;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DiskMonitor extends Monitor{
    
    private SystemMonitor systemMonitor;

    private int startCode = 86;

    private int stopCode = 87;
    
    private int overload = 90;
    
    /**
     * Maps a mount point to a Boolean alarm flag; names stay in it after they vanish from df, with
     * the flag set back to false.
     */
    private HashMap isInAlarm;
    
    private Tracer logger;

    public DiskMonitor(SystemMonitor systemMonitor, Config config) {
        try {
            this.systemMonitor = systemMonitor;
            this.logger = TracerManager.getTracer("diskmonitor");
            this.startCode = config.getInt("disk.alarmcode.start");
            this.stopCode = config.getInt("disk.alarmcode.stop");
            this.overload = config.getInt("disk.overload");
            setPeriod(config.getInt("diskcheck.period"));
            // Fills the shared DiskInfo map once at construction; the returned map is not kept
            // here.
            DiskInfo.getInstance().dfInfo().getDiskUsed();
            this.isInAlarm = new HashMap();
        }
        catch (ConfigException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void check() {
        HashMap dfusedmap = DiskInfo.getInstance().dfInfo().getDiskUsed();
        String name = null;
        float used = 0F;
        String logInfo = null;
        Map.Entry entry = null;
        boolean isOverload = false;
        Iterator iter = dfusedmap.entrySet().iterator();
        while (iter.hasNext()) {
            entry = (Map.Entry)iter.next();
            name = (String)entry.getKey();
            used = ((Float)entry.getValue()).floatValue();
            logInfo = "Disk " + name + " used: " + Float.toString(used) + "%";
            this.logger.logInfo(logInfo);
            // A known name sends an alarm only when its flag and the sample disagree. Example with
            // overload 90: 91 sends start and sets true, a second 91 sends nothing, and 90 sends
            // stop because that test is less-or-equal.
            if (this.isInAlarm.containsKey(name)) {
                isOverload = ((Boolean)isInAlarm.get(name)).booleanValue();
              if(used > this.overload && !isOverload){
                  this.logger.logNotice("Start disk alarm (" + logInfo + ")");
                  this.systemMonitor.sendAlarm(this.startCode, 2, "Start disk alarm (" + logInfo + ")");
                  this.isInAlarm.put(name, true);
                }else if(used <= this.overload && isOverload){
                  this.logger.logNotice("Stop disk alarm (" + logInfo + ")");
                  this.systemMonitor.sendAlarm(this.stopCode, 2, "Stop disk alarm (" + logInfo + ")");
                  this.isInAlarm.put(name, false);
                }
            }else{
              // A first-seen name is recorded as false so later checks treat it as known, then
              // raised at once if it is already over the threshold.
              this.isInAlarm.put(name, false);
                if(used > this.overload){
                    this.logger.logNotice("Start disk alarm (" + logInfo + ")");
                    this.systemMonitor.sendAlarm(this.startCode, 2, "Start disk alarm (" + logInfo + ")");
                    this.isInAlarm.put(name, true);
                }
            }
        }
        // clear alarms of disks that are no longer reported
        iter = this.isInAlarm.entrySet().iterator();
        while(iter.hasNext()){
          entry = (Map.Entry)iter.next();
          name = (String)entry.getKey();
          isOverload = ((Boolean)entry.getValue()).booleanValue();
          // The stop message carries only the name, since there is no current use figure for a
          // mount point that is no longer listed.
          if(dfusedmap.containsKey(name) == false && isOverload == true){
            this.logger.logNotice("Stop disk alarm (" + name + ")");
            this.systemMonitor.sendAlarm(this.stopCode, 2, "Stop disk alarm (" + name + ")");
            // Putting a key that is already present is no structural change to a HashMap, so this
            // iteration can go on after the update.
            this.isInAlarm.put(name, false);
          }
        }
    }

    public void setOverload(int overload) {
        this.overload = overload;
    }
    
}
