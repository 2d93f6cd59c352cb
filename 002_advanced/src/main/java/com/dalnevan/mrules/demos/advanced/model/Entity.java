/*
 * Plain data holder that the rules read and write. searchList, numberList, sysCommand and myString
 * are inputs filled by the tests. searchValues, numberResult and myStringResults are checked after
 * execution.
 */
package com.dalnevan.mrules.demos.advanced.model;

import java.util.List;

public class Entity {

    private List<SearchEntity> searchList;

    private List<Object> numberList;

    private String sysCommand;
    
    private String myString;

    private List<String> searchValues;

    /**
     * Doubles, compared by the test with the second column of its rounding table.
     */
    private List<Double> numberResult;
    
    private String[] myStringResults;

    public String[] getMyStringResults() {
		return myStringResults;
	}

	public void setMyStringResults(String[] myStringResults) {
		this.myStringResults = myStringResults;
	}

	public List<SearchEntity> getSearchList() {
		return searchList;
	}

	/**
	 * Stores the given list itself, so later adds through getSearchList change this entity.
	 */
	public void setSearchList(List<SearchEntity> searchedList) {
		this.searchList = searchedList;
	}

	public List<String> getSearchValues() {
		return searchValues;
	}

	public void setSearchValues(List<String> searchValues) {
		this.searchValues = searchValues;
	}

	public List<Object> getNumberList() {
		return numberList;
	}

	public void setNumberList(List<Object> numberList) {
		this.numberList = numberList;
	}

	public List<Double> getNumberResult() {
		return numberResult;
	}

	public void setNumberResult(List<Double> numberResult) {
		this.numberResult = numberResult;
	}

	public String getSysCommand() {
		return sysCommand;
	}

	public void setSysCommand(String sysCommand) {
		this.sysCommand = sysCommand;
	}

	public String getMyString() {
		return myString;
	}

	public void setMyString(String myString) {
		this.myString = myString;
	}
	
	/**
	 * Ignores every field and always returns null, exposing a property whose value is always null.
	 */
	public String getMyNullString() {
		return null;
	}
}
