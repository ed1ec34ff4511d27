/*
 * Tests the job that counts the files in each device's upload folders and writes a report of the
 * folders whose count is above the odbFolderFilesLimit system property. setUp makes the report's
 * parent folder, sets the limit and builds dev1/full with three files and dev1/small with one.
 * tearDown clears the property, the cloud folder and the report, so each test starts from the same
 * state.
 */
package com.pg.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pg.SchedulerTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CheckODBFoldersCountJobTest {

	private static final File REPORT = new File("/parablu/reports/odbCheck.log");

	@BeforeEach
	void setUp() throws Exception {
		SchedulerTestSupport.reset();
		REPORT.getParentFile().mkdirs();
		// A limit of 2 puts full (3 files) over it and small (1 file) under it.
		System.setProperty("odbFolderFilesLimit", "2");
		for (String name : List.of("a", "b", "c")) {
			FileUtils.touch(new File(SchedulerTestSupport.UPLOAD_PATH + "dev1/full/" + name));
		}
		// This single-file folder must never show up in the report.
		FileUtils.touch(new File(SchedulerTestSupport.UPLOAD_PATH + "dev1/small/a"));
	}

	@AfterEach
	void tearDown() throws Exception {
		System.clearProperty("odbFolderFilesLimit");
		FileUtils.deleteDirectory(SchedulerTestSupport.CLOUD_DIR);
		REPORT.delete();
	}

	private static List<String> report() throws Exception {
		return FileUtils.readLines(REPORT, StandardCharsets.UTF_8);
	}

	@Test
	void reportsTheFoldersOverTheLimit() throws Exception {
		SchedulerTestSupport.runJob(CheckODBFoldersCountJob.class);

		List<String> lines = report();
		assertTrue(lines.get(0).startsWith("File created on "));
		assertEquals(List.of(SchedulerTestSupport.UPLOAD_PATH + "dev1/full has 3 files"), lines.subList(1, lines.size()));
	}

	@Test
	void saysSoWhenNoFolderIsOverTheLimit() throws Exception {
		// This replaces the limit from setUp before the job runs. With 3, the three-file folder
		// only equals the limit, so nothing is reported: the check is strictly greater than.
		System.setProperty("odbFolderFilesLimit", "3");

		SchedulerTestSupport.runJob(CheckODBFoldersCountJob.class);

		assertEquals("No folders found with files over the limit", report().get(1));
	}
}
