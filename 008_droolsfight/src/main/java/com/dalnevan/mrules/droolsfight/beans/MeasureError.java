/*
 * Describes one rule violation by rule name, message and blocking flag, with value equality over
 * all three fields so error lists can be compared by content.
 */
package com.dalnevan.mrules.droolsfight.beans;

import java.util.Objects;

public class MeasureError {
	
	private String rule;
	private String msg;
	private boolean blocking;
	
	public MeasureError() {
		super();
	}
	
	public MeasureError(String rule, boolean blocking) {
		super();
		this.rule = rule;
		this.blocking = blocking;
	}
	
	public MeasureError(String rule, String msg, boolean blocking) {
		super();
		this.rule = rule;
		this.msg = msg;
		this.blocking = blocking;
	}
	
	@Override
	public String toString() {
		// For example, rule DatesOk, message "Dates are not present." and blocking true render as
		// [DatesOk - blocking (Dates are not present.)].
		return new StringBuilder()
				.append('[')
				.append(rule)
				.append(" - ")
				.append(blocking ? "blocking " : "non blocking ")
				.append('(')
				.append(msg)
				.append(')')
				.append(']')
				.toString();
	}
	
	public String getRule() {
		return rule;
	}
	
	public void setRule(String rule) {
		this.rule = rule;
	}
	
	public String getMsg() {
		return msg;
	}
	
	public void setMsg(String msg) {
		this.msg = msg;
	}
	
	public boolean isBlocking() {
		return blocking;
	}
	
	public void setBlocking(boolean blocking) {
		this.blocking = blocking;
	}
	
	@Override
	public int hashCode() {
		// Multiplies a factor of 1 or 3 by the hashes of rule and msg; Objects.hashCode gives 0
		// for null, so any error with a null field hashes to 0, which stays consistent with
		// equals.
		return (blocking ? 1 : 3) * Objects.hashCode(rule) * Objects.hashCode(msg);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MeasureError) {
			return Objects.equals(rule, ((MeasureError) obj).rule) &&
					Objects.equals(msg, ((MeasureError) obj).msg) &&
					blocking == ((MeasureError) obj).blocking;
		}
		return false;
	}
	
}
