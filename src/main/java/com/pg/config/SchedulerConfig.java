/*
 * Spring configuration that builds two MongoDB handles, the blob helper and four services, then a
 * Quartz scheduler. Each entry in TRIGGERS becomes one durable job and one cron trigger, and the
 * cron expression comes from the property "<trigger>.cron". The services go into the scheduler
 * context under names that match the jobs' setters. The thread pool is sized from the number of
 * triggers.
 */
package com.pg.config;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.parablu.bluvault.sas.helper.BlobStorageHelper;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.CleanAndMovePGInfoService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncCloudUploadService;
import com.pg.timer.BlukryptDeleteExpiredSyncFilesJob;
import com.pg.timer.CheckODBFoldersCountJob;
import com.pg.timer.CleanAndMovePGInfoTimer;
import com.pg.timer.DailyUserStorageOverviewTimer;
import com.pg.timer.DeleteBlockedUserDeviceDBCleanerJob;
import com.pg.timer.EWSTokenUpdateJob;
import com.pg.timer.EmptyFolderDeleteJob;
import com.pg.timer.FailedFilesRetryJob;
import com.pg.timer.ODBCapacityManualMgmtJob;
import com.pg.timer.ODBCapacityMgmtJob;
import com.pg.timer.OutlookCapacityManualMgmtJob;
import com.pg.timer.OutlookCapacityMgmtJob;
import com.pg.timer.SPCapacityManualMgmtJob;
import com.pg.timer.SPCapacityMgmtJob;
import com.pg.timer.SyncFailedFilesRetryJob;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoClientDatabaseFactory;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.scheduling.quartz.SpringBeanJobFactory;

/**
 * The application context: the stores, the services and a Quartz scheduler running every job on
 * the cron trigger of its name. The services reach the jobs' setters through the scheduler
 * context; @Autowired job fields are filled by a job factory that knows this context.
 */
@Configuration
public class SchedulerConfig {

	/** Each trigger and the job it fires. */
	public static final Map<String, Class<? extends Job>> TRIGGERS = new LinkedHashMap<>();

	static {
		// A LinkedHashMap, so jobs and triggers are built in this order. Each key is also the
		// prefix of its "<key>.cron" property.
		TRIGGERS.put("blukryptDeleteExpiredSyncFilesTrigger", BlukryptDeleteExpiredSyncFilesJob.class);
		TRIGGERS.put("checkODBFoldersCountJobTrigger", CheckODBFoldersCountJob.class);
		TRIGGERS.put("pgInfoCleanJobTrigger", CleanAndMovePGInfoTimer.class);
		TRIGGERS.put("dailyUserBackupOverviewTrigger", DailyUserStorageOverviewTimer.class);
		TRIGGERS.put("deleteBlockedUserDeviceDBCleanerJobTrigger", DeleteBlockedUserDeviceDBCleanerJob.class);
		TRIGGERS.put("ewsTokenUpdateJobTrigger", EWSTokenUpdateJob.class);
		TRIGGERS.put("emptyFolderDeleteJobTrigger", EmptyFolderDeleteJob.class);
		TRIGGERS.put("failedFilesRetryJobTrigger", FailedFilesRetryJob.class);
		TRIGGERS.put("syncFailedFilesRetryJobTrigger", SyncFailedFilesRetryJob.class);
		TRIGGERS.put("odbCapacityMgmtJobTrigger", ODBCapacityMgmtJob.class);
		TRIGGERS.put("odbCapacityManualMgmtJobTrigger", ODBCapacityManualMgmtJob.class);
		TRIGGERS.put("outlookCapacityMgmtJobTrigger", OutlookCapacityMgmtJob.class);
		TRIGGERS.put("outlookCapacityManualMgmtJobTrigger", OutlookCapacityManualMgmtJob.class);
		TRIGGERS.put("spCapacityMgmtJobTrigger", SPCapacityMgmtJob.class);
		TRIGGERS.put("spCapacityManualMgmtJobTrigger", SPCapacityManualMgmtJob.class);
	}

	@Bean
	public MongoTemplate mongoTemplate() {
		// Main database, from property mongodb.uri; the services save records into it.
		return new MongoTemplate(new SimpleMongoClientDatabaseFactory(PCHelperConstant.getProperty("mongodb.uri")));
	}

	@Bean(destroyMethod = "close")
	public MongoClient pgMongoClient() {
		// A separate client for the PG stores, from pg.mongodb.uri. Services open one database per
		// cloud on it, and the context closes it on shutdown.
		return MongoClients.create(PCHelperConstant.getProperty("pg.mongodb.uri"));
	}

	@Bean
	public BlobStorageHelper blobStorageHelper() {
		BlobStorageHelper blobStorageHelper = new BlobStorageHelper();
		// The helper's service client is built here, so the blob.connectionString property must
		// hold a valid connection string when the context starts.
		blobStorageHelper.setConnectionString(PCHelperConstant.getProperty("blob.connectionString"));
		return blobStorageHelper;
	}

	@Bean
	public UtilService utilService(MongoTemplate mongoTemplate, MongoClient pgMongoClient) {
		UtilService utilService = new UtilService();
		utilService.setMongoTemplate(mongoTemplate);
		utilService.setPgMongoClient(pgMongoClient);
		return utilService;
	}

	@Bean
	public UploadService uploadService(MongoTemplate mongoTemplate, BlobStorageHelper blobStorageHelper) {
		UploadService uploadService = new UploadService();
		uploadService.setMongoTemplate(mongoTemplate);
		uploadService.setBlobStorageHelper(blobStorageHelper);
		return uploadService;
	}

	@Bean
	public SyncCloudUploadService syncCloudUploadService(MongoTemplate mongoTemplate, MongoClient pgMongoClient) {
		SyncCloudUploadService syncCloudUploadService = new SyncCloudUploadService();
		syncCloudUploadService.setMongoTemplate(mongoTemplate);
		syncCloudUploadService.setPgMongoClient(pgMongoClient);
		return syncCloudUploadService;
	}

	@Bean
	public CleanAndMovePGInfoService cleanAndMovePGInfoService(MongoTemplate mongoTemplate,
			MongoClient pgMongoClient) {
		CleanAndMovePGInfoService cleanAndMovePGInfoService = new CleanAndMovePGInfoService();
		cleanAndMovePGInfoService.setMongoTemplate(mongoTemplate);
		cleanAndMovePGInfoService.setPgMongoClient(pgMongoClient);
		return cleanAndMovePGInfoService;
	}

	@Bean
	public SchedulerFactoryBean schedulerFactoryBean(UtilService utilService, UploadService uploadService,
			SyncCloudUploadService syncCloudUploadService, CleanAndMovePGInfoService cleanAndMovePGInfoService,
			BlobStorageHelper blobStorageHelper) {
		SchedulerFactoryBean schedulerFactoryBean = new SchedulerFactoryBean();
		// The job factory sets each job's bean properties from the scheduler context entries whose
		// names match.
		schedulerFactoryBean.setJobFactory(new SpringBeanJobFactory());
		// Map.of throws on a null value, and each key must match a setter name on the jobs: the
		// key "uploadService" reaches setUploadService.
		schedulerFactoryBean.setSchedulerContextAsMap(Map.of("utilService", utilService, "uploadService",
				uploadService, "syncCloudUploadService", syncCloudUploadService, "cleanAndMovePGInfoService",
				cleanAndMovePGInfoService, "blobStorageHelper", blobStorageHelper));
		// every job can hold a thread at once: several sleep or loop for long
		Properties quartzProperties = new Properties();
		// With the 15 entries in TRIGGERS this gives 15 + 5 = 20 worker threads.
		quartzProperties.setProperty("org.quartz.threadPool.threadCount", String.valueOf(TRIGGERS.size() + 5));
		schedulerFactoryBean.setQuartzProperties(quartzProperties);
		List<JobDetail> jobDetails = new ArrayList<>();
		List<Trigger> triggers = new ArrayList<>();
		TRIGGERS.forEach((triggerName, jobClass) -> {
			// The job key is the job class's simple name, so each class can appear only once in
			// TRIGGERS. storeDurably keeps a job registered even if it has no trigger.
			JobDetail jobDetail = JobBuilder.newJob(jobClass).withIdentity(jobClass.getSimpleName()).storeDurably()
					.build();
			jobDetails.add(jobDetail);
			// If the "<trigger>.cron" property is missing or malformed, building the schedule
			// throws, and the context fails to start.
			triggers.add(TriggerBuilder.newTrigger().withIdentity(triggerName).forJob(jobDetail)
					.withSchedule(CronScheduleBuilder.cronSchedule(PCHelperConstant.getCronExpression(triggerName)))
					.build());
		});
		// Jobs are registered before their triggers are attached, which forJob on each trigger
		// requires.
		schedulerFactoryBean.setJobDetails(jobDetails.toArray(new JobDetail[0]));
		schedulerFactoryBean.setTriggers(triggers.toArray(new Trigger[0]));
		return schedulerFactoryBean;
	}
}
