package com.pg.sync.service;

import com.mongodb.client.MongoClient;
import com.pg.domain.FileInfo;

import org.springframework.data.mongodb.core.MongoTemplate;

/** The synced files in the cloud's local PG store. */
public class SyncCloudUploadService {

	private static final String SYNC_FILE_INFO = "syncFileInfo";

	private MongoTemplate mongoTemplate;

	private MongoClient pgMongoClient;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public void setPgMongoClient(MongoClient pgMongoClient) {
		this.pgMongoClient = pgMongoClient;
	}

	/** The FileInfo of that id from the cloud's PG store, or from the main database when fromMainDb is set. */
	public FileInfo getFileFromPG(String cloudName, String id, boolean fromMainDb) {
		MongoTemplate store = fromMainDb ? mongoTemplate : getPGStore(cloudName);
		return store.findById(id, FileInfo.class, SYNC_FILE_INFO);
	}

	public void deleteUploadedFiles(FileInfo fileInfo, String cloudName, String gatewayName) {
		getPGStore(cloudName).remove(fileInfo, SYNC_FILE_INFO);
	}

	private MongoTemplate getPGStore(String cloudName) {
		return new MongoTemplate(pgMongoClient, cloudName);
	}
}
