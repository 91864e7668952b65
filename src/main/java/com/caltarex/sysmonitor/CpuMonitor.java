/*
 * Raises and clears a CPU load alarm from the averaged idle rate of the shared CpuInfo sampler.
 * Each check turns idle into load as 100 minus idle and feeds it to a counter. The counter must
 * reach the sensitivity before the alarm state flips, so short spikes or dips do not toggle it.
 * Codes, threshold, sensitivity and period come from the configuration; a ConfigException stops
 * the reading at that key, and the later fields keep their initial values.
 */
package com.caltarex.sysmonitor;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

public class CpuMonitor extends Monitor {

    private SystemMonitor systemMonitor;

    private int startCode = 80;

    private int stopCode = 81;

    private int overload = 90;

    private int sensitivity = 5;

    /**
     * Counts samples that point toward the other state; it is reset to zero on each flip and kept
     * from going below zero.
     */
    private int repeatedTimes = 0;

    private boolean isInAlarm = false;

    private Tracer logger;

    public CpuMonitor(SystemMonitor systemMonitor, Config config) {
        try {
            this.systemMonitor = systemMonitor;
            this.logger = TracerManager.getTracer("cpumonitor");
            this.startCode = config.getInt("cpu.alarmcode.start");
            this.stopCode = config.getInt("cpu.alarmcode.stop");
            this.overload = config.getInt("cpu.overload");
            this.sensitivity = config.getInt("cpu.sensitivity");
            setPeriod(config.getInt("cpucheck.period"));
        }
        catch (ConfigException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void check() {
        // Entry 0 is the average over all CPU lines; null comes back on the first call or when the
        // reading fails.
        float[] idles = CpuInfo.getInstance().computeCpuIdle();
        if (idles == null) {
            this.logger.logNotice("Check cpu for the first time");
            return;
        }
        float idle = idles[0];
        // Rates above 100 are clamped, so the logged load never goes below zero.
        if(idle > 100) idle = 100;
        String logInfo = "Cpu load: " + Float.toString(100 - idle) + "%";
        this.logger.logInfo(logInfo);
        // Samples with idle below zero leave the counter and the alarm state unchanged.
        if (idle >= 0) {
        	if(this.isInAlarm){
            	// Load exactly at the overload value counts as normal, because the test is
            	// strictly greater.
            	if(100 - idle > this.overload){
            		this.repeatedTimes--;
            		if(this.repeatedTimes < 0){
            			this.repeatedTimes = 0;
            		}
            	}else{
            		this.repeatedTimes++;
            		// Compared after an increment, so a sensitivity lowered below the current count
            		// fires at the next sample.
            		if(this.repeatedTimes >= this.sensitivity){
            			this.logger.logNotice("Stop cpu alarm (" + logInfo + ")");
                        this.systemMonitor.sendAlarm(this.stopCode, 2, "Stop cpu alarm (" + logInfo + ")");
            			this.isInAlarm = false;
            			this.repeatedTimes = 0;
            		}
            	}
            }else{
            	// Example with overload 90 and sensitivity 5: loads 95, 95, 80, 95, 95, 95, 95
            	// move the count 1, 2, 1, 2, 3, 4, 5, and the last one sends the start alarm and
            	// resets the count.
            	if(100 - idle > this.overload){
            		this.repeatedTimes++;
            		if(this.repeatedTimes >= this.sensitivity){
            			this.logger.logNotice("Start cpu alarm (" + logInfo + ")");
                        this.systemMonitor.sendAlarm(this.startCode, 2, "Start cpu alarm (" + logInfo + ")");
            			this.isInAlarm = true;
            			this.repeatedTimes = 0;
            		}
            	}else{
            		this.repeatedTimes--;
            		if(this.repeatedTimes < 0){
            			this.repeatedTimes = 0;
            		}
            	}
            }
        }
    }

    public void setOverload(int overload) {
        this.overload = overload;
    }
    
    public void setSensitivity(int sensitivity) {
        this.sensitivity = sensitivity;
    }

}
