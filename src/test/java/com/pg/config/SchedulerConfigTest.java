/*
 * Checks that the started scheduler holds exactly 15 triggers. It also checks that each entry of
 * SchedulerConfig.TRIGGERS names a cron trigger whose job runs the mapped class, with the cron
 * value the test support set.
 */
package com.pg.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pg.SchedulerTestSupport;

import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;

class SchedulerConfigTest {

	@Test
	void startedContextSchedulesEveryJobOnItsCronTrigger() throws Exception {
		Scheduler scheduler = SchedulerTestSupport.scheduler();
		assertTrue(scheduler.isStarted());
		// The count covers triggers in every group, so an extra trigger anywhere fails this test.
		assertEquals(15, scheduler.getTriggerKeys(GroupMatcher.anyTriggerGroup()).size());
		for (var entry : SchedulerConfig.TRIGGERS.entrySet()) {
			Trigger trigger = scheduler.getTrigger(TriggerKey.triggerKey(entry.getKey()));
			assertEquals(entry.getValue(), scheduler.getJobDetail(trigger.getJobKey()).getJobClass());
			assertEquals("0 0 0 1 1 ? 2099", assertInstanceOf(CronTrigger.class, trigger).getCronExpression());
		}
	}
}
