// Stand-in for the vendor's tracer library, which no registry serves: hands out Tracers by
// name; the default tracer is named after the instance given to init.
package alcatel.tess.hometop.gateways.tracer;

import alcatel.tess.hometop.gateways.utils.Config;

public class TracerManager {

	private static volatile String instance;

	public static void init(Config config, String instance) {
		TracerManager.instance = instance;
	}

	public static Tracer getTracer() {
		return getTracer(instance);
	}

	public static Tracer getTracer(String name) {
		return new Tracer(name);
	}
}
