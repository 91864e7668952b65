/*
 * Checks the shared SystemInfo singleton against df, top and /proc. setInfo must fill every value
 * and reset must clear them, disk sums are kept in megabytes with fractions, and topInfo must give
 * one idle figure for each processor. Tests call reset before reading because the instance keeps
 * values between calls. MonitorsTest also uses mount.
 */
package com.caltarex.sysmonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SystemInfoTest {

	final SystemInfo info = SystemInfo.getInstance();

	static int dfRows() throws Exception {
		Process df = new ProcessBuilder("df", "-h").start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(df.getInputStream()));
		int rows = 0;
		// Only rows with a usage percentage are counted.
		for (String line = reader.readLine(); line != null; line = reader.readLine())
			if (line.contains("%"))
				rows++;
		return rows - 1; // the title holds "Use%"
	}

	@Test
	void setInfoFillsEveryValueAndResetClearsThem() throws Exception {
		CpuInfo.getInstance().computeCpuIdle();
		Thread.sleep(100);
		info.reset();
		info.setInfo();
		// After setInfo, the idle array holds one value more than there are processors, while
		// topInfo alone gives exactly one for each processor, as the last test checks.
		assertEquals(Runtime.getRuntime().availableProcessors() + 1, info.getCpuIdle().length);
		assertTrue(info.getMemFree() > 0 && info.getMemFree() < MemInfo.getInstance().getMemTotal());
		assertTrue(info.getSwapFree() >= 0);
		assertEquals(dfRows(), info.getDiskUsed().size());
		info.reset();
		assertEquals(-1, info.getMemFree());
		assertEquals(-1, info.getSwapFree());
		assertTrue(info.getDiskUsed().isEmpty());
		assertEquals(0, info.getDiskTotal());
		assertEquals(0, info.getDiskFree());
	}

	static void mount(File dir, String name, String size) throws Exception {
		File point = new File(dir, name);
		point.mkdir();
		String[] command = { "mount", "-t", "tmpfs", "-o", "size=" + size, "tmpfs", point.getPath() };
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	@Test
	void diskSumsScaleKAndTSizesAndKeepFractions(@TempDir File dir) throws Exception {
		info.reset();
		info.dfInfo();
		float total = info.getDiskTotal();
		int free = info.getDiskFree();
		try {
			// df -h shows 512K, half a MB, twice
			mount(dir, "a", "512k");
			mount(dir, "b", "512k");
			info.reset();
			info.dfInfo();
			// Two 512K mounts add 0.5 + 0.5 = 1 MB to the float total. The int free sum must also
			// grow by exactly 1, so the halves have to be added before any rounding to int.
			assertEquals(total + 1, info.getDiskTotal(), 0.01);
			assertEquals(free + 1, info.getDiskFree());
			mount(dir, "c", "2T");
			info.reset();
			info.dfInfo();
			// 2T is 2 * 1024 * 1024 = 2,097,152 MB. The tolerance of 1 absorbs float rounding at
			// that size.
			assertEquals(total + 1 + 2 * 1024 * 1024, info.getDiskTotal(), 1);
		} finally {
			new ProcessBuilder("umount", new File(dir, "a").getPath(), new File(dir, "b").getPath(),
					new File(dir, "c").getPath()).start().waitFor();
		}
	}

	@Test
	void topInfoGivesOneIdleValueACpu() {
		assertNotNull(info.topInfo());
		assertEquals(Runtime.getRuntime().availableProcessors(), info.getCpuIdle().length);
		for (float idle : info.getCpuIdle())
			assertTrue(idle >= 0 && idle <= 100, "idle " + idle);
	}
}
