// Stand-in for the maker's management framework, which no registry serves: the command line of
// a reporting handler, its configuration file and, optionally, its instance name.
package com.caltarex.mgmt.reporter;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ReportingHandlerParams {

	String configFile;
	private String instance = "sysmonitor";
	int version;
	boolean reportingNeeded;

	public void setArgs(String[] args) {
		if (args.length > 0)
			configFile = args[0];
		if (args.length > 1)
			instance = args[1];
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setReportingNeeded(boolean reportingNeeded) {
		this.reportingNeeded = reportingNeeded;
	}

	public String getApplInstance() {
		return instance;
	}

	public String getApplHost() throws UnknownHostException {
		return InetAddress.getLocalHost().getHostName();
	}
}
