/*
 * Runs the expired-sync-file job once over a seeded cloud and checks every place an expired file
 * lives. Two users get purge policies of 5 and 30 days. sam has a 10-day-old image, past his 5-day
 * limit, and a 1-day-old one that is not. The old image is tied to a chunk record, temp and shared
 * records, overview totals, a PG-store FileInfo, chunk files on disk and a blob. Each of these is
 * checked to be removed or decremented once runJob returns.
 */
package com.pg.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.azure.storage.blob.BlobServiceClientBuilder;
import com.parablu.bluvault.sas.helper.BlobStorageHelper;
import com.parablu.bluvault.sas.helper.ContainerNames;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.ChunkFile;
import com.parablu.pcbd.domain.SyncPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.SchedulerTestSupport;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;

class BlukryptDeleteExpiredSyncFilesJobTest {

	/**
	 * The device folder under the upload path, which the FileInfo's deviceUUID dev1 points to.
	 */
	private static final String CHUNK_PATH = SchedulerTestSupport.UPLOAD_PATH + "dev1/chunk/";

	/**
	 * This initializer starts the shared context if this class is the first to run.
	 */
	private final MongoTemplate mainDb = SchedulerTestSupport.mainDb();

	@AfterEach
	void tearDown() throws Exception {
		// Removes everything the test wrote on disk, including the shared chunk folder.
		FileUtils.deleteDirectory(SchedulerTestSupport.CLOUD_DIR);
	}

	/**
	 * Every image belongs to sam, is 1000 bytes and has one chunk whose md5 is "md5-" plus the
	 * file name. daysOld moves lastServerModifiedTime back that many days.
	 */
	private BackUpImage saveImage(String fileName, int daysOld) {
		BackUpImage image = new BackUpImage();
		image.setId(new ObjectId());
		image.setUserName("sam");
		image.setFileName(fileName);
		image.setDevicePath("/docs");
		image.setfSPath("/sam/docs/" + fileName);
		image.setStatus("ACTIVE");
		image.setSize(1000);
		image.setLastServerModifiedTime(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysOld));
		ChunkFile chunkFile = new ChunkFile();
		chunkFile.setMd5("md5-" + fileName);
		image.setChunkFiles(List.of(chunkFile));
		return mainDb.save(image);
	}

	/**
	 * The policy name comes from the day count, for example purge5, so each user gets a distinct
	 * policy. Dedup USER makes chunk lookups per user.
	 */
	private void saveUserWithPurgePolicy(String userName, int noOfDaysToPurgeFile) {
		User user = new User();
		user.setUserName(userName);
		user.setSyncPolicyName("purge" + noOfDaysToPurgeFile);
		mainDb.save(user);
		SyncPolicy policy = new SyncPolicy();
		policy.setPolicyName(user.getSyncPolicyName());
		policy.setNoOfDaysToPurgeFile(noOfDaysToPurgeFile);
		policy.setDedup("USER");
		mainDb.save(policy);
	}

	private int total(String collection) {
		// Reads the first document's totalSize as a Number, since increments can leave an int, a
		// long or a double.
		return mainDb.findOne(new Query(), Document.class, collection).get("totalSize", Number.class).intValue();
	}

	@Test
	void purgesTheExpiredFileEverywhereAndKeepsTheRecentOne() throws Exception {
		SchedulerTestSupport.reset();
		saveUserWithPurgePolicy("sam", 5);
		saveUserWithPurgePolicy("lee", 30);
		File sharedChunk = new File(SchedulerTestSupport.UPLOAD_PATH + "chunk/shared-10-days");
		File expiredChunk = new File(SchedulerTestSupport.UPLOAD_PATH + "chunk/shared-40-days");
		FileUtils.writeStringToFile(sharedChunk, "kept for lee", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(expiredChunk, "past every retention", StandardCharsets.UTF_8);
		// Ages are set through file modification times. 10 days is past sam's 5 but within lee's
		// 30, while 40 days is past both.
		sharedChunk.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10));
		expiredChunk.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(40));
		BackUpImage expired = saveImage("old.txt", 10);
		BackUpImage recent = saveImage("new.txt", 1);
		ChunkDetail chunkDetail = new ChunkDetail();
		chunkDetail.setMd5("md5-old.txt");
		chunkDetail.setUserName("sam");
		// refCount 2 means the purge should lower it to 1 rather than remove the record.
		chunkDetail.setRefCount(2);
		mainDb.save(chunkDetail);
		// A temp record that carries the same _id as the expired image.
		mainDb.insert(new Document("_id", expired.getId()), "tempBackUpImage");
		mainDb.insert(new Document("devicePath", "/docs").append("fileName", "old.txt").append("userName", "sam"),
				"sharedFileImage");
		// Starting totals of 5000 and 9000 should become 4000 and 8000 after one 1000-byte file.
		mainDb.insert(new Document("userName", "sam").append("totalSize", 5000), "userSyncOverview");
		mainDb.insert(new Document("totalSize", 9000), "syncOverview");
		FileInfo fileInfo = new FileInfo();
		// The FileInfo carries the expired image's id as hex.
		fileInfo.setId(expired.getId().toHexString());
		fileInfo.setDeviceUUID("dev1");
		fileInfo.setChunkFiles(List.of("chunk-old"));
		MongoTemplate pgStore = SchedulerTestSupport.pgStore(SchedulerTestSupport.CLOUD_NAME);
		pgStore.save(fileInfo, "syncFileInfo");
		FileUtils.writeStringToFile(new File(CHUNK_PATH + "chunk-old"), "first", StandardCharsets.UTF_8);
		// Two copies of one chunk. After the run, the base name holds the _1 copy's text and _1 is
		// gone.
		FileUtils.writeStringToFile(new File(CHUNK_PATH + "chunk-old_1"), "dedup copy", StandardCharsets.UTF_8);
		File blobSource = new File(CHUNK_PATH + "chunk-old_1");
		String container = ContainerNames.TYPE.SYNCUPLOAD.getProductType();
		// Puts a blob for the image's fSPath in the cloud's sync-upload container, so the job has
		// a blob to delete.
		SchedulerTestSupport.context().getBean(BlobStorageHelper.class).uploadToBlob(blobSource, expired.getfSPath(),
				SchedulerTestSupport.CLOUD_NAME, container);

		SchedulerTestSupport.runJob(BlukryptDeleteExpiredSyncFilesJob.class);

		assertNull(mainDb.findById(expired.getId(), BackUpImage.class));
		assertNotNull(mainDb.findById(recent.getId(), BackUpImage.class));
		assertNull(pgStore.findById(fileInfo.getId(), FileInfo.class, "syncFileInfo"));
		// The container is named as the cloud name, a hyphen and the container type. The blob is
		// looked up by fSPath without its leading slash.
		assertFalse(new BlobServiceClientBuilder().connectionString(PCHelperConstant.getProperty("blob.connectionString"))
				.buildClient().getBlobContainerClient(SchedulerTestSupport.CLOUD_NAME + "-" + container)
				.getBlobClient("sam/docs/old.txt").exists());
		assertEquals("dedup copy", FileUtils.readFileToString(new File(CHUNK_PATH + "chunk-old"), StandardCharsets.UTF_8));
		assertFalse(new File(CHUNK_PATH + "chunk-old_1").exists());
		assertEquals(1, mainDb.findById(chunkDetail.getId(), ChunkDetail.class).getRefCount());
		assertEquals(4000, total("userSyncOverview"));
		assertEquals(8000, total("syncOverview"));
		// No daily document existed, so the upsert starts from zero and lands at -1000.
		assertEquals(-1000, total("dailySyncOverview"));
		assertTrue(mainDb.findAll(Document.class, "tempBackUpImage").isEmpty());
		assertTrue(mainDb.findAll(Document.class, "sharedFileImage").isEmpty());
		assertTrue(sharedChunk.exists(), "the shared chunk folder keeps what the longest retention keeps");
		// At 40 days it is past even the longest retention of 30 days.
		assertFalse(expiredChunk.exists());
	}
}
