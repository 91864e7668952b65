/*
 * Lists the PIDs of running inotifywait processes by running a ps and grep pipeline through the
 * shell and keeping the second column of each matching line. The shared instance keeps them in one
 * list, which getInfo refills and getProcessPid returns directly.
 */
package com.caltarex.sysmonitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.StringTokenizer;

public class InotifyInfo {
	
	private static InotifyInfo info = new InotifyInfo();
	
	private InotifyInfo(){}

	public static InotifyInfo getInstance() {
	        return info;
	}
	
	private static String[] PSCOMMAND = { "/bin/sh", "-c", "ps -ef | grep  inotifywait | grep -v grep" };
	
	private LinkedList list = new LinkedList();
	
	public InotifyInfo getInfo(){
		String line = null;
		Process process = null;
		StringTokenizer tokens = null;
		InputStream isr = null;
		BufferedReader reader = null;
		try {
			process = Runtime.getRuntime().exec(PSCOMMAND);
			// grep exits non-zero when nothing matches, so no running process gives null here; the
			// list is not cleared on this path and still holds the PIDs of the previous call.
			if(process.waitFor()!=0){
				return null;
			}
			isr = process.getInputStream();
			reader = new BufferedReader(new InputStreamReader(isr));
			String pid = null;
			list.clear();
			while ((line = reader.readLine()) != null) {
				try{
					if(line.indexOf("inotifywait")!=-1){
						tokens = new StringTokenizer(line, " ");	
						tokens.nextToken();
						// The second field of ps -ef output is the PID.
						pid = tokens.nextToken();
						list.add(pid);
					}
				}catch(Exception ex){
					// skip lines that cannot be parsed
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}finally{
			try{
				if(reader != null)reader.close();
			}catch(IOException e){
				e.printStackTrace();
			}
			if(process != null)process.destroy();
		}
		// Returns this so a call can chain into getProcessPid.
		return this;
	}
	
	public LinkedList getProcessPid(){
	    return list;
	}
}
