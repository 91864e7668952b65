/*
 * Builds the three storage directory paths from the INSTALL_DIR environment variable and the
 * config.implementations resource bundle. It also runs an external cleanup script on one directory
 * when a bundle key for that directory enables it. The single instance is built at class load, and
 * its constructor fills the public static directory fields. main runs the cleanup over the home,
 * temporary and backup directories in turn.
 */
package com.caltarex.sysmonitor;

import java.io.File;
import java.io.IOException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class FileInfo {
    
	final static String IMPLEMENTATIONS_BUNDLE = "config.implementations";

	static ResourceBundle props = null;
	/**
	 * the subproperty to look for storage directory
	 */
	final static String STORAGE_SUBDIR_HOME = "storage-subdir-home";

	final static String STORAGE_SUBDIR_HOME_SEQ = "storage-subdir-home-seq";

	final static String STORAGE_SUBDIR_TMP = "storage-subdir-tmp";

	final static String STORAGE_SUBDIR_TMP_SEQ = "storage-subdir-tmp-seq";

	final static String STORAGE_SUBDIR_BACKUP = "storage-subdir-backup";

	final static String STORAGE_SUBDIR_BACKUP_SEQ = "storage-subdir-backup-seq";
    /**
     * Read once at class load; if the variable is unset this is null, and string concatenation
     * puts the text "null" at the start of each directory.
     */
    private static final String FS_BASE_DIR = System.getenv("INSTALL_DIR"); 
    public static String HOME_DIR = null;
    public static String TMP_DIR = null;
    public static String BACKUP_DIR = null;
    /**
     * The third element is replaced with the script command on each removeFileDir call.
     */
    private static String[] RMCOMMAND = { "/bin/sh", "-c", "" };
    /**
     * Declared after the directory fields: static initializers run in text order, so placing this
     * above them would let their null initializers overwrite what the constructor sets.
     */
    private static FileInfo fileInfo = new FileInfo();
	private FileInfo(){
		props = ResourceBundle.getBundle(IMPLEMENTATIONS_BUNDLE);
        try {
        	// The first missing key ends this block, so that directory and the ones after it stay
        	// null.
        	HOME_DIR = FS_BASE_DIR + File.separator + props.getString(STORAGE_SUBDIR_HOME);
        	TMP_DIR = FS_BASE_DIR + File.separator + props.getString(STORAGE_SUBDIR_TMP);
        	BACKUP_DIR = FS_BASE_DIR + File.separator + props.getString(STORAGE_SUBDIR_BACKUP);
            }catch(MissingResourceException ex){
            ex.printStackTrace();
            }
	}

    public static FileInfo getInstance() {
        return fileInfo;
    }
    /**
     * remove the expired files under the directory, if the key enables it.
     * @param path
     * @param key
     * @throws InterruptedException 
     * @throws IOException 
     */
	public boolean removeFileDir(String path, String key) throws IOException,
	InterruptedException {
		String value = null;

		try {
			value = props.getString(key);
		} catch (MissingResourceException e) {
			/*
			 * A missing key is a normal case; the method then returns false.
			 */
		}
		if (value == null || path == null) {
			return false;
		}
		// Enabled only when the value, after trimming, starts with "1": " 1" enables, "0" or "yes"
		// do not.
		if (!value.trim().startsWith("1"))
			return false;

		StringBuffer buffer = new StringBuffer();
		buffer.append("sh " + FS_BASE_DIR + "/scripts/util/delMMSByDate.sh ");
		buffer.append(path);
		RMCOMMAND[2] = buffer.toString();
		
		Process p = null;
		try {
			p = Runtime.getRuntime().exec(RMCOMMAND);
			// Blocks until the script ends; an exit status of zero gives true, any other status
			// false.
			return p.waitFor() == 0;
		} finally {
			p.destroy();
		}
	}
	
	public static void main(String[] args) {
		try {
			getInstance().removeFileDir(HOME_DIR, STORAGE_SUBDIR_HOME_SEQ);
			getInstance().removeFileDir(TMP_DIR, STORAGE_SUBDIR_TMP_SEQ);
			getInstance().removeFileDir(BACKUP_DIR, STORAGE_SUBDIR_BACKUP_SEQ);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
