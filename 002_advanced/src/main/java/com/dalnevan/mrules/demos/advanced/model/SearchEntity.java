package com.dalnevan.mrules.demos.advanced.model;

/**
 * One criterion and its value in Entity.searchList; the criterion may be null.
 */
public class SearchEntity {

	private String criterion;

	private String value;

	public SearchEntity(String criterion, String value) {
		this.criterion = criterion;
		this.value = value;
	}

	public String getCriterion() {
		return criterion;
	}

	public void setCriterion(String criterion) {
		this.criterion = criterion;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
