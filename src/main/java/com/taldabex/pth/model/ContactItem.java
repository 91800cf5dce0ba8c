/*
 * Mutable holder for one contact: its id, name, number, photo location and decoded photo, section,
 * and a few attributes written through setters. Fields start as null, 0 or false until they are
 * set.
 */
package com.taldabex.pth.model;

import android.graphics.Bitmap;

/**
 * One contact as the contacts list and the favourites grid hold it.
 */
public class ContactItem {

	private String name;
	private String phoneNumber;
	private String number;
	/**
	 * 0 until setId is called.
	 */
	private long id;
	private String photoUri;
	private String section;
	private String normalizedNumber;
	private String accountType;
	private boolean selected;
	/**
	 * Kept apart from photoUri; setting one does not change the other.
	 */
	private Bitmap photo;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPhotoUri() {
		return photoUri;
	}

	public void setPhotoUri(String photoUri) {
		this.photoUri = photoUri;
	}

	public String getSection() {
		return section;
	}

	public void setSection(String section) {
		this.section = section;
	}

	public void setNormalizedNumber(String normalizedNumber) {
		this.normalizedNumber = normalizedNumber;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public Bitmap getPhoto() {
		return photo;
	}

	public void setPhoto(Bitmap photo) {
		this.photo = photo;
	}
}
