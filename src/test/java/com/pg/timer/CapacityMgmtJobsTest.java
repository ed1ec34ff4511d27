/*
 * Covers the scheduled and manual capacity jobs for three products, against the blob store named
 * by blob.connectionString and the in-memory database. Each scenario seeds three images per
 * product, one of them with no file on disk. Some scenarios also open a batch with a manual flag
 * and an error code. The scenario then runs the jobs and checks the blobs, link records, moved
 * images and batch state. A normal run ends with two blobs, two signed links, the missing image
 * moved to failedCMBackUpImage, and one COMPLETED batch at 3/3.
 */
package com.pg.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.ListBlobsOptions;
import com.parablu.pcbd.domain.CMBackUpImage;
import com.parablu.pcbd.domain.CPBackupBatch;
import com.parablu.pcbd.domain.Device;
import com.pg.SchedulerTestSupport;
import com.pg.helper.constant.PCHelperConstant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.MongoTemplate;

/** Each job that gets as far as its batch pauses two minutes before closing it; these tests wait it out. */
class CapacityMgmtJobsTest {

	private final MongoTemplate mainDb = SchedulerTestSupport.mainDb();
	/**
	 * Filled in saving order, so index 2 is the first product's missing.txt.
	 */
	private final List<CMBackUpImage> images = new ArrayList<>();
	/**
	 * A new folder per scenario, so blob prefixes from earlier runs do not mix in.
	 */
	private String folder;

	@AfterEach
	void tearDown() throws Exception {
		FileUtils.deleteDirectory(SchedulerTestSupport.CLOUD_DIR);
	}

	/** Cloud 1 with all archiving enabled, and three images of each product, the last one without its file. */
	private void saveImages(Device.TYPE... products) throws Exception {
		// Starts with a reset, so a second call within one test wipes the data saved by the first.
		SchedulerTestSupport.reset("OneDrive Archiving Enabled", "Mail Archiving Enabled", "SP Archiving Enabled");
		// nanoTime gives a new folder name on each call.
		folder = SchedulerTestSupport.UPLOAD_PATH + "archive-" + System.nanoTime() + "/";
		for (Device.TYPE product : products) {
			for (String name : List.of("a.txt", "b.txt", "missing.txt")) {
				CMBackUpImage image = new CMBackUpImage();
				image.setProductType(product.name());
				image.setDevicePath(folder + name);
				// missing.txt gets a record but no file, which is the case expected to fail.
				if (!name.startsWith("missing")) {
					FileUtils.writeStringToFile(new File(image.getDevicePath()), "content of " + name, "UTF-8");
				}
				images.add(mainDb.save(image));
			}
		}
	}

	private CPBackupBatch saveBatch(Device.TYPE product, boolean manualJob, String errorCode) {
		CPBackupBatch batch = new CPBackupBatch();
		batch.setProductType(product.name());
		batch.setManualJob(manualJob);
		batch.setErrorCode(errorCode);
		// "0/3" matches what createCPBackupBatch gives for three waiting images.
		batch.setUploadedFiles("0/3");
		return mainDb.save(batch);
	}

	private List<String> blobs(Device.TYPE product) {
		BlobContainerClient container = new BlobServiceClientBuilder()
				.connectionString(PCHelperConstant.getProperty("blob.connectionString")).buildClient()
				.getBlobContainerClient(SchedulerTestSupport.CLOUD_NAME + "-" + product.name().toLowerCase());
		// A container that was never created means no blobs, not an error from listBlobs.
		if (!container.exists()) {
			return List.of();
		}
		// Blob names are the device paths without the leading slash, hence the substring(1)
		// prefix. They are sorted for a stable comparison.
		return container.listBlobs(new ListBlobsOptions().setPrefix(folder.substring(1)), null).stream().map(BlobItem::getName)
				.sorted().collect(Collectors.toList());
	}

	private void assertTwoArchivedAndOneFailed(Device.TYPE product) {
		assertEquals(List.of(folder.substring(1) + "a.txt", folder.substring(1) + "b.txt"), blobs(product));
		List<Document> links = mainDb.findAll(Document.class, "cpBackupLink");
		assertEquals(List.of(folder + "a.txt", folder + "b.txt"),
				links.stream().map(link -> link.getString("devicePath")).sorted().collect(Collectors.toList()));
		// Each link carries a sig= signature parameter in its query string.
		assertTrue(links.stream().allMatch(link -> link.getString("link").contains("sig=")));
		assertTrue(mainDb.findAll(CMBackUpImage.class).isEmpty());
		// Only the third image, missing.txt, should land in the failed collection.
		assertEquals(List.of(images.get(2).getId()), mainDb.findAll(CMBackUpImage.class, "failedCMBackUpImage")
				.stream().map(CMBackUpImage::getId).collect(Collectors.toList()));
		List<CPBackupBatch> batches = mainDb.find(query(where("productType").is(product.name())), CPBackupBatch.class);
		assertEquals(1, batches.size());
		assertEquals("COMPLETED", batches.get(0).getStatus());
		// The missing file still counts toward the total, so three of three are reported.
		assertEquals("3/3", batches.get(0).getUploadedFiles());
	}

	private void assertLeftAsItWas(Device.TYPE product, CPBackupBatch batch) {
		assertEquals(3, mainDb.count(query(where("productType").is(product.name())), CMBackUpImage.class));
		assertTrue(mainDb.findAll(Document.class, "cpBackupLink").isEmpty());
		List<CPBackupBatch> batches = mainDb.find(query(where("productType").is(product.name())), CPBackupBatch.class);
		// Expects no batch when none was saved; a saved batch should still have no status.
		assertEquals(batch == null ? 0 : 1, batches.size());
		if (batch != null) {
			assertNull(batches.get(0).getStatus());
		}
	}

	@Test
	void odbJobArchivesTheWaitingImagesInANewBatch() throws Exception {
		saveImages(Device.TYPE.ONEDRIVE);
		SchedulerTestSupport.runJob(ODBCapacityMgmtJob.class);
		assertTwoArchivedAndOneFailed(Device.TYPE.ONEDRIVE);
	}

	@Test
	void outlookJobArchivesTheWaitingImagesInANewBatch() throws Exception {
		saveImages(Device.TYPE.OUTLOOK);
		SchedulerTestSupport.runJob(OutlookCapacityMgmtJob.class);
		assertTwoArchivedAndOneFailed(Device.TYPE.OUTLOOK);
	}

	@Test
	void spJobArchivesTheWaitingImagesInANewBatch() throws Exception {
		saveImages(Device.TYPE.SHAREPOINT);
		SchedulerTestSupport.runJob(SPCapacityMgmtJob.class);
		assertTwoArchivedAndOneFailed(Device.TYPE.SHAREPOINT);
	}

	@Test
	void odbManualJobRunsTheOpenManualBatch() throws Exception {
		saveImages(Device.TYPE.ONEDRIVE);
		// An open manual batch with no error code is the one the manual job runs.
		saveBatch(Device.TYPE.ONEDRIVE, true, null);
		SchedulerTestSupport.runJob(ODBCapacityManualMgmtJob.class);
		assertTwoArchivedAndOneFailed(Device.TYPE.ONEDRIVE);
	}

	@Test
	void outlookManualJobRunsTheOpenManualBatch() throws Exception {
		saveImages(Device.TYPE.OUTLOOK);
		saveBatch(Device.TYPE.OUTLOOK, true, null);
		SchedulerTestSupport.runJob(OutlookCapacityManualMgmtJob.class);
		assertTwoArchivedAndOneFailed(Device.TYPE.OUTLOOK);
	}

	@Test
	void manualJobsLeaveWithoutAnOpenManualBatch() throws Exception {
		saveImages(Device.TYPE.ONEDRIVE);
		// Without any batch, the manual job creates none and archives nothing.
		SchedulerTestSupport.runJob(ODBCapacityManualMgmtJob.class);
		assertLeftAsItWas(Device.TYPE.ONEDRIVE, null);

		saveImages(Device.TYPE.OUTLOOK);
		// An open batch that is not manual should be left alone, with its status still unset.
		CPBackupBatch automatic = saveBatch(Device.TYPE.OUTLOOK, false, null);
		SchedulerTestSupport.runJob(OutlookCapacityManualMgmtJob.class);
		assertLeftAsItWas(Device.TYPE.OUTLOOK, automatic);
	}

	@Test
	void spManualJobLeavesWhenTheOpenBatchIsNotManual() throws Exception {
		saveImages(Device.TYPE.SHAREPOINT);
		CPBackupBatch automatic = saveBatch(Device.TYPE.SHAREPOINT, false, null);
		SchedulerTestSupport.runJob(SPCapacityManualMgmtJob.class);
		assertLeftAsItWas(Device.TYPE.SHAREPOINT, automatic);
	}

	/** A stopped (1207) or paused (1992) batch archives nothing and is left open, not closed as COMPLETED. */
	private void assertNothingArchivedAndBatchLeftOpen(Device.TYPE... products) {
		assertTrue(mainDb.findAll(Document.class, "cpBackupLink").isEmpty());
		for (Device.TYPE product : products) {
			assertEquals(3, mainDb.count(query(where("productType").is(product.name())), CMBackUpImage.class));
			assertTrue(blobs(product).isEmpty());
			// STARTED shows the job picked up the batch, while the error code kept it from
			// uploading or closing it.
			assertEquals("STARTED",
					mainDb.findOne(query(where("productType").is(product.name())), CPBackupBatch.class).getStatus(),
					product + " batch");
		}
	}

	@Test
	void stoppedOrPausedBatchesUploadNothingAndStayOpen() throws Exception {
		saveImages(Device.TYPE.ONEDRIVE, Device.TYPE.SHAREPOINT, Device.TYPE.OUTLOOK);
		saveBatch(Device.TYPE.ONEDRIVE, false, "1207");
		saveBatch(Device.TYPE.SHAREPOINT, false, "1992");
		saveBatch(Device.TYPE.OUTLOOK, true, "1207");
		// All three jobs are fired together, and runJob waits for each of them.
		SchedulerTestSupport.runJob(ODBCapacityMgmtJob.class, SPCapacityMgmtJob.class, OutlookCapacityManualMgmtJob.class);
		assertNothingArchivedAndBatchLeftOpen(Device.TYPE.ONEDRIVE, Device.TYPE.SHAREPOINT, Device.TYPE.OUTLOOK);
	}

	@Test
	void stoppedOrPausedManualBatchesUploadNothingAndStayOpen() throws Exception {
		saveImages(Device.TYPE.ONEDRIVE, Device.TYPE.SHAREPOINT);
		saveBatch(Device.TYPE.ONEDRIVE, true, "1992");
		saveBatch(Device.TYPE.SHAREPOINT, true, "1207");
		SchedulerTestSupport.runJob(ODBCapacityManualMgmtJob.class, SPCapacityManualMgmtJob.class);
		assertNothingArchivedAndBatchLeftOpen(Device.TYPE.ONEDRIVE, Device.TYPE.SHAREPOINT);
	}
}
