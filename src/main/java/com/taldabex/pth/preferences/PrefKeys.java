package com.taldabex.pth.preferences;

import android.widget.RelativeLayout;

/**
 * Keys of the stored preferences, and the main screen's popup overlay.
 */
public class PrefKeys {

	public static final String keyAnimationStatus = "animationStatus";
	/**
	 * Rewritten from the READ_CONTACTS state each time the main screen builds its tabs.
	 */
	public static final String keyPermissionGiven = "permissionGiven";
	/**
	 * "" means all contacts; otherwise the account type the list is filtered by.
	 */
	public static final String keySelectedListType = "selectedListType";
	public static final String keyReadPhoneStatus = "readPhoneStatus";
	/** The keypad reads the vibration choice under one name and the settings show it under the other. */
	public static final String keyVibrate = "vibrationStatus";
	public static final String keyVibrationStatus = keyVibrate;
	/** Likewise the click sound. */
	public static final String keyDialTone = "soundStatus";
	public static final String keySoundStatus = keyDialTone;
	public static final String keyFavIconStyle = "favIconStyle";
	/**
	 * The rounded style is written as the literal "rounded" in
	 * DialerActions.preferenceOptionPopup.
	 */
	public static final String keyFavIconStyleSquare = "square";
	public static final String keyFavAnimation = "favAnimation";
	/**
	 * Absent means the device language stays.
	 */
	public static final String keyLanguageCode = "languageCode";
	public static final String keySelectedLanguageName = "selectedLanguageName";
	public static final String keyItemValue = "itemValue";
	/**
	 * A tab index 0 to 4 in TAB_LABELS order; the main screen opens on 1 while it is unset.
	 */
	public static final String keyDefaultTab = "defaultTab";

	/**
	 * The main screen's overlay. Its first child is a RelativeLayout that the popups are swapped
	 * into.
	 */
	public static RelativeLayout emptyView;
}
