/*
 * Tests the timer that records, for every device in the main database, the kilobytes its chunk
 * files take under the upload path. Only files inside folders named chunk count, at any depth.
 * dev-a has 3000 and 2048 bytes of chunks plus a 4096-byte file outside any chunk folder, while
 * dev-b has no folder at all. Each device's overview must also carry its user, device name and the
 * day's UTC midnight.
 */
package com.pg.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.parablu.pcbd.domain.DailyUserBackupOverView;
import com.parablu.pcbd.domain.Device;
import com.pg.SchedulerTestSupport;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DailyUserStorageOverviewTimerTest {

	@AfterEach
	void tearDown() throws Exception {
		// Removes the files written under the cloud folder by the test.
		FileUtils.deleteDirectory(SchedulerTestSupport.CLOUD_DIR);
	}

	private static void saveDevice(String userName, String deviceUUID) {
		Device device = new Device();
		device.setUserName(userName);
		device.setDeviceUUID(deviceUUID);
		device.setDeviceName(deviceUUID + "-name");
		SchedulerTestSupport.mainDb().save(device);
	}

	@Test
	void savesTheChunkKilobytesOfEveryDevice() throws Exception {
		SchedulerTestSupport.reset();
		saveDevice("alice", "dev-a");
		saveDevice("bob", "dev-b");
		String chunkPath = SchedulerTestSupport.UPLOAD_PATH + "dev-a/";
		FileUtils.writeByteArrayToFile(new File(chunkPath + "chunk/c1"), new byte[3000]);
		FileUtils.writeByteArrayToFile(new File(chunkPath + "docs/chunk/c2"), new byte[2048]);
		// This file is outside any chunk folder, so it must not be counted.
		FileUtils.writeByteArrayToFile(new File(chunkPath + "docs/not-a-chunk"), new byte[4096]);

		SchedulerTestSupport.runJob(DailyUserStorageOverviewTimer.class);

		Map<String, DailyUserBackupOverView> saved = SchedulerTestSupport.mainDb()
				.findAll(DailyUserBackupOverView.class).stream()
				.collect(Collectors.toMap(DailyUserBackupOverView::getDeviceUUID, overview -> overview));
		assertEquals(2, saved.size());
		DailyUserBackupOverView withChunks = saved.get("dev-a");
		assertEquals("alice", withChunks.getUserName());
		assertEquals("dev-a-name", withChunks.getDeviceName());
		// 3000 + 2048 = 5048 bytes, about 4.9 KB, and the expected 4 is rounded down. Counting the
		// 4096-byte file would have given 8.
		assertEquals(4, withChunks.getStorageUtilizedInPg());
		// The per-storage map holds one entry with the same 4 KB.
		assertEquals(List.of(4L), List.copyOf(withChunks.getBlukryptStorageUtilized().values()));
		// The storage date is midnight UTC of the current day in epoch milliseconds.
		assertEquals(LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
				withChunks.getStorageDate());
		// A device with no upload folder still gets an overview, with zero storage.
		assertEquals(0, saved.get("dev-b").getStorageUtilizedInPg());
	}
}
