/*
 * Adds a blocking LocationOk error when the location is null or only whitespace, since trim leaves
 * such a string empty.
 */
package com.dalnevan.mrules.droolsfight.tests.java;

import com.dalnevan.mrules.droolsfight.beans.MeasureBean;
import com.dalnevan.mrules.droolsfight.beans.MeasureError;

public class RuleLocationOk implements IRule {

	public void test(MeasureBean data) {
		if (data.getMeasure().getLocation() == null || data.getMeasure().getLocation().trim().isEmpty()) {
			data.addError(new MeasureError("LocationOk", "Location is not present.", true));
		} 
	}

}
