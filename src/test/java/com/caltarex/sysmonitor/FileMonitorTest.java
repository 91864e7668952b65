/*
 * Checks that FileMonitor's check and FileInfo's main delete old files from the three storage
 * folders while keeping new ones. It also checks that a folder that is gone raises alarm 82 rather
 * than passing silently. expiredAndNew lays the files out by position and assertExpiredRemoved
 * reads them back the same way.
 */
package com.caltarex.sysmonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alcatel.tess.hometop.gateways.utils.Config;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/** The storage folders of the /opt/proxy installation that stubs/setup-host.sh lays out. */
class FileMonitorTest {

	static final String[] FOLDERS = { FileInfo.HOME_DIR, FileInfo.TMP_DIR, FileInfo.BACKUP_DIR };

	final AlarmRecorder recorder;

	FileMonitorTest() throws Exception {
		recorder = new AlarmRecorder();
	}

	/** An old and a new file in each storage folder: the old ones first. */
	static File[] expiredAndNew() throws Exception {
		// Slots 0 to 2 hold the old files and slots 3 to 5 the new ones, each indexed by folder,
		// so files[i] and files[i + 3] share a folder.
		File[] files = new File[6];
		for (int i = 0; i < 3; i++) {
			files[i] = new File(FOLDERS[i], "old.mms");
			files[i + 3] = new File(FOLDERS[i], "new.mms");
			files[i].createNewFile();
			files[i + 3].createNewFile();
			// Only the old files are backdated, by 8 * 24 * 3600 * 1000 = 691,200,000 ms, which is
			// eight days. The new files keep the current time.
			files[i].setLastModified(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
		}
		return files;
	}

	static void assertExpiredRemoved(File[] files) {
		for (int i = 0; i < 3; i++) {
			assertFalse(files[i].exists(), files[i].getPath());
			assertTrue(files[i + 3].exists(), files[i + 3].getPath());
		}
	}

	@Test
	void checkRemovesTheExpiredFilesOfEachFolder() throws Exception {
		File[] files = expiredAndNew();
		new FileMonitor(recorder, new Config(new File("conf/sysmonitor.conf"))).check();
		assertExpiredRemoved(files);
		assertEquals(Collections.emptyList(), recorder.alarms);
	}

	@Test
	void aMissingFolderRaisesTheAlarm() throws Exception {
		// The backup folder is renamed away and put back in finally, so later tests find it even
		// if check throws. The alarm list is compared only after the restore.
		File backup = new File(FileInfo.BACKUP_DIR);
		File moved = new File(FileInfo.BACKUP_DIR + ".moved");
		assertTrue(backup.renameTo(moved));
		try {
			new FileMonitor(recorder, new Config(new File("conf/sysmonitor.conf"))).check();
		} finally {
			moved.renameTo(backup);
		}
		assertEquals(Arrays.asList("82 2 Remove Failed on path: " + FileInfo.BACKUP_DIR), recorder.alarms);
	}

	@Test
	void fileInfoMainRemovesTheExpiredFiles() throws Exception {
		File[] files = expiredAndNew();
		FileInfo.main(new String[0]);
		assertExpiredRemoved(files);
	}
}
