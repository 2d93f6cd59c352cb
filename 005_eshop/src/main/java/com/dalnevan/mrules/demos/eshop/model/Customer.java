package com.dalnevan.mrules.demos.eshop.model;

import java.util.List;
import java.util.Map;

/**
 * Past commands, discount codes and level of a customer. Each field is null until set.
 */
public class Customer {
	private List<CommandHistory> history;
	/**
	 * The getter returns this same map instance, so changes made through it change the customer.
	 */
	private Map<String, Short> discounts;
	private CustomerLevel level;

	/**
	 * Get the discounts
	 * 
	 * @return the discounts
	 */
	public Map<String, Short> getDiscounts() {
		return this.discounts;
	}

	/**
	 * Set the discounts
	 * 
	 * @param discounts
	 *            the discounts to set
	 */
	public void setDiscounts(Map<String, Short> discounts) {
		this.discounts = discounts;
	}

	public List<CommandHistory> getHistory() {
		return this.history;
	}

	/**
	 * Set the history
	 * 
	 * @param commandHistory
	 *            the history to set
	 */
	public void setHistory(List<CommandHistory> commandHistory) {
		this.history = commandHistory;
	}

	public CustomerLevel getLevel() {
		return this.level;
	}

	/**
	 * Set the level
	 * 
	 * @param level
	 *            the level to set
	 */
	public void setLevel(CustomerLevel level) {
		this.level = level;
	}

}
