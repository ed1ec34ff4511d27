/*
 * Tests the job that deletes empty folders under the upload path once their last-modified time is
 * older than a configured age. setUp builds an empty folder 30 days old, an empty folder 2 days
 * old, and a 30-day-old folder holding a file. The job must remove only the first, keep the upload
 * root, and leave everything when backupUploadLatestJobTrigger.enabled is false.
 */
package com.pg.timer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pg.SchedulerTestSupport;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EmptyFolderDeleteJobTest {

	private File oldEmpty;
	private File recentEmpty;
	private File oldWithFile;

	@BeforeEach
	void setUp() throws Exception {
		SchedulerTestSupport.reset();
		oldEmpty = folder("device1/old-empty", 30);
		recentEmpty = folder("device1/recent-empty", 2);
		oldWithFile = folder("device2/old-with-file", 30);
		File file = new File(oldWithFile, "a.txt");
		FileUtils.writeStringToFile(file, "data", "UTF-8");
		// Writing a.txt refreshed the folder's modified time, so it is set back to 30 days. That
		// leaves its content as the only reason for it to survive.
		oldWithFile.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30));
	}

	@AfterEach
	void tearDown() throws Exception {
		System.clearProperty("backupUploadLatestJobTrigger.enabled");
		FileUtils.deleteDirectory(SchedulerTestSupport.CLOUD_DIR);
	}

	private static File folder(String path, int daysOld) {
		File folder = new File(SchedulerTestSupport.UPLOAD_PATH + path);
		folder.mkdirs();
		// Backdated after mkdirs. Any later write inside the folder would reset this time.
		folder.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysOld));
		return folder;
	}

	@Test
	void removesOnlyEmptyFoldersOlderThanTheSetting() throws Exception {
		SchedulerTestSupport.runJob(EmptyFolderDeleteJob.class);

		assertFalse(oldEmpty.exists());
		assertTrue(recentEmpty.exists());
		assertTrue(new File(oldWithFile, "a.txt").exists());
		// The job must never remove the upload root itself.
		assertTrue(new File(SchedulerTestSupport.UPLOAD_PATH).exists());
	}

	@Test
	void leavesEverythingWhenItsFlagIsOff() throws Exception {
		// Setting this property to false switches the job off; tearDown clears it.
		System.setProperty("backupUploadLatestJobTrigger.enabled", "false");

		SchedulerTestSupport.runJob(EmptyFolderDeleteJob.class);

		assertTrue(oldEmpty.exists());
	}
}
