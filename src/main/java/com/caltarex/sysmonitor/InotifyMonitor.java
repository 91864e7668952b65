/*
 * Runs an inotifywait process that logs file changes in configured directories, and supervises it
 * from a background thread. The constructor reads the configuration and calls init(), which finds
 * this host's instance name, builds the watch command and starts it. run() then polls every three
 * seconds: it reads an on-disk flag file, and while monitoring is on it checks that a
 * SystemMonitor process is alive and rotates the inotify log once it reaches the size limit. Every
 * shell command goes through CommandProcess using the one shared COMMANDS array, so index 2 must
 * be written immediately before each start. Known inotifywait pids are read from the InotifyInfo
 * singleton.
 */
package com.caltarex.sysmonitor;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.dbase.api.FastCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

/**
 * Overrides run() with its own three-second loop, so the period set in Monitor is not used by this
 * class.
 */
public class InotifyMonitor extends Monitor {

	private SystemMonitor systemMonitor; // refer to the SystemMonitor class...
	/**
	 * Stays false if reading the configuration fails, and then init() starts nothing and run()
	 * does no checks.
	 */
	private boolean inotifySwitch = false;
	private String logPath;
	/**
	 * In megabytes, compared against the log size rounded down to whole megabytes.
	 */
	private int logLimitSize;
	private Tracer logger;
	private String instance;
	private int alarmCode=0x56;
	/**
	 * Written by readFlagFile(), check() and destroy(), and read by run(), through the
	 * synchronized accessors.
	 */
	private boolean flag = true; // Is ready to be monitored?

	/**
	 * Followed by a space and one pid to form each kill command.
	 */
	private static String KILLCOMMAND = "kill -9";
	/**
	 * Shared by every caller. Index 2 is overwritten right before each CommandProcess is built, and
	 * CommandProcess keeps this same array, so the command that runs is the last one written.
	 */
	private static String[] COMMANDS = { "/bin/sh", "-c", "" };
	/**
	 * The shell returns the exit status of the last grep, which is nonzero when no line matched.
	 */
	private static String[] PSCOMMAND = { "/bin/sh", "-c",
			"ps -ef | grep  SystemMonitor | grep -v grep" };

	/**
	 * Any exception from the config or from init() is printed. The monitor then keeps whatever
	 * fields were set before the failure.
	 */
	public InotifyMonitor(SystemMonitor systemMonitor, Config conf) {

		// Fields are assigned in order, so a missing configuration key leaves every later field at
		// its default.
		try {
			this.systemMonitor = systemMonitor;
			logger = TracerManager.getTracer("inotifymonitor");
			inotifySwitch = conf.getBoolean("inotify.enable"); // Is open inotify?
			logPath = conf.getString("inotify.monitor.path");
			logLimitSize= conf.getInt("loglimitsize");
			logger.logInfo("inotifySitch: " + inotifySwitch + " "
					+ "logpath: " + logPath);
			
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
   
	/**
	 * Resolve the host instance, build the inotifywait command and start it when inotify is enabled.
	 */
	
	public void init() {
	    logger.logInfo("Init start inotify.");
	    // Must run before handleCommand(), which builds the output path from instance.
	    getHostInstance();
		 handleCommand();
		 if (inotifySwitch) {		
			    new CommandProcess(COMMANDS).start();
			    // Throws if no pid has been recorded yet. When called from the constructor, that
			    // exception is printed there.
			    String pid=(String) InotifyInfo.getInstance().getInfo().getProcessPid().get(0);
				logger.logInfo("Inotify process started: " + pid);

			}
	}
   
	public void handleCommand(){
		StringBuffer sb=new StringBuffer();
		StringBuffer dirs=new StringBuffer();
		// For example "/a,/b" with both paths present gives dirs "/a /b ".
		String[] logPaths = logPath.split(",");
		for (int i=0;i<logPaths.length;i++){		 	
			File file=new File(logPaths[i]);
			// A path that does not exist is also not a directory, so only existing paths are
			// appended.
			if(!file.exists()){
				if(!file.isDirectory()) continue;
			}
			dirs.append(logPaths[i]).append(" ");
		}
		String moredirs=dirs.toString();
		// -m keeps watching, -r recurses, -d runs in the background and -o writes events to the
		// same inotify.log that checkLogSize() measures; each event is logged as time, full path
		// and event name.
		sb.append("/opt/proxy/inotify/bin/inotifywait -m -r -d -o ").append(File.separator + "opt" + File.separator
				+ "proxy" + File.separator + "var"
				+ File.separator + "log"+File.separator+instance+File.separator+"inotify.log").append(" ").append("--timefmt '%F %T' --format '%T %w%f %e' -e delete -e create -e modify").append(" ").append(moredirs);
		// Only stored here; init() is what runs it.
		COMMANDS[2]=sb.toString();

		logger.logDebug("###############"+COMMANDS[2]);
			
	}
	
	
    /**
     * read inotify operational flag (0 in operation, 1 to be stopped)
     */
    public void readFlagFile(){
    	BufferedReader in = null;
    	String buf = null;
    	File file = new File(File.separator + "opt" + File.separator + "proxy" + File.separator + "var" + File.separator + "tmp" + File.separator + "inotifywatch.flag");
    	// A newly created empty file contains neither "0" nor "1", so the flag is left as it was.
    	if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();

			}
		}
		try {
			in =new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			// Each line is read and the last "0" or "1" decides; any other line is ignored.
			while ((buf = in.readLine()) != null) {
				if (buf.equals("1")) {
					setFlag(false);
					logger.logInfo("Through service inotify stop inotify...");
					
				} else if(buf.equals("0")) {
					setFlag(true);
				}

			}
		} catch (IOException e) {
			logger.logErr("FlagFile not exist."+e);
			// Calling init() here starts a new inotifywait when inotify is enabled.
			init();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
    }

    
	@Override
	public void run() {

		logger.logInfo("loop......");
		// Never exits; after destroy() a "0" in the flag file sets the flag back to true.
		while (true) {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
	
			this.readFlagFile();	
					
			// Both must hold; check() clears the flag when SystemMonitor is missing, which pauses
			// these checks until the flag file reads "0".
			if (this.getFlag() && this.getInotifySwitch()) {
				logger.logInfo("begin to monitor inotify process!!!");
				this.check();
				try {
					this.checkLogSize();
				} catch (Exception e) {
					// The exception itself is not logged, only this message.
					logger.logErr("Check Log Error");
				}
			}
			
		}
	}

	public boolean getInotifySwitch() {

		return inotifySwitch;
	}

	public void setInotifySwitch(boolean inotifySwitch) {
		this.inotifySwitch = inotifySwitch;
	}

	public String getLogPath() {

		return logPath;
	}

	public void setLogPath(String logPath) {

		this.logPath = logPath;
	}

	public int getLogLimitSize() {

		return logLimitSize;
	}

	public void setLogLimitSize(int logLimitSize) {

		this.logLimitSize = logLimitSize;
	}

	public synchronized boolean getFlag() { // Here use synchronized will be
											// successfully switch.

		return flag;
	}

	public synchronized void setFlag(boolean flag) {
		this.flag = flag;
	}

	@Override
	public void check() {
					
			List list = checkSystemMonitor();

			// checkSystemMonitor() returns null when the ps pipeline fails and an empty list when
			// no pid was parsed; both count as not found.
			boolean found = list != null && list.size() > 0;
			logger.logInfo("SystemMonitor Pid: " + (found ? list.get(0) : "none"));
			if (found) {
				try {
					LinkedList linklist = InotifyInfo.getInstance().getInfo().getProcessPid();
					// Every recorded pid but the last is killed, e.g. [10, 20, 30] kills 10 and 20
					// and keeps 30.
					if(linklist.size()>1){
						for(int i=0;i<linklist.size()-1;i++){
						StringBuffer sb=new StringBuffer();
						logger.logInfo("remove inotify old pid: "+linklist.get(i));
						logger.logInfo("" + linklist);
						String pid=(String) linklist.get(i);
						COMMANDS[2]=sb.append(KILLCOMMAND).append(" ").append(pid).toString();
						new CommandProcess(COMMANDS).start();
						}
					}else if(linklist.size()==1){
							logger.logInfo("Inotify process is already running,pid: " + linklist.get(0));
						} 

				} catch (Exception e) {
					// Any exception here, including a null from getInfo(), leads to init(), which
					// may start another inotifywait.
					logger.logErr("Inotify Monitor An error occurred: "+e);
					logger.logInfo("please restart inotify...");
					init();
				}
			} else { // Listing SystemMonitor PID is not. Need to kill-9 inotify PID.

				logger.logInfo("Not detected SystemMonitor Pid ,Kill Inotify");
				InotifyInfo info = InotifyInfo.getInstance().getInfo();
				// getInfo() is null when no inotifywait is running, and then there is none to kill.
				LinkedList linklist = info == null ? new LinkedList() : info.getProcessPid();
				for(int i=0;i<linklist.size();i++){
					StringBuffer sb=new StringBuffer();
					logger.logInfo("Kill Inotify Pid: " + linklist);
					String pid=(String) linklist.get(i);
					COMMANDS[2]=sb.append(KILLCOMMAND).append(" ").append(pid).toString();
					new CommandProcess(COMMANDS).start();
				}
				
				setFlag(false);
			
			}
	}
	
	/**
	 * Look up this host's System Monitor instance name in the FastCache.
	 */
	public void getHostInstance(){
		String stringKey;
		try {
			FastCache fc = new FastCache("Inotify");
			int size = fc.listSetup(16, null, false);
			Vector vector = fc.listEntries(size);
			String host = InetAddress.getLocalHost().getHostName();
			// Keys are split on "/" as host, "System Monitor" and instance; the last matching
			// entry wins and no match leaves instance unchanged. A key with too few parts throws
			// and ends the scan in the catch below.
			for (int i = 0; i < size; i++) {
				FastCache.Entry entry = (FastCache.Entry) vector.elementAt(i);
				byte[] b = entry.getKey();
				stringKey = new String(b);
				String[] str_value = stringKey.split("/");
				if (str_value[0].equals(host)
						&& str_value[1].equals("System Monitor")) {
					instance = str_value[2];
					logger.logInfo("host: " + str_value[0] + " " + "instances: " + instance);		
				}

			}

		} catch (Exception e) {
		
	        logger.logErr("Unable to get FastCache handle (" + e + ")");
		}
	}
	/**
	 * Check log file size; if it reaches the configured limit, gzip it, raise an alarm,
	 * delete the log and kill the inotify process.
	 * @throws IOException
	 */
	public void checkLogSize() throws IOException{
		double logfileSize=0;
		GZIPOutputStream gzout =null;
		BufferedInputStream bis =null;
		
		File file = new File(File.separator + "opt" + File.separator
				+ "proxy" + File.separator + "var"
				+ File.separator + "log"+File.separator+instance+File.separator+"inotify.log");
		
		
		if(file.exists()){
			   // Integer division of bytes, so 5,767,168 bytes gives 5632 KB and then 5 MB, and
			   // anything under 1 MB counts as 0.
			   logfileSize =file.length()/1024/1024;
			
		}
		logger.logInfo("file log size: " + logfileSize + "M");
		logger.logInfo("logLimitSize: " + logLimitSize + "M");
	if(logfileSize>=logLimitSize){

        logger.logInfo("Begin to Gzip Compress...");       
	try{
        bis=new BufferedInputStream(new FileInputStream(file));
		// Opening the archive truncates it, so each rotation replaces the previous inotify.0.gz.
		gzout = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(new File(File.separator 
				+ "opt" + File.separator
				+ "proxy" + File.separator + "var"
				+ File.separator + "log"+File.separator+instance+File.separator+"inotify.0.gz"))));
		
        byte[] buf = new byte[1024];
        int num;
        while ((num = (bis.read(buf))) != -1) {
            gzout.write(buf, 0, num);
        }        
        
	}catch(Exception e){
		logger.logErr("Gzip Error: " + e);
	}finally{
		if(bis!=null){
		  bis.close();
		}
		if(gzout!=null){
		  // Closing the gzip stream writes its trailer; the archive is incomplete without it.
		  gzout.close();				
		}
		
	}
		String message="inotify log has exceed limit " + logLimitSize + "M";
		// Alarm, delete and kill still run when compression failed, since the catch above only
		// logs.
		systemMonitor.sendAlarm(alarmCode,2,message); 
		logger.logInfo("delete log file");
		file.delete();
		logger.logInfo("delete log file sucess");	
		StringBuffer sb=new StringBuffer();
		// Only the first recorded pid is killed.
		String pid=(String) InotifyInfo.getInstance().getInfo().getProcessPid().get(0);
		COMMANDS[2]=sb.append(KILLCOMMAND).append(" ").append(pid).toString();
		new CommandProcess(COMMANDS).start();
	}
		
	}

	/**
	 * execute commands
	 */
	class CommandProcess {
		Process p =null;
		/**
		 * Holds the caller's array itself, so a later write to COMMANDS[2] before start() changes
		 * what runs.
		 */
		private String[] COMMAND= null;
		
		public CommandProcess(String[] command){
			  this.COMMAND=command;
		}
		
		public void start() {

			try {
				p = Runtime.getRuntime().exec(COMMAND);
				// Blocks until the shell exits; with -d, inotifywait goes to the background, so
				// the shell returns.
				int res = p.waitFor();

				logger.logDebug("res ---  " + res);

				if (res != 0) {
					// Also logged for failed kill commands, which run through the same path.
					logger.logErr("can't start inotify process");
					
				} 
				
			} catch (Exception e) {
				logger.logErr("can't run " + COMMAND[2] + ": " + e);
			}finally{
				if(p!=null) p.destroy();
			}
		}
	}

	@Override
	public void destroy() {
		// Does not call Monitor.destroy(); this class's run() loop is controlled by flag instead.
		setFlag(false);
		InotifyInfo info = InotifyInfo.getInstance().getInfo();
		// getInfo() is null when no inotifywait is running, and then there is none to kill.
		LinkedList linklist = info == null ? new LinkedList() : info.getProcessPid();
		for(int i=0;i<linklist.size() ;i++){
			StringBuffer sb=new StringBuffer();
			logger.logInfo("remove inotify  pid: "+linklist.get(i));
			String pid=(String) linklist.get(i);
			COMMANDS[2]=sb.append(KILLCOMMAND).append(" ").append(pid).toString();
			new CommandProcess(COMMANDS).start();
		}
	}
	
	public List checkSystemMonitor() {
		Process process = null;
		String readline = null;
		BufferedReader in = null;
		List systemCommandList =new ArrayList();
		try {
	
			process =Runtime.getRuntime().exec(PSCOMMAND);
		
			in=new BufferedReader(new InputStreamReader(process.getInputStream()));
			StringTokenizer st = null;
			String pid=null;
			systemCommandList.clear();
			while ((readline = in.readLine()) != null) {
				try{
				if(readline.indexOf("SystemMonitor")!=-1){
					// ps -ef puts the pid in the second column, e.g. "root 1234 1 0 ..." yields
					// "1234"; lines that fail to parse are skipped.
					st = new StringTokenizer(readline, " ");
					st.nextToken();
					pid=st.nextToken();
					systemCommandList.add(pid);
				}}catch(Exception e){
					
				}
			}
			// Waited for only once its output is read, so a listing longer than the pipe holds
			// cannot block it.
			int res = process.waitFor();
			
			if (res != 0) {
				return null;
			}
			
		} catch (Exception e) {
			// On an exception the pids collected so far are still returned.
			e.printStackTrace();
		}finally{
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
						e.printStackTrace();
				}
			}
			if (process != null) {
				process.destroy();
			}
		}
		return systemCommandList;

	}
	public static void main(String[] args) {

	}

}
