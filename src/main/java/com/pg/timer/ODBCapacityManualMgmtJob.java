/*
 * Runs as a Quartz job that archives pending OneDrive backup images, but only for a batch flagged
 * as manual, and then closes that batch as COMPLETED. executeInternal checks the job flags and
 * node, then loads a page of images and hands them to a fixed thread pool. Each task re-checks the
 * batch for the stop or pause code, uploads through processFiles, and then deletes or moves the
 * image record. A CountDownLatch joins each page, and pages repeat until one is short, holds the
 * last-record flag, or a stop or pause code appears. A stop or pause ends in waitWhilePaused;
 * otherwise the batch is re-read after two minutes and saved as COMPLETED.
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
import java.util.Timer;
import java.util.TimerTask;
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
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.scheduling.quartz.QuartzJobBean;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class ODBCapacityManualMgmtJob extends QuartzJobBean implements Job {

    private static final Logger logger =
            LogManager.getLogger(ODBCapacityManualMgmtJob.class);

    /**
     * Both codes are compared with the batch error code, both in the page loop and in each task,
     * and either one halts processing.
     */
    private static final String STOPPED_BACKUP_ERROR_CODE = "1207";
    private static final String PAUSED_BACKUP_ERROR_CODE = "1992";

    /**
     * QuartzJobBean fills these through their setters from the job data before executeInternal
     * runs, so both must be present in that data.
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
    protected void executeInternal(JobExecutionContext ctx) {

        // The trigger key is shared with the scheduling config, so renaming it here silently
        // disables the job.
        if (!PCHelperConstant.isJobEnabled("odbCapacityManualMgmtJobTrigger")) {
            logger.debug("ODBCapacityManualMgmtJob disabled");
            return;
        }

        Cloud cloud = utilService.getCloud(1);
        // On a node that fails either check, the run sleeps 30 minutes before returning, and
        // @DisallowConcurrentExecution keeps another run of this job from starting meanwhile.
        if (!PCHelperConstant.isParacloud() || !isOneDriveArchivingEnabled(cloud)) {
            logger.debug("This is not main machine → sleeping 30 minutes");
            sleepMinutes(30);
            return;
        }

        logger.info("🚀 Starting ONEDRIVE Manual Capacity Mgmt Job");

        try {

            if (PCHelperConstant.isJobsStopEnabled()) {
                logger.debug("JobsStop enabled. Exiting job.");
                return;
            }

            // Load ODB batch
            CPBackupBatch batch =
                    utilService.getCPBackupBatch(cloud.getCloudId(), Device.TYPE.ONEDRIVE.name());

            // This is the reverse of the check in ODBCapacityMgmtJob, which exits on a manual
            // batch, so each batch is handled by only one of the two jobs.
            if (batch == null || !batch.isManualJob()) {
                logger.debug("No manual backup batch found. Exiting job.");
                return;
            }

            // This is captured before the pause wait, so on the PAUSED path the id of the
            // first-loaded batch is kept even if the polled batch changes or becomes null.
            String batchId = batch.getId().toString();

            //Wait if PAUSED
            if ("PAUSED".equalsIgnoreCase(batch.getStatus())) {

                logger.debug("Batch is PAUSED → waiting until resumed");

                // The batch is polled every 20 seconds and the wait ends only when the batch
                // disappears or its status leaves PAUSED, with no upper time bound.
                while (true) {
                    sleepSeconds(20);
                    batch = utilService.getLatestCPBackupBatch(cloud.getCloudId(), Device.TYPE.ONEDRIVE.name());
                    if (batch == null)
                        break;
                    if (!"PAUSED".equalsIgnoreCase(batch.getStatus()))
                        break;
                }
            }
            else {
                //Only restart the batch if it was not paused
                batch.setStatus(CPBackupBatch.STATUS.STARTED.toString());
                batch.setProductType(Device.TYPE.ONEDRIVE.name());
                // The id returned by the save replaces the one read from getId and is the id
                // passed to every upload in this run.
                batchId = utilService.saveCPBackupBatch(cloud.getCloudId(), batch);
            }

            // Load images to archive
            List<CMBackUpImage> list =
                    uploadService.getFilesForArchiving(cloud.getCloudName(), false, Device.TYPE.ONEDRIVE.name());

            // removeAll with a singleton null removes every null entry rather than just the first,
            // and it needs a mutable list from getFilesForArchiving.
            list.removeAll(Collections.singleton(null));

            boolean shouldStop = false;
            String errorCode = "";
            boolean lastRecordFound = false;

            // Main processing loop
            while (!shouldStop && CollectionUtils.isNotEmpty(list)) {

                // The latch is sized to the page, and each task counts down in a finally block, so
                // await returns only after every image has been processed, skipped or has failed.
                CountDownLatch latch = new CountDownLatch(list.size());
                // The lambda needs an effectively final copy because batchId is reassigned above.
                String batchIdFinal = batchId;

                int threads = 10;
                // A page of 24 items runs on one thread, and a page of 25 or more runs on 10.
                if (list.size() < 25) threads = 1;

                ExecutorService executor = Executors.newFixedThreadPool(
                        threads,
                        new ThreadFactoryBuilder().setNameFormat("ODBCP-%d").build()
                );

                for (CMBackUpImage img : list) {
                    executor.submit(() -> processBkpImage(img, batchIdFinal, cloud, latch));
                }

                // An InterruptedException here leaves the executor running and lands in the outer
                // catch, which skips finalization.
                latch.await();
                executor.shutdown();

                // A page smaller than 25 is taken as the final page, so the stop and pause check
                // below is skipped for it and the batch goes straight to finalization.
                if (list.size() < 25) {
                    lastRecordFound = true;
                    shouldStop = true;
                    break;
                }

                // Check stop/pause
                CPBackupBatch latest = utilService.getLatestCPBackupBatch(cloud.getCloudId(), Device.TYPE.ONEDRIVE.name());
                if (latest != null && StringUtils.isNotEmpty(latest.getErrorCode())) {
                    String ec = latest.getErrorCode();

                    if (STOPPED_BACKUP_ERROR_CODE.equals(ec) ||
                    		PAUSED_BACKUP_ERROR_CODE.equals(ec)) {
                        logger.warn(" Batch STOPPED/PAUSED → stopping job.");
                        // Only the two codes ever reach errorCode, so a non-empty errorCode after
                        // the loop means the loop broke on a stop or pause.
                        errorCode = ec;
                        shouldStop = true;
                        break;
                    }
                }

                //Check LAST_RECORD_FOR_BATCH
                boolean lastFound = list.stream().anyMatch(CMBackUpImage::isLastRecordForBatch);
                // Processed images were deleted or moved by processBkpImage, so the refetch
                // returns the images still pending.
                if (!lastFound) {
                    list = uploadService.getFilesForArchiving(cloud.getCloudName(), false, Device.TYPE.ONEDRIVE.name());
                    list.removeAll(Collections.singleton(null));
                    continue;
                }

                // The first flagged image is looked up only so its id can be logged.
                CMBackUpImage last =
                        list.stream().filter(CMBackUpImage::isLastRecordForBatch).findFirst().orElse(null);

                logger.info("🏁 LAST_RECORD FOUND → id={}", last != null ? last.getId() : "UNKNOWN");

                lastRecordFound = true;
                shouldStop = true;
                break;
            }

            //Handle pause again
            if (!StringUtils.isEmpty(errorCode) &&
                    !"0".equals(errorCode)) {

                // The run returns here without finalizing, so the batch keeps its STARTED status
                // and its error code.
                waitWhilePaused(cloud);
                return;
            }

            //Sleep 2 minutes and finalize
            logger.debug("Finalizing batch after 2 minutes wait");
            // The batch is re-read after the sleep with getCPBackupBatch, so any stop or pause
            // code written during the wait is still seen by the check below.
            sleepMinutes(2);

            CPBackupBatch finished =
                    utilService.getCPBackupBatch(cloud.getCloudId(), Device.TYPE.ONEDRIVE.name());

            // a stopped or paused batch keeps its state: it is not closed as COMPLETED
            if (STOPPED_BACKUP_ERROR_CODE.equals(finished.getErrorCode())
                    || PAUSED_BACKUP_ERROR_CODE.equals(finished.getErrorCode())) {
                logger.warn("⛔ Batch STOPPED/PAUSED → not marked COMPLETED");
                return;
            }

            // uploadedFiles is split on "/" as done over total, so "37/40" is rewritten as
            // "40/40".
            if (lastRecordFound) {
                String[] parts = finished.getUploadedFiles().split("/");
                try {

                    int totalFiles = Integer.parseInt(parts[1]);
                    finished.setUploadedFiles(totalFiles+"/"+totalFiles);

                }
                catch (Exception e) {

                    // A missing total or a non-numeric total only logs here, and the batch is
                    // still closed as COMPLETED below.
                    logger.trace("Exception  :" + e);
                    logger.error("Exception  :" + e.getMessage());

                }
            }

            finished.setBatchEndTimestamp(System.currentTimeMillis());
            finished.setStatus(CPBackupBatch.STATUS.COMPLETED.toString());

            utilService.saveCPBackupBatch(cloud.getCloudId(), finished);

            logger.info(" Batch COMPLETED successfully");

        }
        catch (Exception e) {
            // Every failure after the node checks ends here, so an error leaves the batch unsaved
            // in whatever state it reached.
            logger.error(" Exception in ODBCapacityManualMgmtJob", e);
        }
    }

    //Process each file
    private void processBkpImage(CMBackUpImage img, String batchId, Cloud cloud, CountDownLatch latch) {

        try {

        	logger.info("[PROCESS] File id={} path={} size={} lastRecord={}",
                    img.getId(),
                    img.getDevicePath(),
                    img.getSizeInBytes(),
                    img.isLastRecordForBatch()
            );

            CPBackupBatch batch =
                    utilService.getLatestCPBackupBatch(cloud.getCloudId(), Device.TYPE.ONEDRIVE.name());

            // A task that sees a stop or pause code neither deletes nor moves its image, so that
            // image stays pending for a later fetch.
            if (batch != null && StringUtils.isNotEmpty(batch.getErrorCode())) {
                String ec = batch.getErrorCode();
                if (STOPPED_BACKUP_ERROR_CODE.equals(ec) || PAUSED_BACKUP_ERROR_CODE.equals(ec)) {
                    logger.warn("[SKIPPED] File id={} SKIPPED because batch is STOPPED/PAUSED", img.getId());
                    return;
                }
            }

            // Success removes the image record, while a false result, including any exception
            // inside processFiles, moves it to the failed collection instead.
            boolean ok = processFiles(img, cloud, batchId);

            if (ok) {
            	logger.info("[SUCCESS] File processed id={}", img.getId());
                uploadService.deleteCPMgtImage(cloud.getCloudId(), img.getId(), Device.TYPE.ONEDRIVE.name());
            } else {
            	logger.error("[FAILED] File moved to FAILED collection id={}", img.getId());
                uploadService.moveCPMgtImage(cloud.getCloudId(), img, Device.TYPE.ONEDRIVE.name());
            }

        }
        catch (Exception ex) {
        	logger.error("[ERROR] processBkpImage id={} : {}", img.getId(), ex.getMessage());

        }
        finally {
            // The countdown runs on every exit path, including the skip return and exceptions, so
            // await in executeInternal cannot hang on a failed task.
            latch.countDown();
        }
    }

    //Shared upload logic
    private boolean processFiles(CMBackUpImage img, Cloud cloud, String batchId) {

        try {

            FileStatusElement status =
                    uploadService.createLinks(cloud, img, batchId);

            // Any exception from createLinks, or a null status, is turned into false here, which
            // routes the image to the failed collection.
            return status.isUploadStatus();

        } catch (Exception e) {

            logger.error("processFiles error id={} : {}", img.getId(), e.getMessage());
            return false;

        }
    }

    //Poll every 10 seconds for up to 20 minutes while the batch stays paused
    private void waitWhilePaused(Cloud cloud) {

        Timer timer = new Timer();

        // The task starts at once and repeats every 10 seconds on the Timer's own thread, and
        // scheduling it returns straight away, so executeInternal ends while the polling goes on.
        timer.scheduleAtFixedRate(new TimerTask() {

            int counter = 0;

            @Override
            public void run() {

                CPBackupBatch batch =
                        utilService.getCPBackupBatch(cloud.getCloudId(), Device.TYPE.ONEDRIVE.name());

                if (batch != null && PAUSED_BACKUP_ERROR_CODE.equals(batch.getErrorCode())) {
                    // Each paused tick adds 10, so the timer cancels after 120 paused ticks (1200
                    // seconds, about 20 minutes), or at the first tick where the batch is missing
                    // or no longer paused.
                    counter += 10;

                    if (counter >= 20 * 60) {
                        timer.cancel();
                    }
                }
                else {
                    timer.cancel();
                }

            }

        }, 0, 10_000);
    }

    private boolean isOneDriveArchivingEnabled(Cloud cloud) {

        // Null entries are skipped, and a name match ignores case.
        return cloud.getCloudCustomisableDetails()
                .stream()
                .anyMatch(d ->
                        d != null &&
                                "OneDrive Archiving Enabled".equalsIgnoreCase(d.getName())
                );
    }

    private void sleepMinutes(int m) {
        // The long literal keeps the multiplication from overflowing int, and an interrupt ends
        // the sleep early without being reported.
        try { Thread.sleep(m * 60_000L); }
        catch (Exception ignored) {}
    }

    private void sleepSeconds(int s) {
        try { Thread.sleep(s * 1_000L); }
        catch (Exception ignored) {}
    }
}
