/*
 * Counts the blocking errors on the bean. Only when there are none and sample data exists, it
 * grades air quality from the measured ppm: above 0.02 is BAD, above 0.01 is MEDIUM, otherwise
 * GOOD.
 */
package com.dalnevan.mrules.droolsfight.tests.java;

import com.dalnevan.mrules.droolsfight.beans.MeasureBean;
import com.dalnevan.mrules.droolsfight.beans.MeasureError;
import com.dalnevan.mrules.droolsfight.beans.SampleData;

public class RuleFinalize implements IRule {

	public void test(MeasureBean data) {
		if (data.getErrors() != null) {
			int b = 0, size = data.getErrors().size();
			for (int i = 0; i < size; i++) {
				if (data.getErrors().get(i).isBlocking()) {
					b++;
				}
			}
			// When the error list is null the count is not updated.
			data.setNbBlocking(b);
		}
		if (data.getNbBlocking() == 0 && data.getMeasure().getSampleData() != null) {
			int quality = 0;
			for (SampleData sd : data.getMeasure().getSampleData().values()) {
				// Limits are strict, so exactly 0.02 gives MEDIUM. For readings 0.015 then 0.03,
				// quality goes to 1, then to 2, and the loop stops.
				if (sd.getMeasuredPpm() > 0.02) {
					quality = 2;
					break;
				} else if (quality == 0 && sd.getMeasuredPpm() > 0.01) {
					quality = 1;
				}
			}
			data.setAirQuality(quality == 0 ? "GOOD" : (quality == 1 ? "MEDIUM" : "BAD"));
		}
	}

}
