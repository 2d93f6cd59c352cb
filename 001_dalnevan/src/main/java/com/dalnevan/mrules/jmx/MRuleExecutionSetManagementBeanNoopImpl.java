/*
 * Stands in for the management bean when statistics are not kept. The builder returns one shared
 * recorder whose success and failure do nothing. The emitter accepts and discards listener
 * registrations. The mxbean reports counts of 0 and last-run values of -1, the same values the
 * real bean's Stats hold after a reset. Every part is a stateless object in a static field, so
 * INSTANCE can be shared by any number of rule sets.
 */
package com.dalnevan.mrules.jmx;

import com.dalnevan.mrules.base.MRuleExecutionSetMetadata;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServer;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * The Class MRuleExecutionSetManagementBeanNoopImpl.
 */
class MRuleExecutionSetManagementBeanNoopImpl implements MRuleExecutionSetManagementBean {

	/**
	 * Holds no state of its own; its getters return the static objects declared below, which are
	 * already set by the time any getter runs.
	 */
	public static final MRuleExecutionSetManagementBeanNoopImpl INSTANCE = new MRuleExecutionSetManagementBeanNoopImpl();

	public static final MRuleExecutionSetMxBeanNoopImpl NOOP_MXBEAN = new MRuleExecutionSetMxBeanNoopImpl();

	public static final MRuleExecutionSetNotificationEmitterNoopImpl NOOP_NOTIFICATION_EMITTER = new MRuleExecutionSetNotificationEmitterNoopImpl();

	public static final NoopJMXRecorderBuilder NOOP_JMX_RECORDER_BUILDER = new NoopJMXRecorderBuilder();

	@Override
	public JMXRecorderBuilder getJMXRecorderBuilder() {
		return NOOP_JMX_RECORDER_BUILDER;
	}

	@Override
	public MRuleExecutionSetMxBean getMXBean() {
		return NOOP_MXBEAN;
	}

	@Override
	public MRuleExecutionSetNotificationEmitter getNotificationEmitter() {
		return NOOP_NOTIFICATION_EMITTER;
	}

	private static class MRuleExecutionSetNotificationEmitterNoopImpl implements MRuleExecutionSetNotificationEmitter {

		/**
		 * No removal method throws ListenerNotFoundException, even for a listener never added,
		 * because no registrations are kept.
		 */
		@Override
		public void removeNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) throws ListenerNotFoundException {
		}

		@Override
		public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) {
		}

		@Override
		public void removeNotificationListener(NotificationListener listener) throws ListenerNotFoundException {
		}

		@Override
		public MBeanNotificationInfo[] getNotificationInfo() {
			// Reports the same notification description as the real emitter, so clients see the
			// same MBean shape whichever bean is in use.
			return new MBeanNotificationInfo[] { Constants.NOTIFICATION_INFO };
		}

	}

	static class NoopJMXRecorderBuilder implements JMXRecorderBuilder {

		/**
		 * The private constructor means only the enclosing class can create builders, and it
		 * creates just NOOP_JMX_RECORDER_BUILDER.
		 */
		private NoopJMXRecorderBuilder() {
		}

		/**
		 * One recorder serves every phase and every begin call because it holds no start time or
		 * metadata. The metadata and nano arguments given to the begin methods are ignored.
		 */
		private static final JMXRecorder NOOP_JMX_RECORDER = new JMXRecorder() {
			@Override
			public final void success() {
			}

			@Override
			public final void failure() {
			}

			@Override
			public final void success(long nano) {
			}

			@Override
			public final void failure(long nano) {
			}
		};

		@Override
		public JMXRecorder beginCompilation(MRuleExecutionSetMetadata metadata) {
			return NOOP_JMX_RECORDER;
		}

		@Override
		public JMXRecorder beginOptimization(MRuleExecutionSetMetadata metadata) {
			return NOOP_JMX_RECORDER;
		}

		@Override
		public JMXRecorder beginExecution(MRuleExecutionSetMetadata metadata) {
			return NOOP_JMX_RECORDER;
		}

		@Override
		public JMXRecorder beginCompilation(MRuleExecutionSetMetadata metadata, final long nano) {
			return NOOP_JMX_RECORDER;
		}

		@Override
		public JMXRecorder beginOptimization(MRuleExecutionSetMetadata metadata, final long nano) {
			return NOOP_JMX_RECORDER;
		}

		@Override
		public JMXRecorder beginExecution(MRuleExecutionSetMetadata metadata, final long nano) {
			return NOOP_JMX_RECORDER;
		}

	}

	private static class MRuleExecutionSetMxBeanNoopImpl implements MRuleExecutionSetMxBean {

		private static final long serialVersionUID = 1L;

		@Override
		public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception {
			// Returns null here, whereas the real mxbean returns the name it was given.
			return null;
		}

		@Override
		public void postRegister(Boolean registrationDone) {
		}

		@Override
		public void preDeregister() throws Exception {
		}

		@Override
		public void postDeregister() {
		}

		@Override
		public int getTotalCompilationCount() {
			return 0;
		}

		@Override
		public int getTotalFailedCompilationCount() {
			return 0;
		}

		@Override
		public long getTotalCompilationTime() {
			return 0;
		}

		@Override
		public long getLastCompilationTime() {
			// The -1 for every last-run value matches the marker the real Stats use for nothing
			// recorded.
			return -1;
		}

		@Override
		public long getLastCompilationDate() {
			return -1;
		}

		@Override
		public long getLastFailedCompilationDate() {
			return -1;
		}

		@Override
		public int getTotalOptimizationCount() {
			return 0;
		}

		@Override
		public int getTotalFailedOptimizationCount() {
			return 0;
		}

		@Override
		public long getTotalOptimizationTime() {
			return 0;
		}

		@Override
		public long getLastOptimizationTime() {
			return -1;
		}

		@Override
		public long getLastOptimizationDate() {
			return -1;
		}

		@Override
		public long getLastFailedOptimizationDate() {
			return -1;
		}

		@Override
		public int getTotalExecutionCount() {
			return 0;
		}

		@Override
		public int getTotalFailedExecutionCount() {
			return 0;
		}

		@Override
		public long getTotalExecutionTime() {
			return 0;
		}

		@Override
		public long getLastExecutionTime() {
			return -1;
		}

		@Override
		public long getLastExecutionDate() {
			return -1;
		}

		@Override
		public long getLastFailedExecutionDate() {
			return -1;
		}

		/**
		 * There is nothing to clear, so every reset method returns at once.
		 */
		@Override
		public void reset() {
		}

		@Override
		public void resetCompilation() {
		}

		@Override
		public void resetOptimization() {
		}

		@Override
		public void resetExecution() {
		}

	}
}
