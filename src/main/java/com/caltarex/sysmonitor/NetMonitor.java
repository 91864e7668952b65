/*
 * Reads ping targets from the XML in the "net.config" setting and, on each check, pings every
 * target in turn and compares the packet loss found in ping's output with that target's threshold.
 * The constructor parses the XML once, turning each child of the root into a PingInfo whose
 * pattern list holds PatternInfo entries. check then walks that list in document order. Every
 * PingInfo shares the outer alarms table, keyed by host, so an alarm goes out once when loss first
 * reaches the threshold and a resume notice goes out once when loss falls below it again.
 */
package com.caltarex.sysmonitor;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * Basic usage of NetMonitor:
 * 
 * The "net.config" value is an XML document. Each child of the root element
 * describes one ping target with the child elements host, count, pattern
 * (a list of entries holding a regex "content" and a group "position"),
 * loss-percent, alarm-code and alarm-level.
 * 
 * For a target with host 203.0.113.10 and count 5 it will run
 * "ping 203.0.113.10 -w 60 -q -c 5". While running, it will parse the result
 * of ping and find the loss percentage using the pattern. If the loss is
 * greater than or equal to loss-percent it will send an alarm with the
 * configured alarm-code and alarm-level; once the loss drops again, it sends
 * an 'it resume' alarm.
 * 
 */
public class NetMonitor extends Monitor {

  private SystemMonitor systemMonitor;
  private Tracer logger;
  /**
   * Holds one PingInfo per configured target, in the order the elements appear in the XML.
   */
  private ArrayList pingInfos;
  /**
   * Maps each host now in alarm to a marker string. The table is shared by all targets, so two
   * targets with the same host share one alarm state.
   */
  private Hashtable alarms = new Hashtable();

  public NetMonitor(SystemMonitor sm, Config config) {
    try {
      this.systemMonitor = sm;
      logger = TracerManager.getTracer("netmonitor");
      setPeriod(config.getInt("netcheck.period"));
      // Created before parse runs, because parse(Element) appends each target to this list.
      pingInfos = new ArrayList();
      String content = config.getString("net.config");
      logger.logInfo("parse Config");
      parse(content);
    } catch (ConfigException e) {
      e.printStackTrace();
    }
    logger.logInfo("inti NetMonitor finished");
  }

  /**
   * Any failure, from malformed XML or from a non-numeric value in parse(Element), is caught and
   * printed here. Targets parsed before the failure stay in the list, and the rest are skipped.
   */
  private void parse(String content) {
    Element ele;
    try {
      logger.logInfo("enter parse content");
      logger.logInfo(content);
      SAXReader reader = new SAXReader();
      Document doc = reader.read(new InputSource(new StringReader(content)));
      Element node = doc.getRootElement();
      Iterator i = node.elementIterator();
      while (i.hasNext()) {
        ele = (Element) i.next();
        parse(ele);
      }
      return;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Child names are matched exactly, and unknown names are ignored. A field whose element is
   * missing keeps its default (0 for numbers, null for host and pattern), and a repeated element
   * overwrites the earlier value.
   */
  private void parse(Element node) {
    logger.logInfo("enter parse Element");
    PingInfo pingInfo = new PingInfo();
    Iterator i = node.elementIterator();
    Element element;
    while (i.hasNext()) {
      element = (Element) i.next();
      if (element.getName().equals("host"))
        pingInfo.setHost(element.getTextTrim());
      else if (element.getName().equals("count"))
        pingInfo.setCount(Integer.parseInt(element.getTextTrim()));
      else if (element.getName().equals("pattern")) {
        // Each child of pattern becomes one PatternInfo, so several regexes can be tried on every
        // output line.
        ArrayList pl = new ArrayList();
        Iterator pj = element.elementIterator();
        Element ine;
        while (pj.hasNext()) {
          ine = (Element) pj.next();
          PatternInfo pi = new PatternInfo();
          Iterator pk = ine.elementIterator();
          while (pk.hasNext()) {
            Element e = (Element) pk.next();
            logger.logInfo(e.getName());
            logger.logInfo(e.getTextTrim());
            // Unlike the target-level names, "content" and "position" match case-insensitively. A
            // missing position leaves group 0, which is the whole match.
            if (e.getName().equalsIgnoreCase("content"))
              pi.setContent(e.getTextTrim());
            else if (e.getName().equalsIgnoreCase("position"))
              pi.setPosition(Integer.parseInt(e.getTextTrim()));
          }
          pl.add(pi);
        }
        pingInfo.setPattern(pl);
      } else if (element.getName().equals("loss-percent"))
        pingInfo.setLossPercent(Integer.parseInt(element.getTextTrim()));
      else if (element.getName().equals("alarm-code"))
        pingInfo.setAlarmCode(Integer.parseInt(element.getTextTrim()));
      else if (element.getName().equals("alarm-level"))
        pingInfo.setAlarmLevel(Integer.parseInt(element.getTextTrim()));
    }

    logger.logInfo("pingInfo: ");
    logger.logInfo(pingInfo.toString());
    pingInfos.add(pingInfo);
  }

  @Override
  public void check() {
    // Targets are pinged one after another, and each ping blocks until its process's output ends.
    for (PingInfo i : (ArrayList<PingInfo>) pingInfos) {
      i.ping();
    }
  }

  /**
   * Holds one regex to apply to ping's output and the number of the capture group whose text is
   * read as the loss percentage.
   */
  class PatternInfo {

    private String content;
    private int position;

    @Override
    public String toString() {
      StringBuffer result = new StringBuffer();
      result.append("content: ");
      result.append(content);
      result.append("position: ");
      result.append(position);
      return result.toString();
    }

    public String getContent() {
      return content;
    }

    public void setContent(String content) {
      this.content = content;
    }

    public int getPosition() {
      return position;
    }

    public void setPosition(int i) {
      this.position = i;
    }

  }

  class PingInfo {
    private String host;
    private int count;
    private ArrayList pattern;
    private int lossPercent;
    private int alarmCode;
    private int alarmLevel;

    @Override
    public String toString() {
      StringBuffer result = new StringBuffer();
      result.append("host: ");
      result.append(host);
      result.append("count: ");
      result.append(count);
      result.append("pattern: ");
      for (int i = 0; i < pattern.size(); i++) {
        result.append(pattern.get(i).toString() + "\r\n");
      }
      result.append("loss_percent: ");
      result.append(lossPercent);
      result.append("alarm_code: ");
      result.append(alarmCode);
      result.append("alarm_level: ");
      result.append(alarmLevel);
      return result.toString();
    }

    public void setAlarmCode(int alarmCode) {
      this.alarmCode = alarmCode;
    }

    public void setAlarmLevel(int alarmLevel) {
      this.alarmLevel = alarmLevel;
    }

    public void setCount(int count) {
      this.count = count;
    }

    public void setHost(String host) {
      this.host = host;
    }

    public void setLossPercent(int lossPercent) {
      this.lossPercent = lossPercent;
    }

    public void setPattern(ArrayList pattern) {
      this.pattern = pattern;
    }

    /**
     * Runs ping, scans each output line with every pattern, and drives the shared alarm state from
     * each match. A line can match several patterns and each match is acted on in turn, so the
     * last match decides the state left behind.
     */
    public void ping() {
      try {
        StringBuffer runCmd = new StringBuffer();
        runCmd.append("ping ");
        runCmd.append(host);
        runCmd.append(" ");
        // With Linux ping, -w 60 ends the run after at most 60 seconds and -q prints only the
        // summary.
        runCmd.append(" -w 60 -q ");
        runCmd.append("-c ");
        runCmd.append(count);
        String cmd = runCmd.toString();
        logger.logInfo(cmd);
        Process process = Runtime.getRuntime().exec(cmd);
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = null;
        while ((line = reader.readLine()) != null) {
          logger.logDebug("line is " + line);
          for (int i = 0; i < pattern.size(); i++) {
            String regex = ((PatternInfo) pattern.get(i)).getContent();
            logger.logDebug("content is " + regex);
            int position = ((PatternInfo) pattern.get(i)).getPosition();
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(line);
            if (m.find()) {
              logger.logInfo(line);
              int loss = 0;
              try {
                // A group that is not a number, or that took no part in the match and is null,
                // throws NumberFormatException and counts as 0% loss. That can clear an existing
                // alarm for this host.
                loss = Integer.parseInt(m.group(position));
              } catch (NumberFormatException e) {
                loss = 0;
              }
              logger.logDebug("loss is " + loss);
              // The threshold is inclusive: with loss-percent 20, a parsed loss of 20 alarms and
              // 19 does not. When loss-percent is missing (0), every match alarms.
              if (loss >= lossPercent) {
                String text = "Link from " + NetMonitor.this.getHostName() + " to " + host
                    + " have problem, loss percent is " + loss + "%, please check it.";
                // The host entry makes the alarm fire only on the first high-loss match. Later
                // matches send nothing while the entry is present.
                if (!alarms.containsKey(host)) {
                  logger.logNotice("Alarm: " + text);
                  systemMonitor.sendAlarm(alarmCode, alarmLevel, text);
                  alarms.put(host, "in alarming");
                }
              } else if (alarms.containsKey(host)) {
                // The resume notice reuses the target's alarm code and level, and removing the
                // host lets the next high loss alarm again.
                String text = "Link from " + NetMonitor.this.getHostName() + " to " + host + " resume, it's ok now.";
                systemMonitor.sendAlarm(alarmCode, alarmLevel, text);
                alarms.remove(host);
              }
            }
          }
        }
        // The reader is closed and the process destroyed only after the whole output has been
        // read. An IOException skips both steps and is only logged.
        reader.close();
        process.destroy();
      } catch (IOException e1) {
        logger.logErr("error", e1);
      }
    }

  }
}
