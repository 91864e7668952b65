package com.caltarex.sysmonitor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Executes a "ps | awk ..." command that counts the entries of /proc/PID/fd
 * for every process and returns the info result.
 */
public class OpenFilesInfo {

  private static OpenFilesInfo openFilesInfo = new OpenFilesInfo();

  private OpenFilesInfo() {};

  public static OpenFilesInfo getInstance() {
    return openFilesInfo;
  }

  /**
   * awk flushes before system(), so each process gives two lines: the wc count, then "PID CMD"
   * plus system's status. The ps header also yields a pair with PID "PID".
   */
  private final static String[] OPENFILESCOMMAND = {"/bin/sh","-c", "ps -ef | awk '{print $2, $8, system(\"sudo ls -l /proc/\"$2\"/fd | wc -l\")}'"};

  private ArrayList openFilesCount = new ArrayList();

  /**
   * This is a shared singleton, so every call clears and refills the same list that earlier
   * callers got. It returns this, or null on non-zero exit or any exception.
   */
  public OpenFilesInfo lsofInfo() {
    if (openFilesCount.size() > 0) {
      openFilesCount.clear();
    }
    try {
      
      final Process p = Runtime.getRuntime().exec(OPENFILESCOMMAND);
      InputStream is = p.getInputStream();
      BufferedReader in = new BufferedReader(new InputStreamReader(is));

      String lineCnt = null;
      String line = null;
      String pid = null;
      String cmd = null;
      String count = null;

      for (; ((lineCnt = in.readLine()) != null); ) {
        StringTokenizer tok;        
 
        tok = new StringTokenizer(lineCnt);
        count = tok.nextToken(); // 'ls | wc' result.       
       
        // Lines are assumed to come in count/info pairs; the third field of the info line is
        // ignored.
        line = in.readLine(); // Get process info.       
        
        tok = new StringTokenizer(line);
        
        pid = tok.nextToken();
        cmd = tok.nextToken();
        openFilesCount.add(new OpenFilesBean(count, pid, cmd));
      }
      in.close();
      // Waited for only once its output is read, so a listing longer than the pipe holds cannot
      // block it.
      final int rc = p.waitFor();
      if (rc != 0) {
        System.out.println(rc);
        return null;
      }
    } catch (Exception e) {
      System.out.println(e.getMessage());
      e.printStackTrace();
      return null;
    }
    return this;
  }

  public ArrayList getOpenFilesCount() {
    return openFilesCount;
  }
  public static void main(String argv[]) {
    ArrayList result = OpenFilesInfo.getInstance().lsofInfo().getOpenFilesCount();
    for (int i=0; i<result.size(); i++) {
      OpenFilesBean b = (OpenFilesBean)(result.get(i));
      System.out.println("COUNT: " + b.getCount() + ", PID: " + b.getPid() + ", CMD: " + b.getCmd());
    }
  }
}
