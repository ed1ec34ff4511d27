/*
 * Refreshes the EWS token of cloud 1 when Exchange backup is switched on. The job sleeps an hour
 * before returning when PCHelperConstant.isParacloud is false, and again when Exchange backup is
 * off. Because of DisallowConcurrentExecution, no other execution of this job starts during that
 * hour. The global jobs-stop flag ends the run at once, and any exception inside the try block is
 * logged rather than passed to the scheduler.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.scheduling.quartz.QuartzJobBean;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class EWSTokenUpdateJob extends QuartzJobBean implements Job {

	private static Logger logger = LogManager.getLogger(EWSTokenUpdateJob.class);
	
	public static final String ENCRYPTED = "/encrypted/";
	
	public static final String CHUNK = "/chunk/";

	private UtilService utilService;

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	protected void executeInternal(final JobExecutionContext context) throws JobExecutionException {

		if (!PCHelperConstant.isParacloud()) {
			logger.debug(PCHelperConstant.isParacloud() + "...not main machine..sleep for 60 mins.");
			try {
				Thread.sleep(TimeUnit.MINUTES.toMillis(60));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return;
		}
		logger.debug("@@@@EWSTokenUpdateJob started1 ..... ");

		try {
			if (PCHelperConstant.isJobsStopEnabled()) {
				logger.debug("stopJobsEnabled in privacygateway.properties so return");
				return;
			}
			Cloud cloud = utilService.getCloud(1);
			// check if exchange backup is enable or not
			if (!isExchangeBackupEnabled(cloud)) {
				// sleep for an hour
				Thread.sleep(TimeUnit.MINUTES.toMillis(60));
				return;
			}

			logger.debug("@@@@EWSTokenUpdateJob started ..... ");
			utilService.updateEWSToken(cloud.getCloudId());
			logger.debug("@@@@EWSTokenUpdateJob ended ..... ");
		} catch (Exception e) {
			logger.error(" exception in backup upload job......." + e.getMessage());
			logger.trace("exception in backup upload job ......." + e);
		}
		
	}

	/**
	 * Exchange backup counts as enabled as soon as any customisable detail is named "Exchange
	 * Backup Enabled", compared ignoring case; the detail's value is not read. Null entries are
	 * first removed from the list the cloud returns. An empty list, or one with only blank names,
	 * yields false.
	 */
	private boolean isExchangeBackupEnabled(Cloud cl) {
		boolean isExchangeBackupEnabled = false;

		List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
		list.removeAll(Collections.singleton(null));
		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
				if (cloudPluginDetails != null && !StringUtils.isEmpty(cloudPluginDetails.getName())) {
					if ("Exchange Backup Enabled".equalsIgnoreCase(cloudPluginDetails.getName())) {
						isExchangeBackupEnabled = true;
						break;
					}
				}
			}
		}
		return isExchangeBackupEnabled;
	}
}
