/*
 * Plain mutable holder for one call-log row shown in recents. Every field starts null and is read
 * and written only through its getter and setter pair.
 */
package com.taldabex.pth.model;

import java.util.Date;

/**
 * One call-log entry as the recents list shows it. The type field holds the call-log row id.
 */
public class CallRecord {

	private String name;
	private String number;
	private Date callDate;
	private String label;
	private String duration;
	/**
	 * contactPopup's delete action passes this value straight into a Calls._ID selection, so it
	 * must hold that id as text.
	 */
	private String type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public Date getCallDate() {
		return callDate;
	}

	public void setCallDate(Date callDate) {
		this.callDate = callDate;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
