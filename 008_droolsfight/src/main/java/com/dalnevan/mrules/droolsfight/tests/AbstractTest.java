/*
 * Logs a measure bean's obtained and expected results, then fails the current JUnit test at the
 * first mismatch in error list, blocking count or air quality.
 */
package com.dalnevan.mrules.droolsfight.tests;

import com.dalnevan.log.Log;
import com.dalnevan.mrules.droolsfight.beans.MeasureBean;

import org.junit.Assert;

public class AbstractTest {

	
	protected void checkResult(Log log, MeasureBean data, int idx) {
		log.debug("idx:  " + idx);
		log.debug("results:  " + data.getErrors());
		log.debug("expected: " + data.getExpectedErrors());
		log.debug("nbBlocking: expected : " + data.getExpectedNbBlocking() + " - obtained " + data.getNbBlocking());
        log.debug("airQuality: expected : " + data.getExpectedAirQuality() + " - obtained " + data.getAirQuality());
        log.debug("");
        
        
        // A null list counts as empty, so a bean with no obtained errors matches one with no
        // expected errors whether either list is null or empty.
        int len = data.getErrors() == null ? 0 : data.getErrors().size();
        int explen = data.getExpectedErrors() == null ? 0 : data.getExpectedErrors().size();
        if (len != explen) {
            Assert.fail("Obtained errors do not match with expected (idx: " + idx + ") :\n" +
            		" Expected: " + data.getExpectedErrors() +
            		" Obtained:  " + data.getErrors() );
				
        }
        // Because the sizes are equal, a positive len means both lists are non-null here; mutual
        // containsAll then checks for the same elements in any order, using MeasureError.equals.
        if (len > 0 && 
        		( !data.getErrors().containsAll(data.getExpectedErrors()) ||
        		  !data.getExpectedErrors().containsAll(data.getErrors()) ) ) {
            Assert.fail("Obtained errors do not match with expected (idx: " + idx + ") :\n" +
            		" Expected: " + data.getExpectedErrors() +
            		" Obtained:  " + data.getErrors());
        }
        
        
        Assert.assertEquals("The error count do not match expected value (idx: " + idx + ") :\n",
        		data.getExpectedNbBlocking(),
        		data.getNbBlocking());
        // assertEquals passes on two nulls, so fixtures expecting no air quality match a null
        // result.
        Assert.assertEquals("The air quality index do not match expected value (idx: " + idx + ") :\n",
        		data.getExpectedAirQuality(),
        		data.getAirQuality());
	}
	
}
