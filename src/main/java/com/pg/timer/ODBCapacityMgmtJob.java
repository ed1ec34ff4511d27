/*
 * Runs as a Quartz job that archives pending OneDrive backup images for a non-manual batch, and
 * exits at once if the current batch is flagged as manual. executeInternal checks the job flags
 * and node, creates the batch if none exists and marks it STARTED, then runs pages of images
 * through a fixed thread pool. Each processFile task re-checks the batch for the stop or pause
 * code, uploads through processFiles, and then deletes or moves the image record. A CountDownLatch
 * joins each page, and pages repeat until one is short, holds the last-record flag, or a stop or
 * pause code appears. After two minutes the batch is re-read and saved as COMPLETED unless it
 * carries either code.
 */
package com.pg.timer;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.parablu.pcbd.domain.CMBackUpImage;
import com.parablu.pcbd.domain.CPBackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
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

@DisallowConcurrentExecution
public class ODBCapacityMgmtJob extends QuartzJobBean implements Job {

    private static final Logger logger = LogManager.getLogger(ODBCapacityMgmtJob.class);

    /**
     * Either code on the batch halts page processing and keeps the batch from being closed as
     * COMPLETED.
     */
    private static final String STOPPED_BACKUP_ERROR_CODE = "1207";
    private static final String PAUSED_BACKUP_ERROR_CODE = "1992";

    /**
     * Both services are filled through the setters by QuartzJobBean from the job data before
     * executeInternal runs.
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

        if (!PCHelperConstant.isJobEnabled("odbCapacityMgmtJobTrigger")) {
            logger.debug("ODBCapacityMgmtJob disabled");
            return;
        }

        Cloud cloud = utilService.getCloud(1);

        // On a node that fails either check, the run sleeps 30 minutes before returning, and
        // @DisallowConcurrentExecution keeps another run of this job from starting meanwhile.
        if (!PCHelperConstant.isParacloud() || !isOneDriveArchivingEnabled(cloud)) {
            logger.debug("Not main node → sleeping");
            sleepMinutes(30);
            return;
        }

        logger.info("🚀 Starting OneDrive Capacity Management Job");

        try {

            if (PCHelperConstant.isJobsStopEnabled()) {
                logger.debug("Jobs stop flag enabled. Exiting.");
                return;
            }

            //manual job check
            CPBackupBatch batch =
                    utilService.getCPBackupBatch(cloud.getCloudId(), Device.TYPE.ONEDRIVE.name());

            // Manual batches are left to ODBCapacityManualMgmtJob, which accepts only those.
            if (batch != null && batch.isManualJob()) {
                logger.debug("Manual ODB job running → exiting.");
                return;
            }

            //Ensure batch exists
            if (batch == null) {
                // The batch is re-read after creation because it is needed as an object to set its
                // status and save it.
                utilService.createCPBackupBatch(cloud.getCloudId(), Device.TYPE.ONEDRIVE.name(), false);
                batch = utilService.getCPBackupBatch(cloud.getCloudId(), Device.TYPE.ONEDRIVE.name());
            }

            batch.setStatus(CPBackupBatch.STATUS.STARTED.toString());
            batch.setProductType(Device.TYPE.ONEDRIVE.name());
            // The id returned by the save is the id passed to every upload in this run.
            String batchId = utilService.saveCPBackupBatch(cloud.getCloudId(), batch);


            //load backup images
            List<CMBackUpImage> list =
                    uploadService.getFilesForArchiving(
                            cloud.getCloudName(),
                            false,
                            Device.TYPE.ONEDRIVE.name()
                    );

            // Every null entry is dropped, which requires a mutable list.
            list.removeAll(Collections.singleton(null));

            boolean shouldStop = false;
            boolean lastRecordFound = false;

            while (!shouldStop && CollectionUtils.isNotEmpty(list)) {

                // Each processFile counts down in a finally block, so await returns once every
                // image is done, skipped or failed.
                CountDownLatch latch = new CountDownLatch(list.size());

                int threads = 10;
                // For example, 24 images run on one thread and 25 or more on 10.
                if (list.size() < 25)
                    threads = 1;

                ExecutorService executor =
                        Executors.newFixedThreadPool(
                                threads,
                                new ThreadFactoryBuilder().setNameFormat("ODBCP-%d").build()
                        );

                for (CMBackUpImage img : list) {

                    executor.submit(() ->
                            processFile(img, batchId, cloud, latch)
                    );

                }

                latch.await();
                executor.shutdown();

                // A page smaller than 25 is treated as the last one, so the stop and pause check
                // is skipped and the batch goes straight to finalization.
                if (list.size() < 25) {
                    lastRecordFound = true;
                    shouldStop = true;
                    break;
                }

                //check stop / pause
                CPBackupBatch latest =
                        utilService.getLatestCPBackupBatch(cloud.getCloudId(), Device.TYPE.ONEDRIVE.name());

                if (latest != null &&
                        StringUtils.isNotEmpty(latest.getErrorCode())) {

                    String ec = latest.getErrorCode();

                    if (STOPPED_BACKUP_ERROR_CODE.equals(ec) ||
                    		PAUSED_BACKUP_ERROR_CODE.equals(ec)) {

                        logger.warn("⛔ STOP/PAUSE detected → breaking execution");
                        // Unlike the manual job, a stop or pause here leads only to the
                        // finalization step below, where the code on the re-read batch blocks
                        // completion.
                        shouldStop = true;
                        break;
                    }
                }

                //check last record
                boolean lastFound =
                        list.stream().anyMatch(CMBackUpImage::isLastRecordForBatch);

                // Processed images were deleted or moved, so refetching returns those still
                // pending.
                if (!lastFound) {

                    list = uploadService.getFilesForArchiving(
                            cloud.getCloudName(), false, Device.TYPE.ONEDRIVE.name());
                    list.removeAll(Collections.singleton(null));
                    continue;
                }

                CMBackUpImage last =
                        list.stream().filter(CMBackUpImage::isLastRecordForBatch)
                                .findFirst().orElse(null);

                logger.info("🏁 LAST_RECORD FOUND → id={}",
                        last != null ? last.getId() : "UNKNOWN");

                lastRecordFound = true;
                shouldStop = true;
                break;
            }

            //Wait then finalize
            logger.debug("Waiting 2 minutes before closing batch...");

            // The sleep comes before the re-read, so any stop or pause code written meanwhile is
            // still caught by the check below.
            sleepMinutes(2);

            CPBackupBatch finalBatch =
                    utilService.getCPBackupBatch(cloud.getCloudId(), Device.TYPE.ONEDRIVE.name());

            // a stopped or paused batch keeps its state: it is not closed as COMPLETED
            if (STOPPED_BACKUP_ERROR_CODE.equals(finalBatch.getErrorCode())
                    || PAUSED_BACKUP_ERROR_CODE.equals(finalBatch.getErrorCode())) {
                logger.warn("⛔ Batch STOPPED/PAUSED → not marked COMPLETED");
                return;
            }

            if (lastRecordFound) {

                // uploadedFiles is stored as done over total, so "37/40" is rewritten as "40/40".
                String[] parts = finalBatch.getUploadedFiles().split("/");
                try {

                    int totalFiles = Integer.parseInt(parts[1]);
                    finalBatch.setUploadedFiles(totalFiles+"/"+totalFiles);

                }
                catch (Exception e) {

                    logger.trace("Exception  :" + e);
                    // A missing or non-numeric total only logs here, and the batch is still closed
                    // as COMPLETED.
                    logger.error("Exception  :" + e.getMessage());

                }
            }

            finalBatch.setBatchEndTimestamp(System.currentTimeMillis());
            finalBatch.setStatus(CPBackupBatch.STATUS.COMPLETED.toString());

            utilService.saveCPBackupBatch(cloud.getCloudId(), finalBatch);

            logger.info("🎉 OneDrive Backup Batch COMPLETED successfully");

        }
        catch (Exception e) {

            // Any failure past the node checks ends here without saving the batch, which then
            // keeps its STARTED status.
            logger.error("❌ Exception in ODBCapacityMgmtJob", e);

        }
    }

    //Process single file
    private void processFile(CMBackUpImage img,
                             String batchId,
                             Cloud cloud,
                             CountDownLatch latch) {

        try {

            logger.info("[PROCESS] ODB file id={} path={} size={} lastRecord={}",
                    img.getId(),
                    img.getDevicePath(),
                    img.getSizeInBytes(),
                    img.isLastRecordForBatch()
            );

            // check batch status again before processing
            CPBackupBatch batch =
                    utilService.getLatestCPBackupBatch(cloud.getCloudId(), Device.TYPE.ONEDRIVE.name());

            // A task that sees a stop or pause code returns without deleting or moving its image,
            // so that image stays pending for a later run.
            if (batch != null &&
                    StringUtils.isNotEmpty(batch.getErrorCode())) {

                String ec = batch.getErrorCode();
                if (STOPPED_BACKUP_ERROR_CODE.equals(ec) || PAUSED_BACKUP_ERROR_CODE.equals(ec)) {

                    logger.warn("[SKIPPED] ODB file id={} due to STOP/PAUSE", img.getId());
                    return;
                }
            }

            boolean ok = processFiles(img, cloud, batchId);

            if (ok) {

                logger.info("[SUCCESS] ODB file processed id={}", img.getId());
                uploadService.deleteCPMgtImage(
                        cloud.getCloudId(),
                        img.getId(),
                        Device.TYPE.ONEDRIVE.name()
                );

            }
            else {

                logger.error("[FAILED] Moved to FAILED ODB id={}", img.getId());
                uploadService.moveCPMgtImage(cloud.getCloudId(),
                        img,
                        Device.TYPE.ONEDRIVE.name());

            }

        }
        catch (Exception e) {

            logger.error("[ERROR] processFile ODB id={} : {}",
                    img.getId(), e.getMessage());

        }
        finally {

            // This countdown runs on every exit path, so await in executeInternal always returns.
            latch.countDown();

        }
    }

    //shared upload logic
    private boolean processFiles(CMBackUpImage img,
                                 Cloud cloud,
                                 String batchId) {

        try {

            FileStatusElement status =
                    uploadService.createLinks(cloud, img, batchId);

            // Any exception from createLinks, or a null status, becomes false, so the caller moves
            // the image to the failed collection.
            return status.isUploadStatus();

        }
        catch (Exception e) {

            logger.error("processFiles ODB error id={} : {}",
                    img.getId(), e.getMessage());

            return false;
        }
    }

    private boolean isOneDriveArchivingEnabled(Cloud cloud) {

        // A match on the detail name ignores case, and null entries are skipped.
        return cloud.getCloudCustomisableDetails()
                .stream()
                .anyMatch(c ->
                        c != null &&
                                "OneDrive Archiving Enabled".equalsIgnoreCase(c.getName()));
    }

    private void sleepMinutes(int m) {

        try {

            // The long literal keeps the product from overflowing, and an interrupt just ends the
            // sleep early.
            Thread.sleep(m * 60_000L);

        }
        catch (Exception e) {
        }
    }

}
