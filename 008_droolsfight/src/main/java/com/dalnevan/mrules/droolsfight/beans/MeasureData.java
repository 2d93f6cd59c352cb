/*
 * Bean for one measure as received, before any check runs: its period, location, contact
 * addresses, sample count and frequency, and the samples keyed by pollutant type. Each accessor
 * reads or writes one field, and the dates and collections are kept as the same objects passed in.
 */
package com.dalnevan.mrules.droolsfight.beans;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * The measure as received: its period, place, contacts and the samples taken, keyed by pollutant
 * type.
 */
public class MeasureData {
	
	private Date startDate;
	private Date endDate;
	private String location;
	/**
	 * May be null, empty, or hold entries that are not e-mail addresses; the contacts rule reports
	 * the first two cases with one error and the last with another.
	 */
	private Set<String> contacts;
	/**
	 * Stored apart from sampleData, so nothing here keeps it equal to the map's size.
	 */
	private int numberOfSamples;
	private String frequency;
	private Map<String, SampleData> sampleData;
	
	/**
	 * Every field starts null or 0 until its setter is called.
	 */
	public MeasureData() {
		super();
	}
	
	public Date getStartDate() {
		return startDate;
	}
	
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	
	public Date getEndDate() {
		return endDate;
	}
	
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	
	public String getLocation() {
		return location;
	}
	
	public void setLocation(String location) {
		this.location = location;
	}
	
	public Set<String> getContacts() {
		return contacts;
	}
	
	public void setContacts(Set<String> contacts) {
		this.contacts = contacts;
	}
	
	public int getNumberOfSamples() {
		return numberOfSamples;
	}
	
	public void setNumberOfSamples(int numberOfSamples) {
		this.numberOfSamples = numberOfSamples;
	}
	
	public String getFrequency() {
		return frequency;
	}
	
	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}
	
	public Map<String, SampleData> getSampleData() {
		return sampleData;
	}
	
	public void setSampleData(Map<String, SampleData> sampleData) {
		this.sampleData = sampleData;
	}

}
