/*
 * Mutable holder that pairs a group number with an InputTelWebServiceListener for a
 * telephone-input request; both fields start null, and the setters store values without any
 * checks.
 */
package com.fenletor.model.TelInput;

import com.fenletor.ui.telInput.listener.InputTelWebServiceListener;

public class TelInputRequest {

	InputTelWebServiceListener inputTelWebServiceListener = null;
	
	Number group;
	
	public Number getGroup() {
		return group;
	}

	public void setGroup(Number group) {
		this.group = group;
	}

	public InputTelWebServiceListener getInputTelWebServiceListener() {
		return inputTelWebServiceListener;
	}

	public void setInputTelWebServiceListener(InputTelWebServiceListener inputTelWebServiceListener) {
		this.inputTelWebServiceListener = inputTelWebServiceListener;
	}
	
}
