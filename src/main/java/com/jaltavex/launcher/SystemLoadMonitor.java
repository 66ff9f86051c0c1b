/*
 * Estimates whole-machine CPU load from the aggregate cpu line of /proc/stat, keeping the previous
 * sample's idle and total tick counts in a process-wide singleton. Each sample() call compares the
 * new counters against the last ones, so getCpuLoad() stays 0 until two readings have been taken
 * and then reports the busy share of the ticks in between.
 */
package com.jaltavex.launcher;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * CPU-terhelés mérése a /proc/stat két egymást követő mintája alapján.
 */
public final class SystemLoadMonitor {
    private static final SystemLoadMonitor INSTANCE = new SystemLoadMonitor();

    /**
     * False until the first successful reading; that reading only seeds prevIdle and prevTotal and
     * produces no load value.
     */
    private boolean hasPrev;
    private long prevIdle, prevTotal;
    private double cpuLoad;

    private SystemLoadMonitor() {
    }

    public static SystemLoadMonitor get() {
        return INSTANCE;
    }

    public double getCpuLoad() {
        return cpuLoad;
    }

    public double getCpuFree() {
        return Math.max(0, 100.0 - cpuLoad);
    }

    /** Új minta a /proc/stat "cpu " sorából. */
    public void sample() {
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/stat"))) {
            String line = br.readLine();
            if (line == null || !line.startsWith("cpu ")) return;
            String[] p = line.trim().split("\\s+");
            if (p.length < 5) return;

            long user = Long.parseLong(p[1]);
            long nice = Long.parseLong(p[2]);
            long system = Long.parseLong(p[3]);
            long idle = Long.parseLong(p[4]);
            // Lines with fewer columns are accepted; each missing column counts as zero ticks.
            long iowait = p.length > 5 ? Long.parseLong(p[5]) : 0;
            long irq = p.length > 6 ? Long.parseLong(p[6]) : 0;
            long softirq = p.length > 7 ? Long.parseLong(p[7]) : 0;
            long steal = p.length > 8 ? Long.parseLong(p[8]) : 0;

            // iowait is counted as idle time, so waiting on disk does not raise the load.
            long idleAll = idle + iowait;
            long total = user + nice + system + idleAll + irq + softirq + steal;

            if (hasPrev) {
                long totalD = total - prevTotal;
                long idleD = idleAll - prevIdle;
                if (totalD > 0) {
                    // Example: 200 new ticks of which 50 were idle gives (1 - 50/200) * 100 = 75,
                    // clamped to 0..100; a zero or negative tick delta leaves the previous value.
                    cpuLoad = Math.min(100, Math.max(0, (1.0 - (double) idleD / totalD) * 100.0));
                }
            }
            // Reached only after every field parsed, so a malformed line leaves the baseline
            // untouched.
            prevIdle = idleAll;
            prevTotal = total;
            hasPrev = true;
        } catch (Exception ignored) {
            /* hiba esetén cpuLoad változatlan marad */
        }
    }
}
