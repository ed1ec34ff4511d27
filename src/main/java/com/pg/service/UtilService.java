/*
 * Gives the jobs one place for their database access. Most methods are a single MongoTemplate
 * find, remove, save or upsert on the main database, matched on user name, device UUID, policy
 * name, md5 or id. The overview counters are only ever decremented by a size. Backup batches are
 * created, looked up and saved per product type. The FileInfo restore methods write instead to the
 * cloud's PG store, a database on pgMongoClient named after the cloud and opened fresh on each
 * call. mongoTemplate must be set before any main-database call, and pgMongoClient before any
 * PG-store call.
 */
package com.pg.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.mongodb.client.MongoClient;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BlockedDeviceUser;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CMBackUpImage;
import com.parablu.pcbd.domain.CPBackupBatch;
import com.parablu.pcbd.domain.DailyUserBackupOverView;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.FailedFileInfo;
import com.parablu.pcbd.domain.SyncPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Reads and writes the main database's records for the jobs, and the cloud's local PG store
 * (the database named after the cloud on the PG server).
 */
public class UtilService {

	private static Logger logger = LogManager.getLogger(UtilService.class);

	/**
	 * Collection in the PG store that holds sync FileInfo records, written by restoreSyncQueue.
	 */
	private static final String SYNC_FILE_INFO = "syncFileInfo";
	/**
	 * Holds the sync-side FailedFileInfo records, apart from the collection FailedFileInfo maps to
	 * by default.
	 */
	private static final String SYNC_FAILED_FILE_INFO = "syncFailedFileInfo";
	/**
	 * Field names shared by several queries, so a renamed field in the stored documents has to
	 * change here.
	 */
	private static final String USER_NAME = "userName";
	private static final String DEVICE_UUID = "deviceUUID";
	private static final String PRODUCT_TYPE = "productType";
	private static final String TOTAL_SIZE = "totalSize";

	/**
	 * Main database. It stays null until setMongoTemplate is called.
	 */
	private MongoTemplate mongoTemplate;

	/**
	 * Client for the server that holds one PG-store database per cloud.
	 */
	private MongoClient pgMongoClient;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public void setPgMongoClient(MongoClient pgMongoClient) {
		this.pgMongoClient = pgMongoClient;
	}

	/**
	 * findOne returns null when no cloud has that id.
	 */
	public Cloud getCloud(int cloudId) {
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId)), Cloud.class);
	}

	public User getUserInfoByName(int cloudId, String userName) {
		return mongoTemplate.findOne(query(where(USER_NAME).is(userName)), User.class);
	}

	public List<User> getAllUser(int cloudId) {
		return mongoTemplate.findAll(User.class);
	}

	public List<User> getAllBlockedUsers(int cloudId) {
		return mongoTemplate.find(query(where("blocked").is(true)), User.class);
	}

	/**
	 * The user's devices flagged blocked; an empty list when there are none.
	 */
	public List<Device> getAllBlockedDevices(int cloudId, String userName) {
		return mongoTemplate.find(query(where(USER_NAME).is(userName).and("blocked").is(true)), Device.class);
	}

	public Map<String, List<Device>> getAllDeviceForUser(int cloudId) {
		// Loads every device and groups them by user name. Users with no device get no key, and a
		// device whose user name is null makes groupingBy throw NullPointerException.
		return mongoTemplate.findAll(Device.class).stream().collect(Collectors.groupingBy(Device::getUserName));
	}

	public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId, String deviceUUID) {
		return mongoTemplate.findOne(query(where(DEVICE_UUID).is(deviceUUID)), DeviceBackupOverView.class);
	}

	public BlockedDeviceUser getBlockedDeviceUser(int cloudId, String deviceUUID, String userName) {
		return mongoTemplate.findOne(query(where(DEVICE_UUID).is(deviceUUID).and(USER_NAME).is(userName)),
				BlockedDeviceUser.class);
	}

	public SyncPolicy getSyncpolicyByName(int cloudId, String policyName) {
		// Delegates to getSyncPolicyByPolicyName.
		return getSyncPolicyByPolicyName(cloudId, policyName);
	}

	public SyncPolicy getSyncPolicyByPolicyName(int cloudId, String policyName) {
		return mongoTemplate.findOne(query(where("policyName").is(policyName)), SyncPolicy.class);
	}

	public List<BackUpImage> getAllSyncFilesToBeDeletedByUserName(int cloudId, long lastModifiedBefore,
			String userName, User user) {
		// Matches the user's images whose lastServerModifiedTime, in milliseconds, is strictly
		// before the cutoff. For example, a cutoff of now minus 5 days selects an image modified
		// 10 days ago and leaves one modified 1 day ago.
		return mongoTemplate.find(
				query(where(USER_NAME).is(userName).and("lastServerModifiedTime").lt(lastModifiedBefore)),
				BackUpImage.class);
	}

	public void deleteSyncBackUpImage(int cloudId, BackUpImage backUpImage, User user, Device device) {
		// Removes the document by its mapped id from BackUpImage's collection.
		mongoTemplate.remove(backUpImage);
	}

	public void removeBackupFromTempDb(Cloud cloud, ObjectId backUpImageId, boolean isSync) {
		// Matches the temp record whose _id equals the image id; nothing happens when there is
		// none.
		mongoTemplate.remove(query(where("_id").is(backUpImageId)), "tempBackUpImage");
	}

	/** The chunk of that md5, looked up per user when the policy's dedup is "USER". */
	public ChunkDetail getChunkDetailForMd5ForRestore(int cloudId, String md5, String dedup, String userName,
			boolean isSync, boolean isRestore) {
		Query query = query(where("md5").is(md5));
		// With global dedup the md5 alone picks the chunk. "USER", in any case, also requires the
		// user name, so two users with the same md5 each resolve to their own record.
		if ("USER".equalsIgnoreCase(dedup)) {
			query.addCriteria(where(USER_NAME).is(userName));
		}
		return mongoTemplate.findOne(query, ChunkDetail.class);
	}

	public void updateChunkDetail(int cloudId, ChunkDetail chunkDetail) {
		// save replaces the whole document by id, or inserts it when the id is null.
		mongoTemplate.save(chunkDetail);
	}

	public void updateUserSyncOverview(String userName, long size) {
		// Subtracts size from the user's totalSize, for example 5000 minus 1000 leaves 4000. The
		// upsert creates a missing document with totalSize at -size.
		mongoTemplate.upsert(query(where(USER_NAME).is(userName)), new Update().inc(TOTAL_SIZE, -size),
				"userSyncOverview");
	}

	public void updateSyncOverview(long size) {
		// The empty query matches the first document, so one running total is kept: 9000 minus
		// 1000 gives 8000.
		mongoTemplate.upsert(new Query(), new Update().inc(TOTAL_SIZE, -size), "syncOverview");
	}

	public void updateDailySyncOverView(int cloudId, long date, double size) {
		// Keyed by the date value passed in. A date with no document yet starts from zero, so one
		// 1000-byte file leaves -1000.
		mongoTemplate.upsert(query(where("date").is(date)), new Update().inc(TOTAL_SIZE, -size),
				"dailySyncOverview");
	}

	public void deleteSharedFileImage(String devicePath, String fileName, String userName) {
		// All three fields must match for the shared record to be removed.
		mongoTemplate.remove(query(where("devicePath").is(devicePath).and("fileName").is(fileName).and(USER_NAME)
				.is(userName)), "sharedFileImage");
	}

	/** A new random token, kept with the cloud name; the paracloud accepts only tokens it finds here. */
	public String generateToken(int cloudId, String cloudName) {
		// Each call inserts a new document with its creation time in milliseconds and returns the
		// same random string.
		String token = UUID.randomUUID().toString();
		mongoTemplate.insert(new Document("token", token).append("cloudName", cloudName)
				.append("createdTimestamp", System.currentTimeMillis()), "authToken");
		return token;
	}

	public void saveDailyUserBackupOverView(int cloudId, DailyUserBackupOverView dailyUserBackupOverView) {
		mongoTemplate.save(dailyUserBackupOverView);
	}

	public boolean deleteAllBlukryptDbForDeviceUUID(Cloud cloud, String deviceUUID, String userName,
			String destCollection) {
		// Removes every record of the device from the named collection. The result is true when
		// the server acknowledged the delete, even if nothing matched.
		return mongoTemplate.remove(query(where(DEVICE_UUID).is(deviceUUID)), destCollection).wasAcknowledged();
	}

	public void updateBlockedDeviceDBProgress(int cloudId, String deviceUUID, String userName,
			boolean dbRecDeleted) {
		// Updates only the first matching record and creates none when nothing matches.
		mongoTemplate.updateFirst(query(where(DEVICE_UUID).is(deviceUUID).and(USER_NAME).is(userName)),
				Update.update("dbRecDeleted", dbRecDeleted), BlockedDeviceUser.class);
	}

	/** Asks the token endpoint for a client-credentials token and keeps it, with its expiry, on the cloud. */
	public void updateEWSToken(int cloudId) {
		// A MultiValueMap body is sent by RestTemplate as a url-encoded form.
		MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		form.add("grant_type", "client_credentials");
		form.add("client_id", PCHelperConstant.getProperty("ews.clientId"));
		form.add("client_secret", PCHelperConstant.getProperty("ews.clientSecret"));
		// The JSON reply is read into a plain Map.
		Map<?, ?> token = new RestTemplate().postForObject(PCHelperConstant.getProperty("ews.tokenUrl"), form,
				Map.class);
		// expires_in is in seconds, so 3600 gives an expiry 3,600,000 ms after now.
		long expiryTime = System.currentTimeMillis() + ((Number) token.get("expires_in")).longValue() * 1000;
		// Written to the first cloud record with that cloudId.
		mongoTemplate.updateFirst(query(where("cloudId").is(cloudId)),
				Update.update("ewsAccessToken", token.get("access_token")).set("ewsTokenExpiryTime", expiryTime),
				Cloud.class);
		logger.debug("EWS token updated, valid until " + expiryTime);
	}

	public List<String> getUnMappedUsersForOneDrive(int cloudId) {
		// Each user name appears once, taken from every document in FailedFileInfo's default
		// collection.
		return mongoTemplate.findDistinct(new Query(), USER_NAME, FailedFileInfo.class, String.class);
	}

	public List<String> getUnMappedSyncUsersForOneDrive(int cloudId) {
		// Same as above, but read from syncFailedFileInfo with the documents mapped as
		// FailedFileInfo.
		return mongoTemplate.findDistinct(new Query(), USER_NAME, SYNC_FAILED_FILE_INFO, FailedFileInfo.class,
				String.class);
	}

	public List<FailedFileInfo> getFailedFiles(int cloudId, String userName) {
		return mongoTemplate.find(query(where(USER_NAME).is(userName)), FailedFileInfo.class);
	}

	public List<FailedFileInfo> getSyncFailedFiles(int cloudId, String userName) {
		return mongoTemplate.find(query(where(USER_NAME).is(userName)), FailedFileInfo.class,
				SYNC_FAILED_FILE_INFO);
	}

	public void deleteFailedFile(int cloudId, String id) {
		// new ObjectId throws IllegalArgumentException when the id is not a 24-character hex
		// string.
		mongoTemplate.remove(query(where("_id").is(new ObjectId(id))), FailedFileInfo.class);
	}

	public void deleteSyncFailedFile(int cloudId, String id) {
		// Same id rule as deleteFailedFile, but removes from the sync failed-file collection.
		mongoTemplate.remove(query(where("_id").is(new ObjectId(id))), SYNC_FAILED_FILE_INFO);
	}

	/** Puts the file back into the cloud's PG store for backup; true when it was saved. */
	public boolean restoreQueue(FileInfo fileInfo, Cloud cloud) {
		// Any exception during the save is logged and turned into false rather than thrown.
		try {
			// Inserts the FileInfo, or replaces it by id, in FileInfo's default collection of the
			// cloud's PG store.
			getPGStore(cloud.getCloudName()).save(fileInfo);
			return true;
		} catch (Exception e) {
			logger.error("unable to restore " + fileInfo.getId() + " ..... " + e.getMessage());
			return false;
		}
	}

	public void restoreSyncQueue(FileInfo fileInfo, Cloud cloud) {
		// Unlike restoreQueue, this writes to syncFileInfo and lets exceptions propagate to the
		// caller.
		getPGStore(cloud.getCloudName()).save(fileInfo, SYNC_FILE_INFO);
	}

	/** A new batch of the product, its uploadedFiles "0/<images waiting for the product>". */
	public void createCPBackupBatch(int cloudId, String productType, boolean manualJob) {
		CPBackupBatch batch = new CPBackupBatch();
		batch.setProductType(productType);
		batch.setManualJob(manualJob);
		// Counts the product's waiting CMBackUpImage records when the batch is made, so three
		// images give "0/3". No status is set here.
		batch.setUploadedFiles("0/" + mongoTemplate.count(query(where(PRODUCT_TYPE).is(productType)),
				CMBackUpImage.class));
		mongoTemplate.insert(batch);
	}

	/** The product's batch that is not yet COMPLETED. */
	public CPBackupBatch getCPBackupBatch(int cloudId, String productType) {
		// $ne also matches batches with no status, so a newly created batch counts as open. When
		// several batches are open, findOne returns whichever comes first.
		return mongoTemplate.findOne(query(where(PRODUCT_TYPE).is(productType).and("status")
				.ne(CPBackupBatch.STATUS.COMPLETED.toString())), CPBackupBatch.class);
	}

	/** The product's newest batch, whatever its status. */
	public CPBackupBatch getLatestCPBackupBatch(int cloudId, String productType) {
		// ObjectIds begin with their creation time, so sorting _id descending yields the most
		// recently created batch.
		return mongoTemplate.findOne(
				query(where(PRODUCT_TYPE).is(productType)).with(Sort.by(Sort.Direction.DESC, "_id")),
				CPBackupBatch.class);
	}

	public String saveCPBackupBatch(int cloudId, CPBackupBatch batch) {
		// save fills in the id of a new batch, so the hex string is available after the first
		// save.
		return mongoTemplate.save(batch).getId().toHexString();
	}

	private MongoTemplate getPGStore(String cloudName) {
		// Builds a new template per call over the shared client, using the cloud name as the
		// database name.
		return new MongoTemplate(pgMongoClient, cloudName);
	}
}
