package com.dalnevan.mrules.jmx;

import com.dalnevan.mrules.base.MRuleExecutionSetMetadata;

import java.util.concurrent.atomic.AtomicLong;

import javax.management.Notification;

/**
 * Sent by a rule set MBean when a compilation, an optimization or an execution ends. Its type is
 * the name of the phase, its source the rule set's metadata.
 */
public class MRuleExecutionSetMXNotification extends Notification {

	private static final long serialVersionUID = 1L;

	private static final AtomicLong SEQUENCE = new AtomicLong();

	/** Duration of the phase, in nanoseconds. */
	private final long duration;

	private final boolean success;

	public MRuleExecutionSetMXNotification(String type, MRuleExecutionSetMetadata metadata, long duration, boolean success) {
		super(type, metadata, SEQUENCE.incrementAndGet(), System.currentTimeMillis(),
				type + (success ? " succeeded in " : " failed after ") + duration + " ns");
		this.duration = duration;
		this.success = success;
	}

	public long getDuration() {
		return duration;
	}

	public boolean isSuccess() {
		return success;
	}
}
