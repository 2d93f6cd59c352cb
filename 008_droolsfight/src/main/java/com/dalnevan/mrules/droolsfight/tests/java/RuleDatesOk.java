/*
 * Adds a blocking DatesOk error when either measure date is missing, or when the end date falls
 * before the start date. Equal dates pass because before is strict.
 */
package com.dalnevan.mrules.droolsfight.tests.java;

import com.dalnevan.mrules.droolsfight.beans.MeasureBean;
import com.dalnevan.mrules.droolsfight.beans.MeasureError;

public class RuleDatesOk implements IRule {

	public void test(MeasureBean data) {
		if (data.getMeasure().getStartDate() == null
				|| data.getMeasure().getEndDate() == null) {
			data.addError(new MeasureError("DatesOk",
					"Dates are not present.", true));
		} else if (data.getMeasure().getEndDate().before(
				data.getMeasure().getStartDate())) {
			data.addError(new MeasureError("DatesOk",
					"End date before start date.", true));
		}
	}

}
