package com.fenletor.model.inquiryticket;

/**
 * Pairs the English and Traditional Chinese texts for one ticket status; either may be null if
 * never set.
 */
public class StatusLabel {

	String labelEN;
	String labelTC;

	/**
	 * Get English label of status
	 * 
	 * @return English label of status
	 */
	public String getLabelEN() {
		return labelEN;
	}
	
	/**
	 * Set English label of status
	 * 
	 * @param labelEN
	 */
	public void setLabelEN(String labelEN) {
		this.labelEN = labelEN;
	}
	
	/**
	 * Get Traditional Chinese label of status
	 * 
	 * @return Traditional Chinese label of status
	 */
	public String getLabelTC() {
		return labelTC;
	}
	
	/**
	 * Set Traditional Chinese label of status
	 * 
	 * @param labelTC
	 */
	public void setLabelTC(String labelTC) {
		this.labelTC = labelTC;
	}

}
