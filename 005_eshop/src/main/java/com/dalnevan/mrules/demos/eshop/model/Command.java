/*
 * Bean for a basket's command, holding what was ordered and the amounts derived from it. It
 * computes nothing: each accessor reads or writes one field. Both arrays are stored and returned
 * as the same objects, so a change made through a returned array shows in the command.
 */
package com.dalnevan.mrules.demos.eshop.model;

/**
 * The command of a basket: articles, discount codes used, delivery, and the amounts computed from
 * them.
 */
public class Command {
	/**
	 * Null until set, so code walking the articles must allow for that.
	 */
	private Article[] articles;
	/**
	 * Kept as entered. An invalid code is flagged on the owning Basket through its error field,
	 * not here.
	 */
	private String[] usedDiscounts;
	private String deliveryCity;
	private String deliveryMode;
	/**
	 * Each amount is 0.0 until set. Nothing in this class ties the totals to one another or to the
	 * articles, so whatever sets them keeps them consistent.
	 */
	private double totalNetAmount;
	private double totalVat;
	private double totalAmount;
	private double totalDiscount;
	private double finalAmount;
	/**
	 * Starts false until set.
	 */
	private boolean specialDiscount;

	public Article[] getArticles() {
		return this.articles;
	}

	public void setArticles(Article[] articles) {
		this.articles = articles;
	}

	public String[] getUsedDiscounts() {
		return this.usedDiscounts;
	}

	public void setUsedDiscounts(String[] usedDiscounts) {
		this.usedDiscounts = usedDiscounts;
	}

	public String getDeliveryCity() {
		return this.deliveryCity;
	}

	public void setDeliveryCity(String deliveryCity) {
		this.deliveryCity = deliveryCity;
	}

	public String getDeliveryMode() {
		return this.deliveryMode;
	}

	public void setDeliveryMode(String deliveryMode) {
		this.deliveryMode = deliveryMode;
	}

	public double getTotalNetAmount() {
		return this.totalNetAmount;
	}

	public void setTotalNetAmount(double totalNetAmount) {
		this.totalNetAmount = totalNetAmount;
	}

	public double getTotalVat() {
		return this.totalVat;
	}

	public void setTotalVat(double totalVat) {
		this.totalVat = totalVat;
	}

	public double getTotalAmount() {
		return this.totalAmount;
	}

	public void setTotalAmount(double totalAmount) {
		this.totalAmount = totalAmount;
	}

	public double getTotalDiscount() {
		return this.totalDiscount;
	}

	public void setTotalDiscount(double totalDiscount) {
		this.totalDiscount = totalDiscount;
	}

	public double getFinalAmount() {
		return this.finalAmount;
	}

	public void setFinalAmount(double finalAmount) {
		this.finalAmount = finalAmount;
	}

	public boolean isSpecialDiscount() {
		return this.specialDiscount;
	}

	public void setSpecialDiscount(boolean specialDiscount) {
		this.specialDiscount = specialDiscount;
	}
}
