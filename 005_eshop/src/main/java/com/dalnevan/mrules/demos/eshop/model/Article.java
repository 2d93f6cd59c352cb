package com.dalnevan.mrules.demos.eshop.model;

/**
 * An article of a command: name, type and net price. The VAT rate, in percent, is set from the
 * type.
 */
public class Article {
	private String name;
	private ArticleType type;
	private double price;
	private double vat;

	public Article(String name, ArticleType type, double price) {
		this.name = name;
		this.type = type;
		this.price = price;
	}

	public ArticleType getType() {
		return this.type;
	}

	public double getPrice() {
		return this.price;
	}

	public double getVat() {
		return this.vat;
	}

	public void setVat(double vat) {
		this.vat = vat;
	}
}
