/*
 * Holds one measurement under check along with two groups of outcomes. The obtained group holds
 * the blocking count, the error list and the air quality label, and reset clears it so the bean
 * can be evaluated again. The expected group is filled in by test fixtures and compared against
 * the obtained one. Both error lists start null and are created on the first add, so readers must
 * treat null as no errors.
 */
package com.dalnevan.mrules.droolsfight.beans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MeasureBean {
	
	private MeasureData measure;
	
	private int nbBlocking;
	private List<MeasureError> errors;
	private String airQuality;
	
	private int expectedNbBlocking;
	private List<MeasureError> expectedErrors;
	private String expectedAirQuality;
	
	/**
	 * Pollutant codes accepted by default; the set is mutable and can be replaced through its
	 * setter.
	 */
	private Set<String> pollutantTypes = new HashSet<String>(Arrays.asList("PM10", "SO2", "CO2", "CO", "O3", "NO2"));
	
	
	public MeasureBean() {
		super();
	}
	
	public MeasureBean(MeasureData measure) {
		super();
		this.measure = measure;
	}
	
	/**
	 * Clears only the obtained outcomes; the measure, the expected values and the pollutant set
	 * are kept.
	 */
	public void reset() {
		nbBlocking = 0;
		errors = null;
		airQuality = null;
	}
	
	public MeasureData getMeasure() {
		return measure;
	}
	
	public void setMeasure(MeasureData measure) {
		this.measure = measure;
	}
	
	public List<MeasureError> getErrors() {
		return errors;
	}
	
	public void setErrors(List<MeasureError> errors) {
		this.errors = errors;
	}
	
	/**
	 * Creates the list lazily, so errors stays null until the first error is added or a list is
	 * set.
	 */
	public void addError(MeasureError error) {
		if (errors == null) {
			errors = new ArrayList<>();
		}
		errors.add(error);
	}
	
	public void addExpectedError(MeasureError error) {
		if (expectedErrors == null) {
			expectedErrors = new ArrayList<>();
		}
		expectedErrors.add(error);
	}
	
	public List<MeasureError> getExpectedErrors() {
		return expectedErrors;
	}
	
	public void setExpectedErrors(List<MeasureError> expectedErrors) {
		this.expectedErrors = expectedErrors;
	}
	
	public Set<String> getPollutantTypes() {
		return pollutantTypes;
	}
	
	public void setPollutantTypes(Set<String> pollutantTypes) {
		this.pollutantTypes = pollutantTypes;
	}
	
	public int getNbBlocking() {
		return nbBlocking;
	}
	
	public void setNbBlocking(int nbBlockink) {
		this.nbBlocking = nbBlockink;
	}
	
	public String getAirQuality() {
		return airQuality;
	}
	
	public void setAirQuality(String airQuality) {
		this.airQuality = airQuality;
	}
	
	public int getExpectedNbBlocking() {
		return expectedNbBlocking;
	}
	
	public void setExpectedNbBlocking(int expectedNbBlockink) {
		this.expectedNbBlocking = expectedNbBlockink;
	}
	
	public String getExpectedAirQuality() {
		return expectedAirQuality;
	}
	
	public void setExpectedAirQuality(String expectedAirQuality) {
		this.expectedAirQuality = expectedAirQuality;
	}

}
