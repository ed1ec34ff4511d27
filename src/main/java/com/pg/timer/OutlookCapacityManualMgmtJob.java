/*
 * Runs a manually started Outlook archiving batch on the main node when mail archiving is enabled.
 * executeInternal loads the cloud's Outlook batch and waits while it is PAUSED; otherwise it marks
 * the batch STARTED. It then fetches pending backup images in rounds and hands each image to a
 * fixed thread pool running processBkpImage, which links the image through createLinks and then
 * deletes it or moves it to the failed store. Rounds end on a short page, on a record flagged as
 * last, or on a stop or pause error code on the batch. After a two-minute wait the batch is
 * re-read and, unless stopped or paused, saved as COMPLETED.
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
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Quartz runs at most one instance of this job detail at a time and writes its JobDataMap back
 * after each run.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class OutlookCapacityManualMgmtJob extends QuartzJobBean implements Job {

    private static final Logger logger = LogManager.getLogger(OutlookCapacityManualMgmtJob.class);

    /**
     * When either of these codes is on the stored batch, new rounds and single images are both
     * halted; they are compared as exact strings.
     */
    private static final String STOPPED_BACKUP_ERROR_CODE = "1207";
    private static final String PAUSED_BACKUP_ERROR_CODE = "1992";
    /**
     * Numbers the per-image log lines only; all worker threads share it, so it is atomic.
     */
    private final AtomicInteger processedCount = new AtomicInteger(0);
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

        // Checked before any lookup, so a disabled trigger does no work.
        if (!PCHelperConstant.isJobEnabled("outlookCapacityManualMgmtJobTrigger")) {
            logger.debug("OutlookCapacityManualMgmtJob disabled");
            return;
        }

        // Cloud 1's id and name key every later batch and image query in this run.
        Cloud cloud = utilService.getCloud(1);

        // On a non-main node, or with archiving off, the run sleeps half an hour before returning;
        // since concurrent runs are disallowed, the next firing waits behind it.
        if (!PCHelperConstant.isParacloud() || !isMailArchivingEnabled(cloud)) {
            logger.debug("Not main machine → sleeping 30 minutes.");
            sleepMinutes(30);
            return;
        }

        logger.info("🚀 Starting OUTLOOK Manual Capacity Mgmt Job");

        try {

            if (PCHelperConstant.isJobsStopEnabled()) {
                logger.debug("JobsStop enabled. Exiting job.");
                return;
            }

            CPBackupBatch batch = utilService.getCPBackupBatch(
                    cloud.getCloudId(),
                    Device.TYPE.OUTLOOK.name()
            );

            // Only manual batches are handled here; a null or automatic batch falls through to the
            // else branch.
            if (batch != null && batch.isManualJob()) {

                String batchId = batch.getId().toString();

                boolean pausedCase = false;

                // Polls every 20 seconds until the latest batch is gone or has any status other
                // than PAUSED, with no timeout.
                if ("PAUSED".equalsIgnoreCase(batch.getStatus())) {

                    logger.debug("Batch is PAUSED → waiting for resume");
                    pausedCase = true;

                    while (true) {
                        sleepSeconds(20);

                        CPBackupBatch latest = utilService.getLatestCPBackupBatch(
                                cloud.getCloudId(),
                                Device.TYPE.OUTLOOK.name()
                        );

                        if (latest == null || !"PAUSED".equalsIgnoreCase(latest.getStatus())) {
                            break;
                        }
                    }
                }

                // A resumed batch is not saved again here, so it keeps the id read above and its
                // current status. A fresh batch is set to STARTED, and the id returned by the save
                // is used from then on.
                if (!pausedCase) {
                    batch.setStatus(CPBackupBatch.STATUS.STARTED.toString());
                    batch.setProductType(Device.TYPE.OUTLOOK.name());
                    batchId = utilService.saveCPBackupBatch(cloud.getCloudId(), batch);
                }

                List<CMBackUpImage> list = uploadService.getFilesForArchiving(
                        cloud.getCloudName(),
                        false,
                        Device.TYPE.OUTLOOK.name()
                );

                // removeAll with a singleton null strips every null entry, so workers never
                // receive a null image.
                list.removeAll(Collections.singleton(null));

                boolean shouldStop = false;
                boolean lastRecordFound = false;

                while (!shouldStop && CollectionUtils.isNotEmpty(list)) {

                    // One count per image. processBkpImage counts down in finally, so await
                    // returns only when every task of the round has ended, whether it returned or
                    // threw.
                    CountDownLatch latch = new CountDownLatch(list.size());
                    // For example, 24 images run on 1 thread, while 25 or more run on 10.
                    int threads = (list.size() < 25 ? 1 : 10);

                    ExecutorService executor = Executors.newFixedThreadPool(
                            threads,
                            new ThreadFactoryBuilder().setNameFormat("MAILCP-%d").build()
                    );

                    // The lambda needs an effectively final copy because batchId may have been
                    // reassigned above.
                    final String batchIdFinal = batchId;

                    for (CMBackUpImage img : list) {
                        executor.submit(() -> processBkpImage(img, batchIdFinal, cloud, latch));
                    }

                    latch.await();
                    // All tasks have already ended at this point, so shutdown only releases this
                    // round's pool; a new pool is built each round.
                    executor.shutdown();

                    // a page smaller than 25 entries is treated as the last one
                    if (list.size() < 25) {
                        // Ending on a short page counts as reaching the last record, which later
                        // fills in the uploaded count.
                        lastRecordFound = true;
                        shouldStop = true;
                        break;
                    }

                    // Only reached after a full page; processBkpImage also checks the same codes
                    // for each image.
                    CPBackupBatch latest = utilService.getLatestCPBackupBatch(
                            cloud.getCloudId(),
                            Device.TYPE.OUTLOOK.name()
                    );

                    if (latest != null && StringUtils.isNotEmpty(latest.getErrorCode())) {
                        String ec = latest.getErrorCode();
                        if (STOPPED_BACKUP_ERROR_CODE.equals(ec)
                                || PAUSED_BACKUP_ERROR_CODE.equals(ec)) {
                            logger.warn("⛔ Batch STOPPED/PAUSED → stopping job.");
                            shouldStop = true;
                            break;
                        }
                    }

                    // Paging stops once any image of this round carries the last-record flag.
                    boolean lastFound = list.stream()
                            .anyMatch(CMBackUpImage::isLastRecordForBatch);

                    if (!lastFound) {

                        // The same query is repeated. Images from the previous round were deleted
                        // or moved unless they were skipped or threw.
                        list = uploadService.getFilesForArchiving(
                                cloud.getCloudName(),
                                false,
                                Device.TYPE.OUTLOOK.name()
                        );

                        list.removeAll(Collections.singleton(null));

                    } else {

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

                // Reached on every loop exit, including an empty first page, so the batch is still
                // closed when nothing was pending.
                logger.debug("Finalizing OUTLOOK batch after 2 min wait...");
                sleepMinutes(2);

                // Re-read rather than reusing batch, so that a stop or pause set during the run is
                // picked up.
                CPBackupBatch finished = utilService.getCPBackupBatch(
                        cloud.getCloudId(),
                        Device.TYPE.OUTLOOK.name()
                );

                // a stopped or paused batch keeps its state: it is not closed as COMPLETED
                if (STOPPED_BACKUP_ERROR_CODE.equals(finished.getErrorCode())
                        || PAUSED_BACKUP_ERROR_CODE.equals(finished.getErrorCode())) {
                    logger.warn("⛔ Batch STOPPED/PAUSED → not marked COMPLETED");
                    return;
                }

                // uploadedFiles is read as "done/total" and the done part is set to the total, so
                // "37/50" becomes "50/50". If there is no second part, or it is not a number, the
                // exception is logged and the value is left unchanged.
                if (lastRecordFound) {
                    String[] parts = finished.getUploadedFiles().split("/");
                    try {
                        int totalFiles = Integer.parseInt(parts[1]);  
                        finished.setUploadedFiles(totalFiles + "/" + totalFiles);
                    } catch (Exception e) {
    					logger.trace("Exception  :"+e);
					    logger.error("Exception  :"+e.getMessage());

                    }
                }

                // Reached whether or not a last record was seen, for example after an empty first
                // page.
                finished.setBatchEndTimestamp(System.currentTimeMillis());
                finished.setStatus(CPBackupBatch.STATUS.COMPLETED.toString());

                utilService.saveCPBackupBatch(cloud.getCloudId(), finished);

                logger.info("🎉 OUTLOOK Batch COMPLETED successfully.");

            } else {
                logger.debug("No manual OUTLOOK backup batch found. Exiting job.");
            }

        } catch (Exception ex) {
            // Any failure above, including during the pause wait or the final save, is logged here
            // and not rethrown.
            logger.error("❌ Exception in OutlookCapacityManualMgmtJob", ex);
        }
    }

    /**
     * Worker for one image: it skips the image when the latest batch has a stop or pause code,
     * otherwise links it, deleting it on success and moving it to the failed store on failure. The
     * latch is counted down in every case, so a thrown exception cannot leave the round short of a
     * count.
     */
    private void processBkpImage(CMBackUpImage img,
                                 String batchId,
                                 Cloud cloud,
                                 CountDownLatch latch) {

        try {
            logger.info(processedCount.incrementAndGet()
                    + "....[PROCESS] OUTLOOKs File id={} path={} size={} lastRecord={}",
                    img.getId(), img.getDevicePath(),
                    img.getSizeInBytes(), img.isLastRecordForBatch());

            // One batch lookup per image lets a stop or pause take effect inside a running round;
            // skipped images are neither deleted nor moved.
            CPBackupBatch batch = utilService.getLatestCPBackupBatch(cloud.getCloudId(), Device.TYPE.OUTLOOK.name());
            if (batch != null && (STOPPED_BACKUP_ERROR_CODE.equals(batch.getErrorCode())
                    || PAUSED_BACKUP_ERROR_CODE.equals(batch.getErrorCode()))) {
                logger.warn("[SKIP] OUTLOOK file id={} due to STOP/PAUSE", img.getId());
                return;
            }

            boolean ok = processFiles(img, cloud, batchId);

            if (ok) {
                logger.info("[SUCCESS] OUTLOOK file processed id={}", img.getId());
                uploadService.deleteCPMgtImage(cloud.getCloudId(), img.getId(),Device.TYPE.OUTLOOK.name());
            } else {
                logger.error("[FAILED] OUTLOOK file → moved to FAILED collection id={}", img.getId());
                uploadService.moveCPMgtImage(cloud.getCloudId(), img,Device.TYPE.OUTLOOK.name());
            }

        } catch (Exception e) {
            logger.error("[ERROR] processBkpImage OUTLOOK id={} : {}", img.getId(), e.getMessage());
        } finally {
            latch.countDown();
        }
    }

    /**
     * Returns the upload status from createLinks. Any exception counts as a failure, which sends
     * the image to the failed store.
     */
    private boolean processFiles(CMBackUpImage img, Cloud cloud, String batchId) {
        try {

            FileStatusElement status = uploadService.createLinks(cloud, img, batchId);

            return status.isUploadStatus();

        } catch (Exception e) {
            logger.error("processFiles OUTLOOK error id={} : {}", img.getId(), e.getMessage());
            return false;
        }
    }

    /**
     * True if any customisable detail is named "Mail Archiving Enabled", ignoring case. Only the
     * name is compared, and null entries are skipped.
     */
    private boolean isMailArchivingEnabled(Cloud cloud) {
        return cloud.getCloudCustomisableDetails()
                .stream()
                .anyMatch(d ->
                        d != null && "Mail Archiving Enabled"
                                .equalsIgnoreCase(d.getName())
                );
    }

    /**
     * An interrupt ends the sleep early and is ignored, so the caller carries on as if the full
     * time had passed.
     */
    private void sleepMinutes(int minutes) {
        try { Thread.sleep(minutes * 60_000L); } catch (Exception ignored) {}
    }

    private void sleepSeconds(int seconds) {
        try { Thread.sleep(seconds * 1000L); } catch (Exception ignored) {}
    }
}
