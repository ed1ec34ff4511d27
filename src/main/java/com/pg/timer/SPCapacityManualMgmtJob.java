/*
 * Runs SharePoint archiving as a Quartz job, but only when the job is enabled, isParacloud is true
 * and the cloud has the "SP Archiving Enabled" detail. It reuses or creates the SharePoint
 * CPBackupBatch, marks it STARTED, then fetches pending archive images in rounds and hands each
 * one to processImage on a thread pool. processImage checks the latest batch for the stop or pause
 * code, uploads through processAndUpload, then deletes or moves the image record. The loop ends on
 * a short round, a stop or pause code, a last-record flag or an empty fetch. After a two-minute
 * wait the batch is marked COMPLETED unless it carries a stop or pause code.
 */
package com.pg.timer;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.parablu.pcbd.domain.CMBackUpImage;
import com.parablu.pcbd.domain.CPBackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.pg.element.FileStatusElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UploadService;
import com.pg.service.UtilService;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * SharePoint Capacity Management Job
 */
@DisallowConcurrentExecution
public class SPCapacityManualMgmtJob extends QuartzJobBean implements Job {

    private static final Logger logger = LogManager.getLogger(SPCapacityManualMgmtJob.class);

    /**
     * Error codes on the batch that mean it was stopped or paused; both the round loop and every
     * worker compare the batch's error code against these two values.
     */
    private static final String STOPPED_BACKUP_ERROR_CODE = "1207";
    private static final String PAUSED_BACKUP_ERROR_CODE = "1992";

    /**
     * Set by Spring through the setters; executeInternal uses both without null checks, so both
     * must be injected before the trigger fires.
     */
    private UploadService uploadService;
    private UtilService utilService;

    public void setUploadService(UploadService uploadService) {
        this.uploadService = uploadService;
    }

    public void setUtilService(UtilService utilService) {
        this.utilService = utilService;
    }

    @Override
    protected void executeInternal(JobExecutionContext context) {

        // A disabled trigger returns at once, before the cloud or the batch is read.
        if (!PCHelperConstant.isJobEnabled("spCapacityManualMgmtJobTrigger")) {
            logger.debug("SPCapacityManualMgmtJob disabled");
            return;
        }

        // Cloud id 1 is read directly, and isSPArchivingEnabled iterates its customisable details.
        // The 30-minute sleep on the reject path holds the Quartz worker, and with
        // @DisallowConcurrentExecution no other run of this job starts meanwhile.
        Cloud cloud = utilService.getCloud(1);
        if (!PCHelperConstant.isParacloud() || !isSPArchivingEnabled(cloud)) {
            logger.debug("Not main node → sleeping 30 minutes");
            sleepMinutes(30);
            return;
        }

        logger.info("🚀 Starting SharePoint Capacity Management Job");

        try {
            // The global stop flag ends the run before any batch is created or changed.
            if (PCHelperConstant.isJobsStopEnabled()) {
                logger.debug("JobsStop flag enabled → exiting");
                return;
            }

            CPBackupBatch batch =
                    utilService.getCPBackupBatch(cloud.getCloudId(), Device.TYPE.SHAREPOINT.name());
            // An existing batch is used only when its manual flag is set; a non-manual batch makes
            // this run exit without changes. With no batch at all, one is created and read back,
            // so batch is non-null afterwards as long as that read finds it.
            if (batch != null && !batch.isManualJob()) {
                logger.debug("Manual SP job running → exiting");
                return;
            }

            if (batch == null) {
                utilService.createCPBackupBatch(cloud.getCloudId(),
                        OfficeBackupPolicy.TYPE.SHAREPOINT.toString(), false);
                batch = utilService.getCPBackupBatch(cloud.getCloudId(),
                        Device.TYPE.SHAREPOINT.name());
            }

            // The batch is saved as STARTED, and the returned id goes to every worker and on to
            // createLinks.
            batch.setStatus(CPBackupBatch.STATUS.STARTED.toString());
            batch.setProductType(Device.TYPE.SHAREPOINT.name());
            String batchId = utilService.saveCPBackupBatch(cloud.getCloudId(), batch);

            List<CMBackUpImage> list =
                    uploadService.getFilesForArchiving(cloud.getCloudName(),
                            false, Device.TYPE.SHAREPOINT.name());
            // Removing a singleton null strips every null entry, so no worker gets a null image;
            // the returned list must be modifiable for this call.
            list.removeAll(Collections.singleton(null));

            // Both flags are set before every break; lastRecordFound decides whether the
            // uploaded-file count is squared up before completion.
            boolean shouldStop = false;
            boolean lastRecordFound = false;

            while (!shouldStop && CollectionUtils.isNotEmpty(list)) {

                // The latch is sized to the list and counted down in processImage's finally, so
                // await returns only after every image has finished, whether it succeeded, failed
                // or was skipped. Lists under 25 get one thread, larger ones ten: 24 images run
                // one at a time, 25 run ten at a time.
                CountDownLatch latch = new CountDownLatch(list.size());
                int threads = (list.size() < 25) ? 1 : 10;
                ExecutorService executor = Executors.newFixedThreadPool(threads,
                        new ThreadFactoryBuilder().setNameFormat("SPCP-%d").build());

                for (CMBackUpImage img : list) {
                    executor.submit(() -> processImage(img, batchId, cloud, latch));
                }

                latch.await();
                // All tasks have finished by now because of the latch; shutdown only lets the
                // threads end. Each round builds a new pool.
                executor.shutdown();

                // <25 → final
                if (list.size() < 25) {
                    // A short round also marks the last record as found, so its uploaded count is
                    // squared up at the end; it breaks before the stop or pause check is made.
                    lastRecordFound = true;
                    shouldStop = true;
                    break;
                }
                // get latest batch info
                CPBackupBatch latest = utilService.getLatestCPBackupBatch(cloud.getCloudId(),
    				Device.TYPE.SHAREPOINT.name());
				// STOP / PAUSE detection
                if (latest != null && StringUtils.isNotEmpty(latest.getErrorCode())) {

                    // Reached only after a full round of 25 or more images.
                    String ec = latest.getErrorCode();
                    if (STOPPED_BACKUP_ERROR_CODE.equals(ec) || PAUSED_BACKUP_ERROR_CODE.equals(ec)) {
                        logger.warn("⛔ STOP or PAUSE detected → stopping SP job");
                        shouldStop = true;
                        break;
                    }
                }

                // LAST_RECORD check
                boolean lastFound = list.stream()
                        .anyMatch(CMBackUpImage::isLastRecordForBatch);

                // Without a flagged image the next page is fetched and the loop goes on; one
                // flagged image anywhere in the round ends the loop.
                if (!lastFound) {

                    // Next loop
                    list = uploadService.getFilesForArchiving(cloud.getCloudName(),
                            false, Device.TYPE.SHAREPOINT.name());
                    list.removeAll(Collections.singleton(null));

                } else {

                    // The first flagged image's id is looked up only for the log line.
                    CMBackUpImage last = list.stream()
                            .filter(CMBackUpImage::isLastRecordForBatch)
                            .findFirst()
                            .orElse(null);

                    logger.info("🏁 LAST_RECORD FOUND → id={}",
                            last != null ? last.getId() : "UNKNOWN");

                    lastRecordFound = true;
                    shouldStop = true;
                    break;
                }
            }

            logger.debug("Waiting 2 minutes before marking SP batch complete...");
            // The batch is read again after the pause, so any error code set during the run or the
            // wait is seen before the batch is closed.
            sleepMinutes(2);

            CPBackupBatch finalBatch =
                    utilService.getCPBackupBatch(cloud.getCloudId(),
                            Device.TYPE.SHAREPOINT.name());

            // a stopped or paused batch keeps its state: it is not closed as COMPLETED
            if (STOPPED_BACKUP_ERROR_CODE.equals(finalBatch.getErrorCode())
                    || PAUSED_BACKUP_ERROR_CODE.equals(finalBatch.getErrorCode())) {
                logger.warn("⛔ Batch STOPPED/PAUSED → not marked COMPLETED");
                return;
            }

            if (lastRecordFound) {
                // uploadedFiles is read as "done/total", and the total replaces the done count:
                // "37/50" becomes "50/50". A value with no slash or a non-numeric total is logged
                // and left as it is, and the batch still completes. A null value throws outside
                // the inner try, so the outer catch ends the run without completing the batch.
                String[] parts = finalBatch.getUploadedFiles().split("/");
                      
	            try {
	            	int totalFiles = Integer.parseInt(parts[1]);
	            	finalBatch.setUploadedFiles(totalFiles+"/"+totalFiles);
	        			
	        		} catch (Exception e) {
	        			logger.trace("Exception  :" + e);
	        			logger.error("Exception  :" + e.getMessage());
	
	        		}
            	
            }

            // End time and COMPLETED are saved even when the loop ended because a fetch came back
            // empty.
            finalBatch.setBatchEndTimestamp(System.currentTimeMillis());
            finalBatch.setStatus(CPBackupBatch.STATUS.COMPLETED.toString());
            utilService.saveCPBackupBatch(cloud.getCloudId(), finalBatch);

            logger.info("🎉 SP Backup Batch COMPLETED");

        } catch (Exception e) {
            // Every exception is logged and swallowed, so Quartz never sees the job fail; the
            // batch keeps whatever state was last saved.
            logger.error("❌ SP Job Exception", e);
        }
    }

    /**
     * Runs on a pool thread for each image. Reading the latest batch per image lets a stop or
     * pause set mid-round skip the remaining images, and their records stay in place. A successful
     * upload deletes the pending image record; a failed one moves it with moveCPMgtImage. The
     * finally block counts down the latch on every path, including exceptions, so the round's
     * await cannot hang on one bad image.
     */
    private void processImage(CMBackUpImage img, String batchId, Cloud cloud, CountDownLatch latch) {

        try {
            logger.info("[PROCESS] SP file id={} path={} size={} lastRecord={}",
                    img.getId(), img.getDevicePath(), img.getSizeInBytes(),
                    img.isLastRecordForBatch());

            // STOP / PAUSE check before processing
            CPBackupBatch batch =
                    utilService.getLatestCPBackupBatch(cloud.getCloudId(),
                            Device.TYPE.SHAREPOINT.name());

            if (batch != null && StringUtils.isNotEmpty(batch.getErrorCode())) {
                String ec = batch.getErrorCode();
                if (STOPPED_BACKUP_ERROR_CODE.equals(ec) ||
                        PAUSED_BACKUP_ERROR_CODE.equals(ec)) {
                    logger.warn("[SKIP] SP file id={} — STOP/PAUSE", img.getId());
                    return;
                }
            }

            boolean ok = processAndUpload(img, cloud, batchId);

            if (ok) {
                logger.info("[SUCCESS] SP file processed id={}", img.getId());
                uploadService.deleteCPMgtImage(cloud.getCloudId(), img.getId(),
                        Device.TYPE.SHAREPOINT.name());

            } else {
                logger.error("[FAILED] SP file moved to FAILED id={}", img.getId());
                uploadService.moveCPMgtImage(cloud.getCloudId(), img,
                        Device.TYPE.SHAREPOINT.name());
            }

        } catch (Exception ex) {
            logger.error("[ERROR] SP processImage error id={}", img.getId(), ex);
        } finally {
            latch.countDown();
        }
    }

    /**
     * Success is the isUploadStatus flag of the createLinks result; any exception, including a
     * null result, becomes false, so the image is moved instead of deleted.
     */
    private boolean processAndUpload(CMBackUpImage img, Cloud cloud, String batchId) {
        try {
            FileStatusElement status = uploadService.createLinks(cloud, img, batchId);
            return status.isUploadStatus();
        } catch (Exception e) {
            logger.error("processAndUpload error id={} : {}", img.getId(), e.getMessage());
            return false;
        }
    }

    /**
     * Matches only the detail's name, ignoring case, and never reads its value; null entries are
     * skipped, but a null list throws.
     */
    private boolean isSPArchivingEnabled(Cloud cloud) {
        return cloud.getCloudCustomisableDetails().stream()
                .anyMatch(d -> d != null &&
                        "SP Archiving Enabled".equalsIgnoreCase(d.getName()));
    }

    private void sleepMinutes(int m) {
        // The interrupt is swallowed without restoring the flag, so an interrupted sleep ends
        // early and the caller carries on as if the time had passed.
        try { Thread.sleep(m * 60 * 1000L); } catch (Exception e) {}
    }
}
