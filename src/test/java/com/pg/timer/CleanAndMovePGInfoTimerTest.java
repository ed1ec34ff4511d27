/*
 * Tests the timer that moves FileInfo records out of each cloud's PG store into the main database.
 * A paracloud stub on a free port lists cloud names from the database at the mongodb.uri property,
 * so saving a second Cloud there makes the job visit both clouds. Afterwards the main database
 * must hold all three files, each tagged with the gateway name, and both PG stores must be empty.
 */
package com.pg.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.parablu.pcbd.domain.Cloud;
import com.pg.SchedulerTestSupport;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

import stubs.ParacloudStub;

class CleanAndMovePGInfoTimerTest {

	private static FileInfo saveFileInfo(String cloudName, String fileName) {
		FileInfo fileInfo = new FileInfo();
		fileInfo.setFileName(fileName);
		fileInfo.setUserName("sam");
		return SchedulerTestSupport.pgStore(cloudName).save(fileInfo);
	}

	@Test
	void movesEveryCloudsPGInfoToTheMainDatabase() throws Exception {
		MongoTemplate mainDb = SchedulerTestSupport.mainDb();
		// Port 0 lets the server choose a free port, and the URL is built from the port it
		// actually bound.
		String paracloudUrl = "http://127.0.0.1:"
				+ ParacloudStub.start(0, PCHelperConstant.getProperty("mongodb.uri")).getAddress().getPort();
		// The job reaches the stub through this property.
		System.setProperty("paracloudUrl", paracloudUrl);
		SchedulerTestSupport.reset();
		// Dropping othercloud's PG database leaves only the record saved below in it.
		SchedulerTestSupport.pgStore("othercloud").getDb().drop();
		// A second Cloud in the main database is what makes the stub list othercloud, and so what
		// makes the job visit it.
		Cloud other = new Cloud();
		other.setCloudId(2);
		other.setCloudName("othercloud");
		mainDb.save(other);
		saveFileInfo(SchedulerTestSupport.CLOUD_NAME, "a.txt");
		saveFileInfo(SchedulerTestSupport.CLOUD_NAME, "b.txt");
		saveFileInfo("othercloud", "c.txt");

		SchedulerTestSupport.runJob(CleanAndMovePGInfoTimer.class);

		List<FileInfo> moved = mainDb.findAll(FileInfo.class);
		assertEquals(List.of("a.txt", "b.txt", "c.txt"),
				moved.stream().map(FileInfo::getFileName).sorted().collect(Collectors.toList()));
		// Each moved record must carry gateway1 as its gateway name.
		assertTrue(moved.stream().allMatch(fileInfo -> "gateway1".equals(fileInfo.getGatewayName())));
		// Both source stores must be emptied, not just copied from.
		assertTrue(SchedulerTestSupport.pgStore(SchedulerTestSupport.CLOUD_NAME).findAll(FileInfo.class).isEmpty());
		assertTrue(SchedulerTestSupport.pgStore("othercloud").findAll(FileInfo.class).isEmpty());

		HttpHeaders headers = new HttpHeaders();
		headers.set("token", "not-a-stored-token");
		// The stub rejects any token missing from the authToken collection. The 401 here shows
		// that the listing the job used needed a token stored in that collection, not an open
		// endpoint.
		assertThrows(HttpClientErrorException.Unauthorized.class, () -> new RestTemplate().exchange(
				paracloudUrl + "/paracloud/load/all/cloudNames/", HttpMethod.GET, new HttpEntity<>(headers), String.class));
	}
}
