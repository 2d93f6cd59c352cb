/*
 * Runs four sample checks and adds a SamplesOk error for each one that fails, so one bean can get
 * up to four. Only the bad-frequency error is non-blocking.
 */
package com.dalnevan.mrules.droolsfight.tests.java;

import com.dalnevan.mrules.droolsfight.beans.MeasureBean;
import com.dalnevan.mrules.droolsfight.beans.MeasureError;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class RuleSamplesOk implements IRule {

	private static Set<String> FREQUENCIES = new HashSet<String>(Arrays.asList("M", "H", "D"));
	
	public void test(MeasureBean data) {
		// The sample count must lie within 1 to 10 inclusive.
		if (data.getMeasure().getNumberOfSamples() < 1 || data.getMeasure().getNumberOfSamples() > 10) {
			data.addError(new MeasureError("SamplesOk", "Incorrect number of samples.", true));
		}
		// Frequency must be exactly M, H or D; the match is case-sensitive.
		if (!FREQUENCIES.contains(data.getMeasure().getFrequency())) {
			data.addError(new MeasureError("SamplesOk", "Incorrect frequency value.", false));
		}
		if (data.getMeasure().getSampleData().size() < 1 || data.getMeasure().getSampleData().size() > 5) {
			data.addError(new MeasureError("SamplesOk", "Between 1 and 5 pollutants can be measured.", true));
		}
		// Every pollutant key in the sample data must be one of the bean's pollutant types; the
		// keys may be a subset.
		if (!data.getPollutantTypes().containsAll(data.getMeasure().getSampleData().keySet())) {
			data.addError(new MeasureError("SamplesOk", "Incorrect pollutant type.", true));
		}
	}

}
