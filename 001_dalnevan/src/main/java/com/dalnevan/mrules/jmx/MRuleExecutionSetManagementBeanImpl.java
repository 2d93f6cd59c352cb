/*
 * Collects timing and outcome counts for the compile, optimize and execute phases of a rule
 * execution set, and notifies registered listeners after each phase run. The outer object owns
 * three parts that share state. The recorder builder hands out per-run recorders, each bound to
 * one of the mxbean's three Stats objects. The notification emitter adds and removes entries in
 * the mxbean's listener list, which recorders read when they send. A caller starts a run with a
 * begin method, then calls success or failure once; each of those updates the Stats and then
 * notifies listeners.
 */
package com.dalnevan.mrules.jmx;

import com.dalnevan.mrules.base.MRuleExecutionSetMetadata;
import com.dalnevan.mrules.context.Phase;
import com.dalnevan.util.MBeanUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServer;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * The Class MRuleExecutionSetManagementBeanImpl.
 */
class MRuleExecutionSetManagementBeanImpl implements MRuleExecutionSetManagementBean {

	private final JMXRecorderBuilder jmxRecorderBuilder;
	private final MRuleExecutionSetMxBeanImpl mxbean;
	private final MRuleExecutionSetNotificationEmitterImpl notificationEmitter;

	public MRuleExecutionSetManagementBeanImpl() {
		// The builder can be created before the mxbean because it reads the mxbean field only when
		// its methods run, not at construction.
		jmxRecorderBuilder = new JMXRecorderBuilderImpl();
		mxbean = new MRuleExecutionSetMxBeanImpl();
		notificationEmitter = new MRuleExecutionSetNotificationEmitterImpl();
	}

	@Override
	public JMXRecorderBuilder getJMXRecorderBuilder() {
		return jmxRecorderBuilder;
	}

	@Override
	public MRuleExecutionSetMxBean getMXBean() {
		return mxbean;
	}

	@Override
	public MRuleExecutionSetNotificationEmitter getNotificationEmitter() {
		return notificationEmitter;
	}

	private static class MRuleExecutionSetMxBeanImpl implements MRuleExecutionSetMxBean {

		private static final long serialVersionUID = 1L;

		/**
		 * Holds one phase's counters. lastTime, lastDate and lastFailedDate stay at -1 until a run
		 * is recorded. totalTime and lastTime are in the units of the nano readings passed in,
		 * nanoseconds on the default System.nanoTime path. The dates are wall-clock milliseconds
		 * from TimerUtil.toMilli.
		 */
		private final static class Stats implements Serializable {
			private static final long serialVersionUID = 1L;
			private final AtomicInteger totalCount = new AtomicInteger();
			private final AtomicInteger totalFailedCount = new AtomicInteger();
			private final AtomicLong totalTime = new AtomicLong();
			private volatile long lastTime = -1;
			private volatile long lastDate = -1;
			private volatile long lastFailedDate = -1;

			/**
			 * Puts every field back to its constructed value: the counts and total go to 0, and
			 * the last-run values go to the -1 marker meaning nothing recorded.
			 */
			private void reset() {
				totalCount.set(0);
				totalFailedCount.set(0);
				totalTime.set(0);
				lastTime = -1;
				lastDate = -1;
				lastFailedDate = -1;
			}
		}

		private final Stats compilation = new Stats();
		private final Stats optimization = new Stats();
		private final Stats execution = new Stats();
		/**
		 * Written by the notification emitter and read by every recorder's sendNotification. The
		 * copy-on-write list lets sending iterate a snapshot while other threads add or remove
		 * registrations.
		 */
		private final CopyOnWriteArrayList<ListenerInfo> listeners = new CopyOnWriteArrayList<ListenerInfo>();

		@Override
		public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception {
			return name;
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
		public void reset() {
			resetCompilation();
			resetOptimization();
			resetExecution();
		}

		@Override
		public void resetCompilation() {
			compilation.reset();
		}

		@Override
		public void resetOptimization() {
			optimization.reset();
		}

		@Override
		public void resetExecution() {
			execution.reset();
		}

		@Override
		public int getTotalCompilationCount() {
			return compilation.totalCount.get();
		}

		@Override
		public int getTotalFailedCompilationCount() {
			return compilation.totalFailedCount.get();
		}

		@Override
		public long getTotalCompilationTime() {
			return compilation.totalTime.get();
		}

		/**
		 * Reads the latest run's duration as written by JMXRecorderImpl.update, or -1 when nothing
		 * has been recorded since construction or the last reset; the other last-value getters
		 * follow the same rule.
		 */
		@Override
		public long getLastCompilationTime() {
			return compilation.lastTime;
		}

		@Override
		public long getLastCompilationDate() {
			return compilation.lastDate;
		}

		@Override
		public long getLastFailedCompilationDate() {
			return compilation.lastFailedDate;
		}

		@Override
		public int getTotalOptimizationCount() {
			return optimization.totalCount.get();
		}

		@Override
		public int getTotalFailedOptimizationCount() {
			return optimization.totalFailedCount.get();
		}

		@Override
		public long getTotalOptimizationTime() {
			return optimization.totalTime.get();
		}

		@Override
		public long getLastOptimizationTime() {
			return optimization.lastTime;
		}

		@Override
		public long getLastOptimizationDate() {
			return optimization.lastDate;
		}

		@Override
		public long getLastFailedOptimizationDate() {
			return optimization.lastFailedDate;
		}

		@Override
		public int getTotalExecutionCount() {
			return execution.totalCount.get();
		}

		@Override
		public int getTotalFailedExecutionCount() {
			return execution.totalFailedCount.get();
		}

		@Override
		public long getTotalExecutionTime() {
			return execution.totalTime.get();
		}

		@Override
		public long getLastExecutionTime() {
			return execution.lastTime;
		}

		@Override
		public long getLastExecutionDate() {
			return execution.lastDate;
		}

		@Override
		public long getLastFailedExecutionDate() {
			return execution.lastFailedDate;
		}

	}

	private class MRuleExecutionSetNotificationEmitterImpl implements MRuleExecutionSetNotificationEmitter {

		@Override
		public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) {
			// Adding the same listener, filter and handback twice creates two entries, so that
			// listener is notified twice per run.
			mxbean.listeners.add(new ListenerInfo(listener, filter, handback));
		}

		@Override
		public void removeNotificationListener(NotificationListener listener) throws ListenerNotFoundException {
			// Matches by listener alone. Each list entry's equals is handed the wildcard, and
			// ListenerInfo.equals then compares listeners only, so every registration of this
			// listener is dropped whatever its filter or handback. The exception is thrown only
			// when nothing matched.
			if (!mxbean.listeners.removeAll(Collections.singleton(new WildcardListenerInfo(listener)))) {
				throw new ListenerNotFoundException("Listener not registered");
			}
		}

		@Override
		public void removeNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) throws ListenerNotFoundException {
			// Needs an exact match on listener, filter and handback, and removes only the first
			// such entry when the same triple was added more than once.
			if (!mxbean.listeners.remove(new ListenerInfo(listener, filter, handback))) {
				throw new ListenerNotFoundException("Listener not registered");
			}
		}

		@Override
		public MBeanNotificationInfo[] getNotificationInfo() {
			return new MBeanNotificationInfo[] { Constants.NOTIFICATION_INFO };
		}

	}

	/**
	 * Each begin method binds a new recorder to one phase and that phase's Stats. The variants
	 * without nano start the clock at System.nanoTime. The others take a caller's start reading,
	 * which must come from the same clock, because durations subtract it and toMilli maps readings
	 * against INIT_NANO.
	 */
	private class JMXRecorderBuilderImpl implements JMXRecorderBuilder {
		@Override
		public JMXRecorder beginCompilation(MRuleExecutionSetMetadata metadata) {
			return new JMXRecorderImpl(metadata, Phase.COMPILE, mxbean.compilation);
		}

		@Override
		public JMXRecorder beginOptimization(MRuleExecutionSetMetadata metadata) {
			return new JMXRecorderImpl(metadata, Phase.OPTIMIZE, mxbean.optimization);
		}

		@Override
		public JMXRecorder beginExecution(MRuleExecutionSetMetadata metadata) {
			return new JMXRecorderImpl(metadata, Phase.EXECUTE, mxbean.execution);
		}

		@Override
		public JMXRecorder beginCompilation(MRuleExecutionSetMetadata metadata, final long nano) {
			return new JMXRecorderImpl(metadata, nano, Phase.COMPILE, mxbean.compilation);
		}

		@Override
		public JMXRecorder beginOptimization(MRuleExecutionSetMetadata metadata, final long nano) {
			return new JMXRecorderImpl(metadata, nano, Phase.OPTIMIZE, mxbean.optimization);
		}

		@Override
		public JMXRecorder beginExecution(MRuleExecutionSetMetadata metadata, final long nano) {
			return new JMXRecorderImpl(metadata, nano, Phase.EXECUTE, mxbean.execution);
		}

		private class JMXRecorderImpl implements JMXRecorder {

			/**
			 * Duration is end reading minus this value; for example, a start of 1,000 and an end
			 * of 4,500 records 3,500.
			 */
			long nanoStart;
			final MRuleExecutionSetMetadata metadata;
			final Phase phase;
			final MRuleExecutionSetMxBeanImpl.Stats stats;

			public JMXRecorderImpl(final MRuleExecutionSetMetadata metadata, final Phase phase, final MRuleExecutionSetMxBeanImpl.Stats stats) {
				this(metadata, System.nanoTime(), phase, stats);
			}

			public JMXRecorderImpl(final MRuleExecutionSetMetadata metadata, final long nanoStart, final Phase phase, final MRuleExecutionSetMxBeanImpl.Stats stats) {
				this.nanoStart = nanoStart;
				this.metadata = metadata;
				this.phase = phase;
				this.stats = stats;
			}

			@Override
			public void success() {
				success(System.nanoTime());
			}

			@Override
			public void success(long nano) {
				// The end reading yields both the duration and, through toMilli, the wall-clock
				// date of the run. Stats are updated before any listener is called.
				sendNotification(update(nano, TimerUtil.toMilli(nano)), true);
			}

			@Override
			public void failure() {
				failure(System.nanoTime());
			}

			/**
			 * Failures also pass through update, so totalCount and totalTime include failed runs and
			 * totalFailedCount is a subset of totalCount.
			 */
			@Override
			public void failure(long nano) {
				long curDate = TimerUtil.toMilli(nano);
				long duration = update(nano, curDate);
				stats.totalFailedCount.incrementAndGet();
				stats.lastFailedDate = curDate;
				sendNotification(duration, false);
			}

			/**
			 * Shared by success and failure: stores the duration as lastTime, adds it to totalTime
			 * and counts the run.
			 */
			private long update(long nano, long curDate) {
				long duration = nano - nanoStart;
				stats.lastTime = duration;
				stats.lastDate = curDate;
				stats.totalTime.addAndGet(duration);
				stats.totalCount.incrementAndGet();
				return duration;
			}

			private void sendNotification(long duration, boolean success) {
				// Skips building the notification when nobody is listening. One notification
				// object is handed to every listener, and a null filter means that listener
				// receives every notification.
				if (!mxbean.listeners.isEmpty()) {
					MRuleExecutionSetMXNotification notification = new MRuleExecutionSetMXNotification(phase.name(), metadata, duration, success);

					for (ListenerInfo info : mxbean.listeners) {
						if (info.filter != null) {
							if (!info.filter.isNotificationEnabled(notification)) {
								continue;
							}
						}
						info.listener.handleNotification(notification, info.handback);
					}
				}
			}
		}
	}

	/**
	 * One registration. Equality compares all three fields, except against a WildcardListenerInfo,
	 * where only the listener counts.
	 */
	private static class ListenerInfo {
		NotificationListener listener;
		NotificationFilter filter;
		Object handback;

		ListenerInfo(NotificationListener listener, NotificationFilter filter, Object handback) {
			this.listener = listener;
			this.filter = filter;
			this.handback = handback;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof ListenerInfo)) {
				return false;
			}

			ListenerInfo other;

			if ((other = (ListenerInfo) o) instanceof WildcardListenerInfo) {
				return MBeanUtils.eq(other.listener, listener);
			}

			if (MBeanUtils.eq(other.listener, listener) && MBeanUtils.eq(other.filter, filter) && MBeanUtils.eq(other.handback, handback)) {
				return true;
			}

			return false;
		}

		@Override
		public int hashCode() {
			// Hashes only the listener so that entries equal under the listener-only wildcard
			// match also share a hash code.
			return MBeanUtils.computeHashCode(listener);
		}
	}

	/**
	 * Removal key carrying just a listener. Its equals passes the comparison to the other object's
	 * equals, so ListenerInfo.equals applies the listener-only rule.
	 */
	private static class WildcardListenerInfo extends ListenerInfo {
		WildcardListenerInfo(NotificationListener listener) {
			super(listener, null, null);
		}

		@Override
		public boolean equals(Object o) {
			if (o == null) {
				return false;
			}

			if (o.equals(this)) {
				return true;
			}

			return false;
		}

		@Override
		public int hashCode() {
			return super.hashCode();
		}
	}

	/**
	 * Maps System.nanoTime readings onto wall-clock milliseconds using one pair of readings taken
	 * when the class initialises, so later dates follow the monotonic clock.
	 */
	private static final class TimerUtil {
		private static final long INIT_MILLI = System.currentTimeMillis();
		private static final long INIT_NANO = System.nanoTime();

		/**
		 * Example: with INIT_MILLI 1000 and INIT_NANO 5,000,000, a reading of 8,000,000 gives 1000
		 * + 3,000,000 / 1,000,000 = 1003; the division drops sub-millisecond remainders.
		 */
		private final static long toMilli(long nano) {
			return INIT_MILLI + ((nano - INIT_NANO) / 1000000L);
		}
	}

}
