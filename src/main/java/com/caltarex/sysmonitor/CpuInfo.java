/*
 * Samples per-CPU idle counters from /proc/stat and turns the change between two readings into an
 * idle rate per second of wall time. The one shared instance keeps the previous counters and the
 * time they were read. beginCompute fills that baseline, and each later computeCpuIdle call
 * measures against it and then moves it forward. The first call only records the baseline and
 * returns null, so a caller gets numbers from the second call on.
 */
package com.caltarex.sysmonitor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class CpuInfo {

    /**
     * Created when the class loads; the private constructor makes every caller share this one
     * baseline.
     */
    private static CpuInfo cpuInfo = new CpuInfo();
    
    private CpuInfo() {}
    
    public static CpuInfo getInstance() {
        return cpuInfo;
    }
    
    /**
     * Millis of the last full reading; zero means no baseline yet, which sends the next
     * computeCpuIdle to beginCompute.
     */
    private long cpuCheckTime;
    
    /**
     * Idle counters from the last reading, one per line containing "cpu", in file order; its
     * length fixes how many such lines a later reading may hold.
     */
    private long[] lastValue;
    
    private static final String CPUFILE = "/proc/stat";
    
    public float[] computeCpuIdle() {
        if (this.cpuCheckTime == 0) {
            beginCompute();
            return null;
        }
        BufferedReader reader = null;
        try {
            // If more matching lines appear than at baseline, writing past this array throws; the
            // catch below then returns null.
            float[] cpuCounts = new float[lastValue.length];
            long thisStamp = System.currentTimeMillis();
            reader = new BufferedReader(new FileReader(CPUFILE));
            String line = null;
            StringTokenizer tokens = null;
            int idx = -1;
            long value;
            while ((line = reader.readLine()) != null) {
                if (line.indexOf("cpu") != -1) {
                    ++idx;
                    tokens = new StringTokenizer(line, " ");
                    // skip the cpu label and the three counters before the idle one
                    tokens.nextToken();
                    tokens.nextToken();
                    tokens.nextToken();
                    tokens.nextToken();
                    value = Long.parseLong(tokens.nextToken());

                    // Entry 0 comes from the first matching line and is also divided by the count
                    // of the other lines, giving a per-line average. Example: four further lines,
                    // idle up by 1600 over 5000 ms: 1600 * 1000 / (5000 * 4) = 80. A single line
                    // up by 400 over the same 5000 ms also gives 80.
                    if (idx == 0)
                        cpuCounts[idx] = (value - this.lastValue[idx]) * 1000F / ((thisStamp - this.cpuCheckTime) * (cpuCounts.length - 1));
                    else
                        cpuCounts[idx] = (value - this.lastValue[idx]) * 1000F / (thisStamp - this.cpuCheckTime);
                    this.lastValue[idx] = value;
                }
            }
            reader.close();
            // Updated only after the whole file is read, so a failed reading leaves the older
            // timestamp in place.
            this.cpuCheckTime = thisStamp;
            return cpuCounts;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            try {
                if (reader != null) reader.close();
            }
            catch (IOException e) {}
        }
    }

    /**
     * Collects the same fifth token as strings first, because the line count is unknown until the
     * end, then sizes lastValue to it. A parse or read failure leaves cpuCheckTime at zero, so the
     * next computeCpuIdle tries the baseline again.
     */
    private void beginCompute() {
        try {
            long thisStamp = System.currentTimeMillis();
            BufferedReader reader = new BufferedReader(new FileReader(CPUFILE));
            String line = null;
            StringTokenizer tokens = null;
            int idx = -1;
            ArrayList tmpValues = new ArrayList();
            while ((line = reader.readLine()) != null) {
                if (line.indexOf("cpu") != -1) {
                    ++idx;
                    tokens = new StringTokenizer(line, " ");
                    tokens.nextToken();
                    tokens.nextToken();
                    tokens.nextToken();
                    tokens.nextToken();
                    tmpValues.add(tokens.nextToken());
                }
            }
            reader.close();
            this.lastValue = new long[idx + 1];
            for (int i = 0; i <= idx; i++) {
                this.lastValue[i] = Long.parseLong((String) tmpValues.get(i));
            }

            this.cpuCheckTime = thisStamp;
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

}
