/*
 * Three customer tiers, declared STANDARD, then SILVER, then GOLD.
 */
package com.dalnevan.mrules.demos.eshop.model;

public enum CustomerLevel {
	STANDARD, SILVER, GOLD
}
