package com.dalnevan.mrules.demos.eshop.model;

/**
 * One past command of a customer: how many articles and the final amount.
 */
public class CommandHistory {
	private int numberOfArticles;
	/**
	 * Held as a double, so summed amounts can carry binary rounding.
	 */
	private double finalAmount;

	/**
	 * Leaves both fields at zero until the setters fill them.
	 */
	public CommandHistory() {
	}

	public CommandHistory(int numberOfArticles, double finalAmount) {
		this.numberOfArticles = numberOfArticles;
		this.finalAmount = finalAmount;
	}

	/**
	 * Get the numberOfArticles
	 * 
	 * @return the numberOfArticles
	 */
	public int getNumberOfArticles() {
		return this.numberOfArticles;
	}

	/**
	 * Set the numberOfArticles
	 * 
	 * @param numberOfArticles
	 *            the numberOfArticles to set
	 */
	public void setNumberOfArticles(int numberOfArticles) {
		this.numberOfArticles = numberOfArticles;
	}

	/**
	 * Get the finalAmount
	 * 
	 * @return the finalAmount
	 */
	public double getFinalAmount() {
		return this.finalAmount;
	}

	/**
	 * Set the finalAmount
	 * 
	 * @param finalAmount
	 *            the finalAmount to set
	 */
	public void setFinalAmount(double finalAmount) {
		this.finalAmount = finalAmount;
	}
}
