// Stand-in for the vendor's tracer library, which no registry serves: one line a call on
// standard output, with the time, the level and the tracer's name.
package alcatel.tess.hometop.gateways.tracer;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Tracer {

	private final String name;

	Tracer(String name) {
		this.name = name;
	}

	private void log(String level, String message) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		System.out.println(time + " " + level + " [" + name + "] " + message);
	}

	public void logDebug(String message) {
		log("DEBUG", message);
	}

	public void logInfo(String message) {
		log("INFO", message);
	}

	public void logNotice(String message) {
		log("NOTICE", message);
	}

	public void logWarn(String message) {
		log("WARN", message);
	}

	public void logErr(String message) {
		log("ERR", message);
	}

	public void logErr(String message, Throwable t) {
		synchronized (System.out) {
			log("ERR", message);
			t.printStackTrace(System.out);
		}
	}
}
