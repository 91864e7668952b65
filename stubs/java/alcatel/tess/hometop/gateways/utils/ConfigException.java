// Stand-in for the vendor's configuration library, which no registry serves: a key that is
// missing or not a number.
package alcatel.tess.hometop.gateways.utils;

public class ConfigException extends Exception {

	public ConfigException(String message) {
		super(message);
	}
}
