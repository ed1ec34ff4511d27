/*
 * Tests the job that deletes backup records of blocked users' devices once they have been silent
 * longer than the cloud's retention in days, and only outside working hours. saveDevice gives each
 * device a Device, an overview with its last-heard time, a BlockedDeviceUser and one record in the
 * device's destination collection. The job's effect is read from that record count and the
 * dbRecDeleted flag. The default time zone is switched so that the local hour falls in or out of
 * working hours, and it is restored after each test.
 */
package com.pg.timer;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.parablu.pcbd.domain.BlockedDeviceUser;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.User;
import com.pg.SchedulerTestSupport;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.MongoTemplate;

class DeleteBlockedUserDeviceDBCleanerJobTest {

	private static final String RECORDS = "deviceBackupRecords";

	/**
	 * Captured when the test instance is built, before runOutsideWorkingHours changes it, so
	 * restoreZone can put it back.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private final MongoTemplate mainDb = SchedulerTestSupport.mainDb();

	@BeforeEach
	void runOutsideWorkingHours() {
		// Tries whole-hour offsets from GMT-12 to GMT+12 and keeps the first one whose local hour
		// is before 8 or from 20 on. These 25 offsets cover all 24 hours, so one is always found.
		// For example, at 10:00 UTC, GMT-12 gives 22:00 and is chosen first.
		for (int offset = -12; offset <= 12; offset++) {
			TimeZone candidate = TimeZone.getTimeZone(String.format("GMT%+d", offset));
			int hour = ZonedDateTime.now(candidate.toZoneId()).getHour();
			if (hour < 8 || hour >= 20) {
				TimeZone.setDefault(candidate);
				return;
			}
		}
	}

	@AfterEach
	void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/**
	 * Builds every record the job reads for one blocked device of user blocked.
	 */
	private void saveDevice(String deviceUUID, int daysSilent, boolean storageIssue) {
		Device device = new Device();
		device.setDeviceUUID(deviceUUID);
		device.setUserName("blocked");
		device.setBlocked(true);
		device.setFilesDelStorageIssue(storageIssue);
		device.setDestCollection(RECORDS);
		mainDb.save(device);
		DeviceBackupOverView overview = new DeviceBackupOverView();
		overview.setDeviceUUID(deviceUUID);
		// Last heard daysSilent days ago. 40 is past the 30-day retention; 1 is not.
		overview.setLastHeardTime(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysSilent));
		mainDb.save(overview);
		BlockedDeviceUser blockedDeviceUser = new BlockedDeviceUser();
		blockedDeviceUser.setDeviceUUID(deviceUUID);
		blockedDeviceUser.setUserName("blocked");
		mainDb.save(blockedDeviceUser);
		// One raw record in the destination collection named on the Device, which the job should
		// delete.
		mainDb.insert(new Document("deviceUUID", deviceUUID), RECORDS);
	}

	private long records(String deviceUUID) {
		return mainDb.count(query(where("deviceUUID").is(deviceUUID)), RECORDS);
	}

	private boolean dbRecDeleted(String deviceUUID) {
		// Throws if no BlockedDeviceUser exists for the UUID; saveDevice creates one for every
		// device.
		return mainDb.findOne(query(where("deviceUUID").is(deviceUUID)), BlockedDeviceUser.class).isDbRecDeleted();
	}

	@Test
	void purgesOnlyDevicesSilentPastTheRetentionOnce() throws Exception {
		Cloud cloud = SchedulerTestSupport.reset();
		// With a 30-day retention, silent and storage-issue (40 days) pass it and recent (1 day)
		// does not. storage-issue is kept anyway because its filesDelStorageIssue flag is set.
		cloud.setNoDayOldFilesDelForBlockedUser(30);
		mainDb.save(cloud);
		User user = new User();
		user.setUserName("blocked");
		user.setBlocked(true);
		mainDb.save(user);
		saveDevice("silent", 40, false);
		saveDevice("recent", 1, false);
		saveDevice("storage-issue", 40, true);

		SchedulerTestSupport.runJob(DeleteBlockedUserDeviceDBCleanerJob.class);

		assertEquals(0, records("silent"));
		assertTrue(dbRecDeleted("silent"));
		assertEquals(1, records("recent"));
		assertFalse(dbRecDeleted("recent"));
		assertEquals(1, records("storage-issue"));
		assertFalse(dbRecDeleted("storage-issue"));

		// A new record for silent, added after its purge, must survive a second run. This shows
		// that a device already marked dbRecDeleted is not purged again.
		mainDb.insert(new Document("deviceUUID", "silent"), RECORDS);
		SchedulerTestSupport.runJob(DeleteBlockedUserDeviceDBCleanerJob.class);
		assertEquals(1, records("silent"));
	}

	@Test
	void leavesEverythingDuringWorkingHours() throws Exception {
		// Picks the offset that makes local time about noon. At 03:00 UTC, 12 - 3 gives GMT+9,
		// where it is 12:xx, inside working hours. Every UTC hour maps to an offset between GMT-11
		// and GMT+12.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
		SchedulerTestSupport.reset();
		User user = new User();
		user.setUserName("blocked");
		user.setBlocked(true);
		mainDb.save(user);
		saveDevice("silent", 40, false);

		SchedulerTestSupport.runJob(DeleteBlockedUserDeviceDBCleanerJob.class);

		assertEquals(1, records("silent"));
	}
}
