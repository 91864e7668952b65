/*
 * Runs df in POSIX format and keeps the use percentage of each listed filesystem, keyed by mount
 * point. The one shared instance reuses a single map, which each dfInfo call clears and refills.
 * getDiskUsed hands out that same map, so callers see the next refill too.
 */
package com.caltarex.sysmonitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.StringTokenizer;

public class DiskInfo {
    
    private static DiskInfo diskInfo = new DiskInfo();
    
    private DiskInfo() {}

    public static DiskInfo getInstance() {
        return diskInfo;
    }
    
    private static final String DFCOMMAND = "df -Ph";

    /**
     * Maps a mount point to a Float percent; a "37%" column is stored as 37.0.
     */
    private HashMap diskUsed = new HashMap();
    
    public DiskInfo dfInfo() {
        Process ps = null;
        InputStream is = null;
        BufferedReader reader = null;
        try {
            // Cleared before the command runs, so a failed run leaves the map empty or holding
            // only the lines parsed before the failure.
            diskUsed.clear();
            ps = Runtime.getRuntime().exec(DFCOMMAND);
            is = ps.getInputStream();
            reader = new BufferedReader(new InputStreamReader(is));
            // skip the header line
            reader.readLine();
            String line = null;
            StringTokenizer tokens = null;
            String filesystem = null;
            String use = null;
            String point = null;
            while ((line = reader.readLine()) != null) {
                if (line.indexOf("%") == -1) {
                	continue;
                }
                tokens = new StringTokenizer(line);
                filesystem = tokens.nextToken();
                if (filesystem.equalsIgnoreCase("none")) {
                	continue;
                }
                
                if(filesystem.indexOf(".iso") != -1){
                	continue;
                }
                    
                // Skips size, used and available, leaving the Use% column.
                tokens.nextToken();
                tokens.nextToken();
                tokens.nextToken();
                use = tokens.nextToken();
                if (use.indexOf("%") == -1) {
                	continue;
                }
                // Only the first word of a mount point is kept, since the tokenizer splits on
                // whitespace.
                point = tokens.nextToken();
                diskUsed.put(point, new Float(use.substring(0, use.length() - 1)));
           }
            
            // Waited for only once its output is read, so a listing longer than the pipe holds
            // cannot block df.
            ps.waitFor();
        }
        catch (Exception e) {
            e.printStackTrace();
        }finally{
			try{
				if(reader != null)reader.close();
				if(is != null)is.close();
			}catch(IOException e){}
			if(ps != null)ps.destroy();
		}
        // Returns this so a call can chain straight into getDiskUsed.
        return this;
    }
    
    public HashMap getDiskUsed() {
        return this.diskUsed;
    }
    
}
