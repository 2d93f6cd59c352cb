/*
 * Builds the fixture beans for the rule tests. Each fixture starts from one valid base measure and
 * changes a field or two to break a rule. It then records the errors, blocking count and air
 * quality expected in return. Some fixtures build on others and so inherit their changes and
 * expected errors, since addExpectedError appends to the existing list.
 */
package com.dalnevan.mrules.droolsfight.tests;

import com.dalnevan.mrules.droolsfight.beans.MeasureBean;
import com.dalnevan.mrules.droolsfight.beans.MeasureData;
import com.dalnevan.mrules.droolsfight.beans.MeasureError;
import com.dalnevan.mrules.droolsfight.beans.SampleData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class PrepareBeans {

	/**
	 * Returns a new list of the seventeen fixtures, each built afresh, in the order listed.
	 */
	public static List<MeasureBean> getAllBeans() {
		List<MeasureBean> ret = new ArrayList<>();
		ret.add(passingGood());
		ret.add(passingMedium());
		ret.add(passingBad());
		ret.add(datesKo1());
		ret.add(datesKo2());
		ret.add(locationKo1());
		ret.add(locationKo2());
		ret.add(contactsKo1());
		ret.add(contactsKo2());
		ret.add(samplesKo1());
		ret.add(samplesKo2());
		ret.add(samplesKo3());
		ret.add(samplesKo4());
		ret.add(samplesKo5());
		ret.add(samplesKo6());
		ret.add(multipleKo1());
		ret.add(multipleKo2());

		return ret;
	}
	
    /**
     * The base measure is valid: the end date is the current time and the start date seven days
     * earlier, with two contacts, five samples at frequency H, and two pollutants, NO2 and CO2.
     * Its expected outcome is no blocking error and GOOD.
     */
    private static MeasureBean testBase() {
        MeasureData md = new MeasureData();
        Calendar c = Calendar.getInstance();
        md.setEndDate(c.getTime());
        c.add(Calendar.DAY_OF_MONTH, -7);
        md.setStartDate(c.getTime());
        md.setLocation("Address and Town");
        md.setContacts(new HashSet<String>());
        md.getContacts().add("addr1@domain1.ext");
        md.getContacts().add("addr2@domain2.ext");
        md.setNumberOfSamples(5);
        md.setFrequency("H");
        md.setSampleData(new HashMap<String, SampleData>());
        md.getSampleData().put("NO2",
        		new SampleData("NO2", 0.0035));
        md.getSampleData().put("CO2",
        		new SampleData("CO2", 0.00015));
        MeasureBean mb = new MeasureBean(md);
        mb.setExpectedNbBlocking(0);
        mb.setExpectedAirQuality("GOOD");
        return mb;
    }
	
	
	public static MeasureBean passingGood() {
		MeasureBean mb = testBase();
		return mb;
	}
	
	/**
	 * Adding PM10 as a third pollutant moves the expected label from GOOD to MEDIUM without any
	 * error.
	 */
	public static MeasureBean passingMedium() {
		MeasureBean mb = testBase();
		mb.getMeasure().getSampleData().put("PM10",
        		new SampleData("PM10", 0.012));
        mb.setExpectedAirQuality("MEDIUM");
        return mb;
	}
	
	/**
	 * Built on passingMedium, so the measure carries four pollutants (NO2, CO2, PM10, SO2) and the
	 * expected label becomes BAD.
	 */
	public static MeasureBean passingBad() {
		MeasureBean mb = passingMedium();
		mb.getMeasure().getSampleData().put("SO2",
        		new SampleData("SO2", 0.043));
        mb.setExpectedAirQuality("BAD");
        return mb;
	}
	
	/**
	 * Each blocking fixture expects a null air quality, while non-blocking ones keep the base
	 * GOOD.
	 */
	public static MeasureBean datesKo1() {
		MeasureBean mb = testBase();
		mb.getMeasure().setEndDate(null);
		mb.addExpectedError(new MeasureError("DatesOk", "Dates are not present.", true));
		mb.setExpectedNbBlocking(1);
		mb.setExpectedAirQuality(null);
        return mb;
	}
	
	/**
	 * A fresh calendar moved seven days ahead puts the start date about seven days after the base
	 * end date, so the end precedes the start.
	 */
	public static MeasureBean datesKo2() {
		MeasureBean mb = testBase();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, +7);
		mb.getMeasure().setStartDate(c.getTime());
		mb.addExpectedError(new MeasureError("DatesOk", "End date before start date.", true));
		mb.setExpectedNbBlocking(1);
		mb.setExpectedAirQuality(null);
        return mb;
	}
	
	public static MeasureBean locationKo1() {
		MeasureBean mb = testBase();
		mb.getMeasure().setLocation(null);
		mb.addExpectedError(new MeasureError("LocationOk", "Location is not present.", true));
		mb.setExpectedNbBlocking(1);
		mb.setExpectedAirQuality(null);
        return mb;
	}
	
	/**
	 * An empty location is expected to fail with the same message as a null one.
	 */
	public static MeasureBean locationKo2() {
		MeasureBean mb = testBase();
		mb.getMeasure().setLocation("");
		mb.addExpectedError(new MeasureError("LocationOk", "Location is not present.", true));
		mb.setExpectedNbBlocking(1);
		mb.setExpectedAirQuality(null);
        return mb;
	}
	
	/**
	 * Contact errors are non-blocking, so the expected count stays 0 and the base GOOD label is
	 * kept.
	 */
	public static MeasureBean contactsKo1() {
		MeasureBean mb = testBase();
		mb.getMeasure().setContacts(null);
		mb.addExpectedError(new MeasureError("ContactsOk", "Contacts are not present.", false));
        return mb;
	}
	
	public static MeasureBean contactsKo2() {
		MeasureBean mb = testBase();
		mb.getMeasure().getContacts().add("incorrect.email.address");
		mb.addExpectedError(new MeasureError("ContactsOk", "Invalid contact.", false));
        return mb;
	}
	
	
	/**
	 * A negative count here and a count of 15 in samplesKo2 are both expected to be rejected as
	 * blocking.
	 */
	public static MeasureBean samplesKo1() {
		MeasureBean mb = testBase();
		mb.getMeasure().setNumberOfSamples(-2);
		mb.addExpectedError(new MeasureError("SamplesOk", "Incorrect number of samples.", true));
		mb.setExpectedNbBlocking(1);
		mb.setExpectedAirQuality(null);
        return mb;
	}
	
	public static MeasureBean samplesKo2() {
		MeasureBean mb = testBase();
		mb.getMeasure().setNumberOfSamples(15);
		mb.addExpectedError(new MeasureError("SamplesOk", "Incorrect number of samples.", true));
		mb.setExpectedNbBlocking(1);
		mb.setExpectedAirQuality(null);
        return mb;
	}
	
	/**
	 * A missing or unknown frequency gives a non-blocking error, so count and label keep their
	 * base values.
	 */
	public static MeasureBean samplesKo3() {
		MeasureBean mb = testBase();
		mb.getMeasure().setFrequency(null);
		mb.addExpectedError(new MeasureError("SamplesOk", "Incorrect frequency value.", false));
        return mb;
	}
	
	public static MeasureBean samplesKo4() {
		MeasureBean mb = testBase();
		mb.getMeasure().setFrequency("T");
		mb.addExpectedError(new MeasureError("SamplesOk", "Incorrect frequency value.", false));
        return mb;
	}
	
	/**
	 * Clearing the map leaves zero pollutants, below the range the message states.
	 */
	public static MeasureBean samplesKo5() {
		MeasureBean mb = testBase();
		mb.getMeasure().getSampleData().clear();
		mb.addExpectedError(new MeasureError("SamplesOk", "Between 1 and 5 pollutants can be measured.", true));
		mb.setExpectedNbBlocking(1);
		mb.setExpectedAirQuality(null);
        return mb;
	}
	
	/**
	 * INCORRECT is not in MeasureBean's default pollutant set, so this third, unknown entry is
	 * expected to block.
	 */
	public static MeasureBean samplesKo6() {
		MeasureBean mb = testBase();
		mb.getMeasure().getSampleData().put("INCORRECT",
        		new SampleData("INCORRECT", 1.0));
		mb.addExpectedError(new MeasureError("SamplesOk", "Incorrect pollutant type.", true));
		mb.setExpectedNbBlocking(1);
		mb.setExpectedAirQuality(null);
        return mb;
	}

	/**
	 * Starts from locationKo2, so it already expects the empty-location error; the unknown
	 * pollutant adds a second blocking error, giving a count of 2.
	 */
	public static MeasureBean multipleKo1() {
		MeasureBean mb = locationKo2();
		mb.getMeasure().getSampleData().put("INCORRECT",
        		new SampleData("INCORRECT", 1.0));
		mb.addExpectedError(new MeasureError("SamplesOk", "Incorrect pollutant type.", true));
		
		mb.setExpectedNbBlocking(2);
		mb.setExpectedAirQuality(null);
        return mb;
	}
	/**
	 * The added invalid contact is non-blocking, so three errors are expected while the blocking
	 * count stays 2.
	 */
	public static MeasureBean multipleKo2() {
		MeasureBean mb = multipleKo1();
		mb.getMeasure().getContacts().add("incorrect.email.address");
		mb.addExpectedError(new MeasureError("ContactsOk", "Invalid contact.", false));
        
		mb.setExpectedNbBlocking(2);
		mb.setExpectedAirQuality(null);
        return mb;
	}
	
	
	
}
