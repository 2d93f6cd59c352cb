package com.dalnevan.mrules.demos.eshop.model;

/**
 * Rule input: a command and its customer. error is set when a used discount code is not valid;
 * shouldBeInError marks the baskets built to fail.
 */
public class Basket {
	private Command command;
	private Customer customer;
	private boolean shouldBeInError;
	private boolean error;

	public Command getCommand() {
		return this.command;
	}

	public void setCommand(Command command) {
		this.command = command;
	}

	public Customer getCustomer() {
		return this.customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public boolean isShouldBeInError() {
		return this.shouldBeInError;
	}

	public void setShouldBeInError(boolean shouldBeInError) {
		this.shouldBeInError = shouldBeInError;
	}

	public boolean isError() {
		return this.error;
	}

	public void setError(boolean error) {
		this.error = error;
	}
}
