/*
 * Estimates this process's CPU load from /proc/<pid>/stat. parseCPUStat turns the stat line into
 * two figures: seconds of CPU used by the process and its waited-for children, and seconds since
 * the process started. getCPUUsage compares that sample with the one kept in mPrevCoreStats, so
 * each result covers the span since the previous call.
 */
package com.jalriria.utils;

import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;

import java.io.IOException;
import java.io.RandomAccessFile;

public class CPUUtils {
	/**
	 * Zero at first, so the first call gives the average since process start. A failed parse
	 * stores null, which makes the next call return 0.
	 */
	private static CPUStat mPrevCoreStats = new CPUStat(0, 0);
	private static class CPUStat {
		final float active;
		final float total;
		CPUStat(float active, float total) {
			this.active = active;
			this.total = total;
		}
	}

	public static long getNbCores() {
		return Os.sysconf(OsConstants._SC_NPROCESSORS_CONF);
	}

	public static long getClockSpeed() {
		return Os.sysconf(OsConstants._SC_CLK_TCK);
	}

	public static float getSystemUptime() {
		return (float)SystemClock.elapsedRealtime() / 1000.f;
	}

	public static float getCPUUsage() {
		RandomAccessFile reader = null;
		float result = 0.f;
		try {
			String procName = "/proc/" + android.os.Process.myPid() + "/stat";
			reader = new RandomAccessFile(procName, "r");
			String line = reader.readLine();
			CPUStat stat = parseCPUStat(line);
			if (stat != null && mPrevCoreStats != null) {
				float active = stat.active - mPrevCoreStats.active;
				float total = stat.total - mPrevCoreStats.total;
				if (active > 0 && total > 0) {
					// Example: 2.0 of 10.0 s before and 2.5 of 12.0 s now gives 100 * 0.5 / 2.0 =
					// 25.
					result = 100.0f * active / total;
				}
			}
			mPrevCoreStats = stat;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return result;
	}

	private static CPUStat parseCPUStat(String s) {
		CPUStat stat = null;
		try {
			if (!s.isEmpty()) {
				String[] toks = s.split(" +");  // Split on one or more spaces
				// Stat fields are counted in clock ticks; dividing by ticks per second yields
				// seconds comparable with getSystemUptime.
				long ticksPerSecond = getClockSpeed();
				float utime = Long.parseLong(toks[13]) / (float)ticksPerSecond;
				float stime = Long.parseLong(toks[14]) / (float)ticksPerSecond;
				float cutime = Long.parseLong(toks[15]) / (float)ticksPerSecond;
				float cstime = Long.parseLong(toks[16]) / (float)ticksPerSecond;
				float active = utime + stime + cutime + cstime;
				float start = Long.parseLong(toks[21]) / (float)ticksPerSecond;
				float uptime = getSystemUptime();
				float total = uptime - start;
				stat = new CPUStat(active, total);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return stat;
	}

}
