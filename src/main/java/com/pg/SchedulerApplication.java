/*
 * Program entry point: it builds the Spring context from SchedulerConfig, registers a shutdown
 * hook, then logs the next fire time of each trigger.
 */
package com.pg;

import com.pg.config.SchedulerConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** Starts the application context, whose scheduler runs every job on its cron trigger. */
public class SchedulerApplication {

	private static Logger logger = LogManager.getLogger(SchedulerApplication.class);

	public static void main(String[] args) throws SchedulerException {
		// Building the context creates the SchedulerFactoryBean, and that bean starts the Quartz
		// scheduler by default.
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(SchedulerConfig.class);
		// On JVM exit the context closes, which shuts down the scheduler and closes pgMongoClient
		// through its destroyMethod.
		context.registerShutdownHook();
		Scheduler scheduler = context.getBean(Scheduler.class);
		// Once main returns, the scheduler's threads, which are not daemon threads by default,
		// keep the process running.
		for (TriggerKey triggerKey : scheduler.getTriggerKeys(GroupMatcher.anyTriggerGroup())) {
			logger.info("scheduled " + triggerKey.getName() + ", next fire at "
					+ scheduler.getTrigger(triggerKey).getNextFireTime());
		}
	}
}
