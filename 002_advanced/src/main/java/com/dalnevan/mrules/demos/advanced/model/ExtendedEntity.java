/*
 * Subclass of Entity that adds one nested-object property, extendedField, whose static inner type
 * ExtendedSubClass holds a single string.
 */
package com.dalnevan.mrules.demos.advanced.model;

public class ExtendedEntity extends Entity {

    public static class ExtendedSubClass {
    	private String extendedSubField;

		public String getExtendedSubField() {
			return extendedSubField;
		}

		public void setExtendedSubField(String extendedSubField) {
			this.extendedSubField = extendedSubField;
		}
    }
	
    /**
     * prepareExtEntity never sets it, so it stays null in the tests.
     */
    private ExtendedSubClass extendedField;

	public ExtendedSubClass getExtendedField() {
		return extendedField;
	}

	public void setExtendedField(ExtendedSubClass extendedField) {
		this.extendedField = extendedField;
	}
	
}
