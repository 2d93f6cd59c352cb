/*
 * Lists the three article categories: food, electronics and decoration.
 */
package com.dalnevan.mrules.demos.eshop.model;

public enum ArticleType {
	FOOD, ELECTRONIC, DECORATION
}
