/*
 * Holds one process's open-descriptor count, id and command name.
 */
package com.caltarex.sysmonitor;

public class OpenFilesBean {
  private int count;
  private String pid;
  private String cmd;
  
  public OpenFilesBean(String _cnt, String _pid, String _cmd) {
    // A non-numeric count throws NumberFormatException here.
    count = Integer.parseInt(_cnt);
    pid = _pid;
    cmd = _cmd;
  } 
  public int getCount() {
    return count;
  }
  public String getPid() {
    return pid;
  }
  public String getCmd() {
    return cmd;
  }
}
