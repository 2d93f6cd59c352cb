/*
 * Mutable bean carrying three rule inputs (town, transportation mode, time) and three outputs
 * (repayment flag, type, amount) that the rules are expected to fill. Every property uses a
 * reference type, so each can be null, which the test uses to separate an unset result from false.
 */
package com.dalnevan.mrules.demos.employeetransportation.model;

public class Employee {

    private String town;
    private String transportationMode;
    /**
     * The test fills this from the text column with Integer.valueOf.
     */
    private Integer transportationTime;

    public String getTown() {
        return town;
    }

    public void setTown(final String town) {
        this.town = town;
    }

    public String getTransportationMode() {
        return transportationMode;
    }

    public void setTransportationMode(final String transportationMode) {
        this.transportationMode = transportationMode;
    }

    public Integer getTransportationTime() {
        return transportationTime;
    }

    public void setTransportationTime(final Integer transportationTime) {
        this.transportationTime = transportationTime;
    }

    /**
     * The test resets these three to null before every execution.
     */
    private Boolean repayment;
    private String repaymentType;
    /**
     * The test compares this with Double.equals, so a whole amount such as 30 must arrive as 30.0.
     */
    private Double repaymentAmount;

    public Boolean getRepayment() {
        return repayment;
    }

    public void setRepayment(final Boolean repayment) {
        this.repayment = repayment;
    }

    public String getRepaymentType() {
        return repaymentType;
    }

    public void setRepaymentType(final String repaymentType) {
        this.repaymentType = repaymentType;
    }

    public Double getRepaymentAmount() {
        return repaymentAmount;
    }

    public void setRepaymentAmount(final Double repaymentAmount) {
        this.repaymentAmount = repaymentAmount;
    }
}
