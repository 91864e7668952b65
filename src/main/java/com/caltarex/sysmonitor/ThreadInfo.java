package com.caltarex.sysmonitor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class ThreadInfo {
	private static ThreadInfo threadInfo = new ThreadInfo();

	private ThreadInfo() {
	};

	public static ThreadInfo getInstance() {
		return threadInfo;
	}

	/**
	 * Each ps -L line after the header is one thread. uniq -c counts threads per PID and command,
	 * and sort -gr puts the largest counts first.
	 */
	private static final String[] PSCOMMAND  = 
	{ "/bin/sh", "-c", "ps -f -Lu `whoami` | awk 'NR>1 {print $2,$10}' | sort | uniq -c | sort -gr"};

	private ArrayList threadsort = new ArrayList();

	public ThreadInfo getInfo() {
		try {
			
			Process process = Runtime.getRuntime().exec(PSCOMMAND);

			InputStream is = process.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = "";
			StringTokenizer st = null;
			String cmd = null;
			String pid = null;
			int count = 0;
			// Flat list of triples: count as Integer, pid, then command, in output order.
			threadsort.clear();
			while ((line = reader.readLine()) != null) {
				try {
					// Lines with fewer than three tokens or a non-numeric first token are skipped,
					// and extra tokens are ignored.
					st = new StringTokenizer(line);
					count = Integer.parseInt(st.nextToken());
					pid = st.nextToken();
					cmd = st.nextToken();
					threadsort.add(Integer.valueOf(count));
					threadsort.add(pid);
					threadsort.add(cmd);
				} catch (Exception ex) {
				}
			}
			reader.close();
			// Waited for only once its output is read, so a listing longer than the pipe holds
			// cannot block it. A nonzero exit status makes getInfo return null, so callers must
			// handle null.
			if (process.waitFor() != 0)
				return null;
			
			return this;
		} catch (Exception e) {
			return null;
		}
	}

	public ArrayList getThreadsort() {
		return threadsort;
	}
}
