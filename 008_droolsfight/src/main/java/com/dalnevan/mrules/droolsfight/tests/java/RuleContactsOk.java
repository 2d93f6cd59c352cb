package com.dalnevan.mrules.droolsfight.tests.java;

import com.dalnevan.mrules.droolsfight.beans.MeasureBean;
import com.dalnevan.mrules.droolsfight.beans.MeasureError;

public class RuleContactsOk implements IRule {

	/**
	 * What an e-mail address looks like: a local part, '@', a domain with at least one dot. The
	 * DRL rule uses the same expression.
	 */
	private static final String EMAIL = "[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+[.][A-Za-z]+";
	
	public void test(MeasureBean data) {
		// Both errors are non-blocking. A missing or empty contact set is reported once, and so is
		// a set holding one or more contacts that are no e-mail address.
		if (data.getMeasure().getContacts() == null || data.getMeasure().getContacts().isEmpty()) {
			data.addError(new MeasureError("ContactsOk", "Contacts are not present.", false));
		} else {
			for (String contact : data.getMeasure().getContacts()) {
				if (contact == null || !contact.matches(EMAIL)) {
					data.addError(new MeasureError("ContactsOk", "Invalid contact.", false));
					break;
				}
			}
		}
	}

}
