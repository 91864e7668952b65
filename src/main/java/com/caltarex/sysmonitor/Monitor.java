package com.caltarex.sysmonitor;

public abstract class Monitor extends Thread {

  private volatile boolean stop = false;
  private volatile int period = 30;
  private String hostName;

  public abstract void check();

  @Override
  public void destroy() {
    stop = true;
  }

  @Override
  public void run() {
    // Resets stop, so a destroy() called before start() has no effect.
    stop = false;
    while (!stop) {
      try {
        check();
      } catch (Exception e) {}
      // All exceptions are swallowed, interrupts included, so the loop continues until
      // destroy(), and a check that throws still waits for the next period.
      try {
        sleep(period * 1000);
      } catch (Exception e) {}
    }
  }

  public void setPeriod(int period) {
    this.period = period;
  }

  public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
}
