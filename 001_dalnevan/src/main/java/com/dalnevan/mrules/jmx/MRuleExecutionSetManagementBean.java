/*
 * Defines the management side of a ruleset: a notification emitter, a read-only MXBean of counts,
 * durations and dates for the compile, optimize and execute phases with reset operations, and a
 * recorder builder that opens a recorder when a phase starts and closes it with success or
 * failure. Constants builds the static MBeanInfo describing those attributes, operations and
 * notifications by reflecting on the MXBean interface. JMXRecorderBuilderAggregate fans one phase
 * start out to several builders and returns one recorder that forwards the end to all of them with
 * a shared timestamp.
 */
package com.dalnevan.mrules.jmx;

import com.dalnevan.mrules.base.MRuleExecutionSetMetadata;
import com.dalnevan.mrules.context.Phase;

import java.io.Serializable;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanRegistration;
import javax.management.NotificationEmitter;

public interface MRuleExecutionSetManagementBean
{
	public MRuleExecutionSetNotificationEmitter getNotificationEmitter();
	
	public MRuleExecutionSetMxBean getMXBean();
	
	public JMXRecorderBuilder getJMXRecorderBuilder();
	
	/**
	 * Declares no members of its own and only gives the emitter a type specific to rulesets.
	 */
	public interface MRuleExecutionSetNotificationEmitter extends
		NotificationEmitter
	{
		
	}
	
	/**
	 * Per the attribute descriptions in Constants, times are in nanoseconds and dates in
	 * milliseconds since the epoch. MBeanRegistration lets an implementation receive the server's
	 * pre- and post-registration callbacks.
	 */
	public static interface MRuleExecutionSetMxBean extends Serializable,
		MBeanRegistration
	{
		int getTotalCompilationCount();
		
		int getTotalFailedCompilationCount();
		
		long getTotalCompilationTime();
		
		long getLastCompilationTime();
		
		long getLastCompilationDate();
		
		long getLastFailedCompilationDate();
		
		int getTotalOptimizationCount();
		
		int getTotalFailedOptimizationCount();
		
		long getTotalOptimizationTime();
		
		long getLastOptimizationTime();
		
		long getLastOptimizationDate();
		
		long getLastFailedOptimizationDate();
		
		int getTotalExecutionCount();
		
		int getTotalFailedExecutionCount();
		
		long getTotalExecutionTime();
		
		long getLastExecutionTime();
		
		long getLastExecutionDate();
		
		long getLastFailedExecutionDate();
		
		void reset();
		
		void resetCompilation();
		
		void resetOptimization();
		
		void resetExecution();
	}
	
	/**
	 * The long argument is a System.nanoTime reading for the phase's end. The aggregate's
	 * no-argument forms take that reading at the moment of the call.
	 */
	public interface JMXRecorder
	{
		void success();
		
		void failure();
		
		void success(long nano);
		
		void failure(long nano);
	}
	
	/**
	 * Each begin method starts timing one phase for a ruleset and returns the recorder that later
	 * receives success or failure. The nano argument is the start reading, which the aggregate's
	 * shorter forms take at the call.
	 */
	public interface JMXRecorderBuilder
	{
		JMXRecorder beginCompilation(MRuleExecutionSetMetadata metadata);
		
		JMXRecorder beginOptimization(MRuleExecutionSetMetadata metadata);
		
		JMXRecorder beginExecution(MRuleExecutionSetMetadata metadata);
		
		JMXRecorder beginCompilation(MRuleExecutionSetMetadata metadata,
			long nano);
		
		JMXRecorder beginOptimization(MRuleExecutionSetMetadata metadata,
			long nano);
		
		JMXRecorder beginExecution(MRuleExecutionSetMetadata metadata, long nano);
	}
	
	public static final class Constants
	{
		public static final MBeanNotificationInfo NOTIFICATION_INFO;
		
		public static final MBeanInfo MBEAN_INFO;
		
		static
		{
			try
			{
				// Each attribute passes null as its setter, so all are read-only, and each
				// attribute's type is taken from its getter. getDeclaredMethod throws if a name
				// here no longer matches a method of MRuleExecutionSetMxBean, so renaming a getter
				// without updating this string breaks class initialization.
				MBeanAttributeInfo[] attrs = new MBeanAttributeInfo[] {
					new MBeanAttributeInfo("TotalCompilationCount",
						"Total Compilation Count",
						MRuleExecutionSetMxBean.class
							.getDeclaredMethod("getTotalCompilationCount"),
						null),
					new MBeanAttributeInfo("TotalFailedCompilationCount",
						"Total Failed Compilation Count",
						MRuleExecutionSetMxBean.class
							.getDeclaredMethod("getTotalFailedCompilationCount"),
						null),
					new MBeanAttributeInfo("TotalCompilationTime",
						"Total Compilation Time in Nano Seconds",
						MRuleExecutionSetMxBean.class
							.getDeclaredMethod("getTotalCompilationTime"), null),
					new MBeanAttributeInfo("LastCompilationTime",
						"Last Compilation Time in Nano Seconds",
						MRuleExecutionSetMxBean.class
							.getDeclaredMethod("getLastCompilationTime"), null),
					new MBeanAttributeInfo("LastCompilationDate",
						"Last Compilation System Date in Milli Seconds from POSIX time",
						MRuleExecutionSetMxBean.class
							.getDeclaredMethod("getLastCompilationDate"), null),
					new MBeanAttributeInfo("LastFailedCompilationDate",
						"Last Failed Compilation System Date in Milli Seconds from POSIX time",
						MRuleExecutionSetMxBean.class
							.getDeclaredMethod("getLastFailedCompilationDate"),
						null),
					new MBeanAttributeInfo("TotalOptimizationCount",
						"Total Optimization Count",
						MRuleExecutionSetMxBean.class
							.getDeclaredMethod("getTotalOptimizationCount"),
						null),
					new MBeanAttributeInfo("TotalFailedOptimizationCount",
						"Total Failed Optimization Count",
						MRuleExecutionSetMxBean.class
							.getDeclaredMethod("getTotalFailedOptimizationCount"),
						null),
					new MBeanAttributeInfo("TotalOptimizationTime",
						"Total Optimization Time in Nano Seconds",
						MRuleExecutionSetMxBean.class
							.getDeclaredMethod("getTotalOptimizationTime"), null),
					new MBeanAttributeInfo("LastOptimizationTime",
						"Last Optimization Time in Nano Seconds",
						MRuleExecutionSetMxBean.class
							.getDeclaredMethod("getLastOptimizationTime"), null),
					new MBeanAttributeInfo("LastOptimizationDate",
						"Last Optimization System Date in Milli Seconds from POSIX time",
						MRuleExecutionSetMxBean.class
							.getDeclaredMethod("getLastOptimizationDate"), null),
					new MBeanAttributeInfo("LastFailedOptimizationDate",
						"Last Failed Optimization System Date in Milli Seconds from POSIX time",
						MRuleExecutionSetMxBean.class
							.getDeclaredMethod("getLastFailedOptimizationDate"),
						null),
					new MBeanAttributeInfo("TotalExecutionCount",
						"Total Execution Count",
						MRuleExecutionSetMxBean.class
							.getDeclaredMethod("getTotalExecutionCount"), null),
					new MBeanAttributeInfo("TotalFailedExecutionCount",
						"Total Failed Execution Count",
						MRuleExecutionSetMxBean.class
							.getDeclaredMethod("getTotalFailedExecutionCount"),
						null),
					new MBeanAttributeInfo("TotalExecutionTime",
						"Total Execution Time in Nano Seconds",
						MRuleExecutionSetMxBean.class
							.getDeclaredMethod("getTotalExecutionTime"), null),
					new MBeanAttributeInfo("LastExecutionTime",
						"Last Execution Time in Nano Seconds",
						MRuleExecutionSetMxBean.class
							.getDeclaredMethod("getLastExecutionTime"), null),
					new MBeanAttributeInfo("LastExecutionDate",
						"Last Execution System Date in Milli Seconds from POSIX time",
						MRuleExecutionSetMxBean.class
							.getDeclaredMethod("getLastExecutionDate"), null),
					new MBeanAttributeInfo("LastFailedExecutionDate",
						"Last Failed Execution System Date in Milli Seconds from POSIX time",
						MRuleExecutionSetMxBean.class
							.getDeclaredMethod("getLastFailedExecutionDate"),
						null) };
				// A null signature means no parameters. ACTION marks each reset as changing state
				// rather than only reading it.
				MBeanOperationInfo[] ops = new MBeanOperationInfo[] {
					new MBeanOperationInfo("reset",
						"Resets all data in this MBean to initial state.",
						null, "void", MBeanOperationInfo.ACTION),
					new MBeanOperationInfo("resetCompilation",
						"Resets all data related to compilation in this MBean to initial state.",
						null, "void", MBeanOperationInfo.ACTION),
					new MBeanOperationInfo("resetOptimization",
						"Resets all data related to optimization in this MBean to initial state.",
						null, "void", MBeanOperationInfo.ACTION),
					new MBeanOperationInfo("resetExecution",
						"Resets all data in related to execution this MBean to initial state.",
						null, "void", MBeanOperationInfo.ACTION) };
				// The notification types are the names of the three phases, so listeners can
				// filter by phase name. The notification class is given as
				// MRuleExecutionSetMXNotification.
				NOTIFICATION_INFO = new MBeanNotificationInfo(new String[] {
					Phase.COMPILE.name(), Phase.OPTIMIZE.name(),
					Phase.EXECUTE.name() },
					MRuleExecutionSetMXNotification.class.getName(),
					"MRules execution set notifications.");
				// The null argument means no constructors are advertised to management clients.
				MBEAN_INFO = new MBeanInfo(MRuleExecutionSetMxBean.class
					.getName(),
					"Management interface for MRules rulesets", attrs, null,
					ops, new MBeanNotificationInfo[] { NOTIFICATION_INFO });
			}
			catch(Exception ex)
			{
				// Any reflective failure aborts class initialization, so the first use of
				// Constants throws and every later use fails with NoClassDefFoundError.
				throw new ExceptionInInitializerError(ex);
			}
		}
		
		private Constants()
		{
			// not instantiable
		}
	}
	
	public static class JMXRecorderBuilderAggregate implements
		JMXRecorderBuilder
	{
		/**
		 * Delegates are kept in the order given, and each begin call visits them in that order.
		 */
		private JMXRecorderBuilder[] builders;
		
		public JMXRecorderBuilderAggregate(JMXRecorderBuilder... builders)
		{
			this.builders = builders;
		}
		
		@Override
		public JMXRecorder beginCompilation(MRuleExecutionSetMetadata metadata)
		{
			// One nanoTime reading is taken here and passed to every delegate, so all recorders
			// start from the same instant.
			return beginCompilation(metadata, System.nanoTime());
		}
		
		@Override
		public JMXRecorder beginOptimization(MRuleExecutionSetMetadata metadata)
		{
			return beginOptimization(metadata, System.nanoTime());
		}
		
		@Override
		public JMXRecorder beginExecution(MRuleExecutionSetMetadata metadata)
		{
			return beginExecution(metadata, System.nanoTime());
		}
		
		@Override
		public JMXRecorder beginCompilation(MRuleExecutionSetMetadata metadata,
			long nano)
		{
			// The returned recorder wraps one delegate recorder per builder, index for index. With
			// no builders it wraps an empty array, and success or failure do nothing. A builder
			// that throws stops the loop, and the recorders already begun are dropped.
			JMXRecorder[] recorders = new JMXRecorder[builders.length];
			for(int i = 0; i < builders.length; i++ )
			{
				recorders[i] = builders[i].beginCompilation(metadata, nano);
			}
			return new JMXRecorderAggregate(recorders);
		}
		
		@Override
		public JMXRecorder beginOptimization(MRuleExecutionSetMetadata metadata,
			long nano)
		{
			JMXRecorder[] recorders = new JMXRecorder[builders.length];
			for(int i = 0; i < builders.length; i++ )
			{
				recorders[i] = builders[i].beginOptimization(metadata, nano);
			}
			return new JMXRecorderAggregate(recorders);
		}
		
		@Override
		public JMXRecorder beginExecution(MRuleExecutionSetMetadata metadata,
			long nano)
		{
			JMXRecorder[] recorders = new JMXRecorder[builders.length];
			for(int i = 0; i < builders.length; i++ )
			{
				recorders[i] = builders[i].beginExecution(metadata, nano);
			}
			return new JMXRecorderAggregate(recorders);
		}
		
		/**
		 * Forwards one end reading to all delegates. For example, if the phase began at 1000 and
		 * ended at 6000, every delegate gets start 1000 and end 6000, so all of them see the same
		 * interval.
		 */
		private static class JMXRecorderAggregate implements JMXRecorder
		{
			private final JMXRecorder[] recorders;
			
			private JMXRecorderAggregate(JMXRecorder... recorders)
			{
				this.recorders = recorders;
			}
			
			@Override
			public void success()
			{
				success(System.nanoTime());
			}
			
			@Override
			public void failure()
			{
				failure(System.nanoTime());
			}
			
			@Override
			public void success(long nano)
			{
				// A delegate that throws stops the loop, so the later delegates are not told the
				// outcome.
				for(JMXRecorder recorder : recorders)
				{
					recorder.success(nano);
				}
			}
			
			@Override
			public void failure(long nano)
			{
				for(JMXRecorder recorder : recorders)
				{
					recorder.failure(nano);
				}
			}
		}
	}
}
