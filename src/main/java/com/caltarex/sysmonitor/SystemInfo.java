package com.caltarex.sysmonitor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * The SystemInfo.
 *
 * <p>
 * SystemInfo collect system infomation and store them.
 *
 */

public class SystemInfo {
  private float cpuIdle[];
  /**
   * -1 means not collected since construction or the last reset().
   */
  private int memFree = -1;
  private int swapFree = -1;
  private ArrayList diskused;
  /**
   * One entry per df row, in MB. dfInfo appends, so reset() must run before each dfInfo, or every
   * filesystem is counted again.
   */
  private ArrayList diskSize = new ArrayList();
  private ArrayList diskFree = new ArrayList();
  private static final String TOPCOMMAND = "top -n 1 -b";
  private static final String DFCOMMAND = "df -h";
  private static SystemInfo systemInfo = new SystemInfo();

  public static SystemInfo getInstance() {
    return systemInfo;
  }
  
  /**
   * Constructs an SystemInfo.
   */
  private SystemInfo() {
    diskused = new ArrayList();
  }

  /**
   * set the system info to the last getted.
   */
  public void setInfo() {
    // Each source refreshes before its values are copied, and dfInfo appends its rows last.
    setCpuIdle(CpuInfo.getInstance().computeCpuIdle());
    MemInfo memInfo = MemInfo.getInstance();
    memInfo.freeInfo();
    setMemFree(memInfo.getMemFree());
    setSwapFree(memInfo.getSwapFree());
    dfInfo();
  }

  /**
   * Return the percent of diskspace which is used.
   *
   * @return the array of the percent of diskspace which is used
   */
  public ArrayList getDiskUsed() {
    return diskused;
  }

  /**
   * Return the diskspace. Unit:Mb
   *
   * @return the diskspace
   */
  public float getDiskTotal() {
    // Sum in MB: sizes "2.0G" and "512M" give 2048 + 512 = 2560.
    float total = 0;
    for (Float f : (ArrayList<Float>) diskSize) {
      total += f;
    }
    return total;
  }

  /**
   * Return the free diskspace. Unit:Mb
   *
   * @return the free diskspace
   */
  public int getDiskFree() {
    // Summed as float and truncated once: free sizes 0.5 and 0.5 give 1.
    float diskfree = 0;
    for (Iterator i = diskFree.iterator(); i.hasNext();)
      diskfree += ((Float) i.next()).floatValue();
    return (int) diskfree;
  }

  /**
   * Sets the array of cpu idle percent.
   *
   * @param cpuIdle
   *            the array of cpu idle percent
   */
  public void setCpuIdle(float[] cpuIdle) {
    this.cpuIdle = cpuIdle;
  }

  /**
   * Sets the free memory space.
   *
   * @param memFree
   *            the free memory space
   */
  public void setMemFree(int memFree) {
    this.memFree = memFree;
  }

  /**
   * Sets the free swap space.
   *
   * @param swapFree
   *            the free swap space
   */
  public void setSwapFree(int swapFree) {
    this.swapFree = swapFree;
  }

  /**
   * Returns the array of cpu idle percent.
   *
   * @return the array of cpu idle percent.
   */
  public float[] getCpuIdle() {
    return cpuIdle;
  }

  /**
   * Returns the free memory space.
   *
   * @return the free memory space.
   */
  public int getMemFree() {
    return memFree;
  }

  /**
   * Returns the free swap space.
   *
   * @return the free swap space.
   */
  public int getSwapFree() {
    return swapFree;
  }

  /**
   * Get the system info using "top" command.
   *
   * @return this, or null on failure
   */
  public SystemInfo topInfo() {
    Process p = null;
    try {
      p = Runtime.getRuntime().exec(TOPCOMMAND);
      final InputStream is = p.getInputStream();
      BufferedReader in = new BufferedReader(new InputStreamReader(is));
      int posbegin, posend;
      String line;
      line = in.readLine();
      // The first line containing "cpu" is taken as the column header.
      while (line != null && (line.indexOf("cpu") < 0))
        line = in.readLine();
      if (line == null) {
        System.err.println("can not find cpu info!");
        return null;
      } else {
        // The value column runs from the first space after "iowait" to the next '%' found in the
        // line after the header. That line only sets posend and is not collected.
        posbegin = line.indexOf(' ', line.indexOf("iowait"));
        posend = in.readLine().indexOf('%', posbegin);
      }

      line = in.readLine();

      ArrayList cpuUsing = new ArrayList();
      // Collection stops at the first line without "cpu"; cpuIdle gets one value per collected
      // line.
      while (line != null && (line.indexOf("cpu") >= 0)) {
        System.out.println(line);
        cpuUsing.add(line.substring(posbegin, posend).trim());
        line = in.readLine();
      }

      cpuIdle = new float[cpuUsing.size()];
      for (int i = 0; i < cpuUsing.size(); i++) {
        float f = Float.parseFloat((String) cpuUsing.get(i));
        cpuIdle[i] = f;
      }

    } catch (Exception e) {
      System.err.println(e);
      e.printStackTrace();
      return null;
    } finally {
      // also closes its output, and ends a top that prints on after the CPU table
      if (p != null) p.destroy();
    }
    return this;
  }

  /**
   * Collects the disk info using "df" command.
   *
   * @return code
   */
  public int dfInfo() {
    Process p = null;
    try {
      p = Runtime.getRuntime().exec(DFCOMMAND);
      final InputStream is = p.getInputStream();
      BufferedReader in = new BufferedReader(new InputStreamReader(is));
      String s = in.readLine(); // title
      StringTokenizer tok;
      String size = null, avail = null, use = null;
      s = in.readLine();
      while (s != null) {
        if (s.indexOf("%") == -1) { // skip lines without usage columns
          s = in.readLine();
          continue;
        }
        tok = new StringTokenizer(s);
        // Columns are Filesystem, Size, Used, Avail, Use%. "45%" is stored as 45.0.
        tok.nextToken();
        size = tok.nextToken();
        tok.nextToken();
        avail = tok.nextToken();
        use = tok.nextToken();
        diskSize.add(convertType(size));
        diskFree.add(convertType(avail));
        diskused.add(new Float(use.substring(0, use.length() - 1)));
        s = in.readLine();
      }
      in.close();
      // The exit code is checked only after all output is read. A non-zero exit or any exception
      // returns 9, and rows already appended are kept.
      int exitCode = p.waitFor();
      if (exitCode != 0) {
        System.err.println("System monitor error!");
        return 9;
      } else
        return exitCode;
    } catch (Exception e) {
      System.err.println(e);
      return 9;
    } finally {
      if (p != null) p.destroy();
    }
  }

  /**
   * Transform the unit of diskspace to Mb.
   *
   * @param s
   *            the unit
   * @return the diskspace
   */
  private Float convertType(String s) {
    // K, G and T are scaled, and any other unit letter is taken as MB already. For example,
    // "1.5G" becomes 1536, "512M" stays 512 and "512K" becomes 0.5.
    char type = s.charAt(s.length() - 1);
    float diskspace = Float.parseFloat(s.substring(0, s.length() - 1));
    switch (type) {
    case 'G':
      diskspace *= 1024;
      break;
    case 'T':
      diskspace *= 1024 * 1024;
      break;
    case 'K':
      diskspace /= 1024;
      break;
    }

    return new Float(diskspace);
  }

  /*
   * Reset all values...
   */
  public void reset() {
    // cpuIdle is not cleared here.
    this.memFree = -1;
    this.swapFree = -1;
    this.diskSize.clear();
    this.diskFree.clear();
    this.diskused.clear();
  }

}
