/*
 * Pairs one pollutant code with its measured concentration in ppm; the value is a boxed Double and
 * so may be null.
 */
package com.dalnevan.mrules.droolsfight.beans;

public class SampleData {

	
		/**
		 * Fixtures also use this code as the key under which the sample is put in the measure's
		 * map.
		 */
		private String pollutantType;
		private Double measuredPpm;

		public SampleData(String pollutantType, Double measuredPpm) {
			super();
			this.pollutantType = pollutantType;
			this.measuredPpm = measuredPpm;
		}

		public String getPollutantType() {
			return pollutantType;
		}

		public void setPollutantType(String pollutantType) {
			this.pollutantType = pollutantType;
		}

		public Double getMeasuredPpm() {
			return measuredPpm;
		}

		public void setMeasuredPpm(Double measuredPpm) {
			this.measuredPpm = measuredPpm;
		}
		
	}
