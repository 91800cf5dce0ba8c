package com.taldabex.pth.preferences;

/**
 * App-wide defaults and the flags the screens set for one another (lists to reload, profile to
 * refresh).
 */
public class AppSettings {

	/** The theme colour used until the user picks one; stored under "themeColor". */
	public static final String defaultThemeColor = "#1E88E5";
	/**
	 * DEFAULT_THEME_COLOR and colorPrimary only alias defaultThemeColor; change the value there.
	 * It also equals the first swatch in DialerActions.THEME_COLORS.
	 */
	public static final String DEFAULT_THEME_COLOR = defaultThemeColor;
	public static final String colorPrimary = defaultThemeColor;

	/** Set by the add and edit screens; MainActivity hands them on as contactsReloadRequired. */
	public static boolean contactsChanged = false;
	public static boolean contactListChanged = false;
	public static boolean contactEdited = false;

	public static boolean refreshProfile = false;
	public static boolean contactsReloadRequired = false;
	public static boolean contactUpdated = false;
	/**
	 * Set after every call placed through DialerActions.callNumber.
	 */
	public static boolean reloadCallLog = false;
}
