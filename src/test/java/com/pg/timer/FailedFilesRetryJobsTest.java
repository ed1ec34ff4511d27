/*
 * Tests two retry jobs that move FailedFileInfo records from a failed collection in the main
 * database back into a queue collection in the cloud's PG store as FileInfo records.
 * saveFailedFiles stores three failed files and returns them keyed by hex id. assertRequeued waits
 * until the queue holds that many records and the failed collection has shrunk to the expected
 * leftover, then checks that each queued record keeps its failed record's id and fields.
 */
package com.pg.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.parablu.pcbd.domain.FailedFileInfo;
import com.pg.SchedulerTestSupport;
import com.pg.domain.FileInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.index.Index;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/** Both retry jobs loop and then sleep for half an hour; the tests do not wait for them to end. */
class FailedFilesRetryJobsTest {

	private final MongoTemplate mainDb = SchedulerTestSupport.mainDb();
	private final MongoTemplate pgStore = SchedulerTestSupport.pgStore(SchedulerTestSupport.CLOUD_NAME);

	/**
	 * Saves two files for ann and one for ben, each with a device UUID, one chunk name and a fixed
	 * timestamp. The map keys are the saved ids in hex, which the queued records must reuse.
	 */
	private Map<String, FailedFileInfo> saveFailedFiles(String collection) {
		Map<String, FailedFileInfo> saved = new HashMap<>();
		for (String[] file : new String[][] { { "ann", "a.txt" }, { "ann", "b.txt" }, { "ben", "c.txt" } }) {
			FailedFileInfo failed = new FailedFileInfo();
			failed.setUserName(file[0]);
			failed.setFileName(file[1]);
			failed.setDeviceUUID(file[0] + "-device");
			failed.setChunkFiles(List.of(file[1] + "-chunk"));
			failed.setUploadedTimestamp(1234L);
			// Saving assigns the id used as the map key.
			failed = mainDb.save(failed, collection);
			saved.put(failed.getId().toHexString(), failed);
		}
		return saved;
	}

	private void assertRequeued(Map<String, FailedFileInfo> failed, String failedCollection, String queue,
			long stillFailed) throws InterruptedException {
		// Polls instead of checking once, because fireJob starts the job without waiting and the
		// job runs on its own.
		SchedulerTestSupport.await(() -> pgStore.count(new Query(),
				queue) == failed.size() && mainDb.count(new Query(), failedCollection) == stillFailed, queue);
		Map<String, FileInfo> queued = pgStore.findAll(FileInfo.class, queue).stream()
				.collect(Collectors.toMap(FileInfo::getId, fileInfo -> fileInfo));
		// Matching id sets show that each requeued record reuses its failed record's id and that
		// no extra record was added.
		assertEquals(failed.keySet(), queued.keySet());
		failed.forEach((id, file) -> {
			FileInfo fileInfo = queued.get(id);
			assertEquals(file.getUserName(), fileInfo.getUserName());
			assertEquals(file.getFileName(), fileInfo.getFileName());
			assertEquals(file.getDeviceUUID(), fileInfo.getDeviceUUID());
			assertEquals(file.getChunkFiles(), fileInfo.getChunkFiles());
			assertEquals(file.getUploadedTimestamp(), fileInfo.getUploadedTimestamp());
		});
	}

	@Test
	void failedFilesGoBackToTheBackupQueue() throws Exception {
		SchedulerTestSupport.reset();
		Map<String, FailedFileInfo> failed = saveFailedFiles("failedFileInfo");
		// the queue takes one file of a name, so ben's second a.txt cannot be requeued while ann's is there
		pgStore.indexOps("fileInfo").ensureIndex(new Index("fileName", Sort.Direction.ASC).unique());
		// This extra record is left out of the returned map. The queue must therefore hold exactly
		// the three saved earlier, while this one stays in failedFileInfo, which is the 1 expected
		// below.
		FailedFileInfo secondCopy = new FailedFileInfo();
		secondCopy.setUserName("ben");
		secondCopy.setFileName("a.txt");
		mainDb.save(secondCopy, "failedFileInfo");

		SchedulerTestSupport.fireJob(FailedFilesRetryJob.class);

		assertRequeued(failed, "failedFileInfo", "fileInfo", 1);
		// Removing ann's a.txt frees the name, so a retry could now requeue the leftover.
		pgStore.remove(new Query(Criteria.where("userName").is("ann").and("fileName").is("a.txt")), "fileInfo");
		// The two-second sleep gives an immediate retry time to happen. The count staying at 1
		// shows the job is pausing rather than looping straight back.
		Thread.sleep(2000);
		assertEquals(1, mainDb.count(new Query(), "failedFileInfo"), "a batch that requeued nothing is retried without a pause");
	}

	@Test
	void syncFailedFilesGoBackToTheSyncQueue() throws Exception {
		SchedulerTestSupport.reset();
		Map<String, FailedFileInfo> failed = saveFailedFiles("syncFailedFileInfo");

		SchedulerTestSupport.fireJob(SyncFailedFilesRetryJob.class);

		// Nothing clashes here, so all three records move to syncFileInfo and none remain.
		assertRequeued(failed, "syncFailedFileInfo", "syncFileInfo", 0);
	}
}
