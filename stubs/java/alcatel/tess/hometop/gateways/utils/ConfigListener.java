// Stand-in for the vendor's configuration library, which no registry serves: told of the keys
// whose value changed when the configuration file is read again.
package alcatel.tess.hometop.gateways.utils;

public interface ConfigListener {

	void propertyChanged(Config config, String[] names) throws ConfigException;
}
