package com.pg.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.parablu.bluvault.sas.helper.BlobStorageHelper;
import com.parablu.pcbd.domain.CMBackUpImage;
import com.parablu.pcbd.domain.CPBackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.pg.element.FileStatusElement;
import com.pg.helper.constant.PCHelperConstant;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.MongoTemplate;

/** Archives waiting CMBackUpImages into their product's blob container, and checks the upload folders. */
public class UploadService {

	private static Logger logger = LogManager.getLogger(UploadService.class);

	private static final int ARCHIVING_PAGE_SIZE = 25;

	private MongoTemplate mongoTemplate;

	private BlobStorageHelper blobStorageHelper;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public void setBlobStorageHelper(BlobStorageHelper blobStorageHelper) {
		this.blobStorageHelper = blobStorageHelper;
	}

	/** The next page of images of the product waiting to be archived. */
	public List<CMBackUpImage> getFilesForArchiving(String cloudName, boolean isFailed, String productType) {
		return mongoTemplate.find(query(where("productType").is(productType)).limit(ARCHIVING_PAGE_SIZE),
				CMBackUpImage.class);
	}

	/**
	 * Uploads the image's file from this machine into the product's container, keeps the blob's link
	 * with the image's path and counts one more file on the batch.
	 */
	public FileStatusElement createLinks(Cloud cloud, CMBackUpImage img, String batchId) {
		FileStatusElement fileStatusElement = new FileStatusElement();
		File file = new File(img.getDevicePath());
		if (!file.isFile()) {
			logger.error("file not found for archiving ..... " + img.getDevicePath());
			return fileStatusElement;
		}
		try {
			String link = blobStorageHelper.uploadToBlob(file, img.getDevicePath(), cloud.getCloudName(),
					img.getProductType());
			mongoTemplate.insert(new Document("devicePath", img.getDevicePath()).append("link", link)
					.append("batchId", batchId).append("productType", img.getProductType()), "cpBackupLink");
			countUploadedFile(batchId);
			fileStatusElement.setUploadStatus(true);
		} catch (Exception e) {
			logger.error("unable to archive ..... " + img.getDevicePath() + " ..... " + e.getMessage());
		}
		return fileStatusElement;
	}

	private synchronized void countUploadedFile(String batchId) {
		CPBackupBatch batch = mongoTemplate.findById(new ObjectId(batchId), CPBackupBatch.class);
		String[] parts = batch.getUploadedFiles().split("/");
		batch.setUploadedFiles((Integer.parseInt(parts[0]) + 1) + "/" + parts[1]);
		mongoTemplate.save(batch);
	}

	public void deleteCPMgtImage(int cloudId, ObjectId id, String productType) {
		mongoTemplate.remove(query(where("_id").is(id)), CMBackUpImage.class);
	}

	/** Moves the image to the failed images. */
	public void moveCPMgtImage(int cloudId, CMBackUpImage img, String productType) {
		mongoTemplate.save(img, "failedCMBackUpImage");
		mongoTemplate.remove(img);
	}

	/** Appends a line for each folder under the cloud's upload path that holds more files than the limit. */
	public StringBuilder checkOdbFolders(Cloud cloud, StringBuilder sb) throws IOException {
		int limit = Integer.parseInt(PCHelperConstant.getProperty("odbFolderFilesLimit"));
		Path uploadPath = Paths.get(PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloud.getCloudName()));
		if (!Files.isDirectory(uploadPath)) {
			return sb;
		}
		try (Stream<Path> folders = Files.walk(uploadPath)) {
			folders.filter(Files::isDirectory).forEach(folder -> {
				File[] files = folder.toFile().listFiles(File::isFile);
				if (files != null && files.length > limit) {
					sb.append(folder).append(" has ").append(files.length).append(" files\n");
				}
			});
		}
		return sb;
	}
}
