/*
 * Moves FileInfo records out of a cloud's database on the PG client and into the main database,
 * stamping each one with the gateway's name. The setters must be called before use.
 */
package com.pg.service;

import com.mongodb.client.MongoClient;
import com.pg.domain.FileInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.mongodb.core.MongoTemplate;

public class CleanAndMovePGInfoService {

	private static Logger logger = LogManager.getLogger(CleanAndMovePGInfoService.class);

	private MongoTemplate mongoTemplate;

	private MongoClient pgMongoClient;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public void setPgMongoClient(MongoClient pgMongoClient) {
		this.pgMongoClient = pgMongoClient;
	}

	/** Moves every FileInfo of the cloud's PG store into the main database, marked with the gateway's name. */
	public void getInfoFromLocalPGAndSaveToMainDB(String cloudName, String gatewayName) {
		// The PG store's database is named after the cloud, and a new template is built on each
		// call.
		MongoTemplate pgStore = new MongoTemplate(pgMongoClient, cloudName);
		// findAll loads the whole collection into memory before the loop starts; with no records,
		// only the log line runs.
		for (FileInfo fileInfo : pgStore.findAll(FileInfo.class)) {
			fileInfo.setGatewayName(gatewayName);
			// Save comes before remove, so a failure between them leaves the record in both
			// stores, never in neither. Because save replaces by id, a rerun overwrites the copy
			// rather than adding a second one.
			mongoTemplate.save(fileInfo);
			pgStore.remove(fileInfo);
		}
		logger.debug("PG info of " + cloudName + " moved to the main database");
	}
}
