/*
 * Static actions the screens share: call, message and mail intents, starring contacts by display
 * name, filling missing call-log names, the rate counter, and popup cards built in code. Every
 * popup is made from card, text, separator and choice; choice runs its action, then hide closes
 * the profile's or the main screen's overlay, depending on the context's type. list and confirm
 * build on choice. The settings popups get the tapped index through Pick, write
 * MainActivity.preferences and update SettingsFragment's static labels. Preferences come from
 * MainActivity.preferences, so the main screen must have been created first.
 */
package com.taldabex.pth.preferences;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldabex.pth.AddContactActivity;
import com.taldabex.pth.ContactProfileActivity;
import com.taldabex.pth.MainActivity;
import com.taldabex.pth.R;
import com.taldabex.pth.RateLayoutFactory;
import com.taldabex.pth.ads.InterstitialAd;
import com.taldabex.pth.fragments.ContactsFragment;
import com.taldabex.pth.fragments.FavouritesFragment;
import com.taldabex.pth.fragments.RecentsFragment;
import com.taldabex.pth.fragments.SettingsFragment;
import com.taldabex.pth.model.CallRecord;

import java.util.ArrayList;

/**
 * The actions the screens share (calls, messages, favourites, call-log names, the rate prompt) and
 * the popups, built in code like RateLayoutFactory's card. A caller puts a popup into its overlay;
 * every choice hides that overlay when it is done.
 */
public class DialerActions {

	/**
	 * Written both by showRatePrompt, which counts, and by updateRatingState, which overwrites
	 * count and state together.
	 */
	private static final String keyRateCount = "rateCount";
	private static final String keyRateState = "rateState";
	/** Tab views counted before the rate card shows; state 3 means the user rated. */
	private static final int RATE_AFTER = 10;

	/**
	 * Twelve swatches, laid out four to a row by themeColorPicker, so three rows. Each entry must
	 * parse with Color.parseColor.
	 */
	private static final String[] THEME_COLORS = {"#1E88E5", "#E53935", "#D81B60", "#8E24AA", "#3949AB", "#00ACC1",
			"#00897B", "#43A047", "#FDD835", "#FB8C00", "#6D4C41", "#546E7A"};

	/** Per option of preferenceOptionPopup (0 vibration, 1 click sound, 2 list animation, 3 icon style, 5 favourites animation). */
	private static final int[] OPTION_TITLES = {R.string.vibration, R.string.clickSound, R.string.listAnim,
			R.string.favIcon, 0, R.string.favAnim};
	/**
	 * The three OPTION arrays share one index. Slot 4 holds 0 or null in each, so
	 * preferenceOptionPopup must not be called with option 4.
	 */
	private static final int[][] OPTION_CHOICES = {{R.string.vibOn, R.string.vibOff}, {R.string.soundOn, R.string.soundOff},
			{R.string.animationOn, R.string.animationOff}, {R.string.squereImage, R.string.roundedImage}, null,
			{R.string.animationOn, R.string.animationOff}};
	/**
	 * For option 3 this key is not used with putBoolean; the popup stores a string under
	 * keyFavIconStyle instead.
	 */
	private static final String[] OPTION_KEYS = {PrefKeys.keyVibrationStatus, PrefKeys.keySoundStatus, PrefKeys.keyAnimationStatus,
			PrefKeys.keyFavIconStyle, null, PrefKeys.keyFavAnimation};

	/**
	 * Receives the 0-based position of the tapped entry.
	 */
	private interface Pick {
		void on(int index);
	}

	public static void callNumber(Context context, String number) {
		// ACTION_CALL dials at once and needs CALL_PHONE. The flag is raised only after
		// startActivity returns, so a failed start leaves it unset.
		context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
		AppSettings.reloadCallLog = true;
	}

	public static void sendSms(Context context, String number) {
		// smsto: opens a messaging app with the number filled in and no text.
		context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number)));
	}

	public static void sendEmail(Context context, String email) {
		context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
	}

	public static void addToFavourites(Context context, String name) {
		setStarred(context, name, 1);
	}

	public static void removeFromFavourites(Context context, String name) {
		setStarred(context, name, 0);
	}

	/**
	 * Matches by exact display name, so every contact sharing that name is starred or unstarred
	 * together.
	 */
	private static void setStarred(Context context, String name, int starred) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.STARRED, starred);
		context.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values,
				ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[]{name});
	}

	/** Stores the contact's name in call-log rows that have none, looking each number up. */
	public static void updateCallLogNames() {
		ContentResolver cr = MainActivity.appContext.getContentResolver();
		// Selects rows whose cached name is null or empty. With no sort order, rows come in the
		// provider's default order.
		Cursor calls = cr.query(Calls.CONTENT_URI, new String[]{Calls._ID, Calls.NUMBER},
				Calls.CACHED_NAME + " IS NULL OR " + Calls.CACHED_NAME + " = ''", null, null);
		if (calls == null)
			return;
		while (calls.moveToNext()) {
			String number = calls.getString(1);
			// Rows without a number are skipped, since PhoneLookup needs a number to search with.
			if (number == null || number.isEmpty())
				continue;
			// Uri.encode escapes characters such as '+', '#' and spaces, so the number stays one
			// path segment of the filter URI.
			Cursor found = cr.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
					new String[]{PhoneLookup.DISPLAY_NAME}, null, null, null);
			if (found == null)
				continue;
			// Only the first match is used when several contacts share the number. With no match
			// the row is left as is and is looked up again on the next run.
			if (found.moveToFirst() && found.getString(0) != null) {
				ContentValues values = new ContentValues();
				values.put(Calls.CACHED_NAME, found.getString(0));
				// Updates only the current call row, by its _ID.
				cr.update(Calls.CONTENT_URI, values, Calls._ID + " = ?", new String[]{calls.getString(0)});
			}
			// Closed on every pass of the loop, so lookup cursors do not pile up over a long log.
			found.close();
		}
		calls.close();
	}

	public static void animateRotation(View view) {
		// A pivot of 0.5 relative to self turns the view about its centre. One full turn takes
		// 4000 ms and repeats until the view's animation is cleared.
		RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotation.setDuration(4000);
		rotation.setRepeatCount(Animation.INFINITE);
		rotation.setInterpolator(new LinearInterpolator());
		view.startAnimation(rotation);
	}

	/** Counts one tab view; at RATE_AFTER views the rate card shows, unless the user rated. */
	public static void showRatePrompt(Context context) {
		SharedPreferences prefs = MainActivity.preferences;
		// Once the user has rated, the counter is no longer advanced either.
		if (prefs.getInt(keyRateState, 0) == 3)
			return;
		// Stored before the check. For example, a stored 9 becomes 10, which reaches RATE_AFTER
		// and shows the card. Later calls show it again, because the count stays at or above 10
		// until updateRatingState rewrites it.
		int count = prefs.getInt(keyRateCount, 0) + 1;
		prefs.edit().putInt(keyRateCount, count).apply();
		// Before the main screen exists, the view is still counted but nothing is shown.
		if (count >= RATE_AFTER && PrefKeys.emptyView != null) {
			// The overlay's first child is the container; it is emptied so only one popup shows at
			// a time.
			RelativeLayout parent = (RelativeLayout) PrefKeys.emptyView.getChildAt(0);
			parent.removeAllViews();
			View rateCard = RateLayoutFactory.createRateLayout(context, prefs);
			// Relies on the rate card carrying layout params with a width, which is reused to
			// centre it.
			parent.addView(rateCard, centred(rateCard.getLayoutParams().width));
			PrefKeys.emptyView.setVisibility(View.VISIBLE);
		}
	}

	public static void updateRatingState(int count, int state, SharedPreferences prefs) {
		// Passing state 3 stops all further prompts; passing a lower count delays the next one.
		prefs.edit().putInt(keyRateCount, count).putInt(keyRateState, state).apply();
	}

	public static void loadInterstitialAd(Context context) {
		InterstitialAd.load(context);
	}

	public static View infoPopup(Context context, int width, String message) {
		// An untitled card whose OK choice has no action and only hides the overlay.
		LinearLayout card = card(context, width, null);
		text(card, message, width, 16);
		choice(card, context.getString(R.string.popupOk), width, null);
		return card;
	}

	public static View loadingPopup(Context context, int width) {
		LinearLayout card = card(context, width, null);
		ProgressBar progress = new ProgressBar(context);
		// The top padding scales with width; for example, 720 gives 30 px.
		progress.setPadding(0, width / 24, 0, 0);
		card.addView(progress);
		text(card, context.getString(R.string.loading), width, 16);
		return card;
	}

	/** Actions on one recents row; the record's type holds its call-log row id. */
	public static View contactPopup(final Context context, int width, final CallRecord record) {
		// The title falls back to the number when the name is null or empty.
		final String name = record.getName(), number = record.getNumber();
		LinearLayout card = card(context, width, name == null || name.isEmpty() ? number : name);
		choice(card, context.getString(R.string.call), width, new Runnable() {
			@Override
			public void run() {
				callNumber(context, number);
			}
		});
		choice(card, context.getString(R.string.popupSendMessage), width, new Runnable() {
			@Override
			public void run() {
				sendSms(context, number);
			}
		});
		choice(card, context.getString(R.string.popupSaveContact), width, new Runnable() {
			@Override
			public void run() {
				// name is passed even when null, so the add screen receives the extra as it is.
				context.startActivity(new Intent(context, AddContactActivity.class).putExtra("number", number).putExtra("name", name));
			}
		});
		choice(card, context.getString(R.string.popupDeleteHistory), width, new Runnable() {
			@Override
			public void run() {
				// hide runs after this action, so the recents list is already reloaded when the
				// overlay closes.
				context.getContentResolver().delete(Calls.CONTENT_URI, Calls._ID + " = ?", new String[]{record.getType()});
				RecentsFragment.reloadCalls();
			}
		});
		return card;
	}

	public static View removeFavoritePopup(final Context context, int width, int index, RelativeLayout tile) {
		// The name is read when the popup is built, so a later reload of the favourites list does
		// not change which contact is removed.
		final String name = FavouritesFragment.contacts.get(index).getName();
		return confirm(context, width, context.getString(R.string.popupRemoveFav, name), new Runnable() {
			@Override
			public void run() {
				// Unstars by name, so every contact with that display name leaves the favourites.
				removeFromFavourites(context, name);
				reloadFavourites();
			}
		});
	}

	/** Deletes the contacts with this name (and number, when given), then closes the profile. */
	public static View deleteContactPopup(final Context context, int width, final String number, final String name) {
		return confirm(context, width, context.getString(R.string.popupDeleteContact, name), new Runnable() {
			@Override
			public void run() {
				ContentResolver cr = context.getContentResolver();
				boolean noNumber = number == null || number.isEmpty();
				// display_name and data1 are raw column names; for Phone rows data1 holds the
				// number. Without a number, every contact with that name that has a phone row
				// matches; a contact with no phone row is not found.
				Cursor ids = cr.query(Phone.CONTENT_URI, new String[]{Phone.CONTACT_ID},
						noNumber ? "display_name = ?" : "display_name = ? AND data1 = ?",
						noNumber ? new String[]{name} : new String[]{name, number}, null);
				if (ids != null) {
					while (ids.moveToNext())
						cr.delete(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ids.getLong(0)), null, null);
					ids.close();
				}
				AppSettings.contactsReloadRequired = true;
				// Needs ContactProfileActivity.currentActivity to be set, so this popup belongs to
				// the profile screen.
				ContactProfileActivity.currentActivity.finish();
			}
		});
	}

	/** Colour swatches, four to a row; a pick is stored as "themeColor" and the main screen is made again in it. */
	public static View themeColorPicker(Context context, int width) {
		LinearLayout card = card(context, width, context.getString(R.string.themeColor));
		separator(card);
		// For width 720 the card is 660 and size is (720 - 60) / 5 = 132. Margins are 132 / 8 = 16
		// on each side, so a row of four takes 4 × (132 + 32) = 656 px of the card.
		int size = (width - width / 12) / 5;
		LinearLayout row = null;
		for (int i = 0; i < THEME_COLORS.length; i++) {
			// A new row starts at every fourth swatch; i = 0 creates the first row, so row is
			// never null when a swatch is added.
			if (i % 4 == 0) {
				row = new LinearLayout(context);
				row.setPadding(0, size / 4, 0, 0);
				card.addView(row);
			}
			final String color = THEME_COLORS[i];
			View swatch = new View(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.setMargins(size / 8, 0, size / 8, 0);
			swatch.setLayoutParams(params);
			swatch.setBackgroundColor(Color.parseColor(color));
			swatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// apply() updates the in-memory store at once, so the recreated screen's
					// highlightTab already reads the new colour.
					MainActivity.preferences.edit().putString("themeColor", color).apply();
					hide(v.getContext());
					MainActivity.activity.recreate();
				}
			});
			row.addView(swatch);
		}
		card.setPadding(0, 0, 0, size / 4);
		return card;
	}

	public static View defaultTabPopup(Context context, int width) {
		// Listed in pager order, so the index stored below is the page that showTabs opens.
		final String[] tabs = strings(context, R.string.favourite, R.string.history, R.string.contacts, R.string.dialer, R.string.settings);
		return list(context, width, context.getString(R.string.defaultTab), tabs, new Pick() {
			@Override
			public void on(int i) {
				MainActivity.preferences.edit().putInt(PrefKeys.keyDefaultTab, i).apply();
				// setLabel skips a null view, for when the settings tab has not built its labels.
				setLabel(SettingsFragment.defaultTabView, tabs[i]);
			}
		});
	}

	/** "All contacts" and each account name; a pick filters the contacts list by account type. */
	public static View displayContactsPopup(final Context context, int width) {
		final ArrayList<String> items = new ArrayList<>();
		// Entry 0 stands for all contacts and is stored as an empty type. Entry i ≥ 1 is
		// accountNames.get(i - 1), which accountTypes maps to its account type.
		items.add(context.getString(R.string.allContSelected));
		items.addAll(SettingsFragment.accountNames);
		return list(context, width, context.getString(R.string.displayCont), items.toArray(new String[0]), new Pick() {
			@Override
			public void on(int i) {
				String name = items.get(i);
				MainActivity.preferences.edit()
						.putString(PrefKeys.keySelectedListType, i == 0 ? "" : SettingsFragment.accountTypes.get(name))
						.putString(PrefKeys.keyItemValue, name).apply();
				setLabel(SettingsFragment.displayContView, i == 0 ? name : name + " " + context.getString(R.string.whatsAppContSelected));
				// Only a contacts tab whose views exist can be reloaded; a later one loads with the new choice.
				if (MainActivity.preferences.getBoolean(PrefKeys.keyPermissionGiven, false) && ContactsFragment.alphabetSideIndexLayout != null)
					new ContactsFragment.ContactLoadTask().execute();
			}
		});
	}

	/** Two choices for option 0 vibration, 1 click sound, 2 list animation, 3 favourites icon style, 5 favourites animation. */
	public static View preferenceOptionPopup(Context context, int width, final int option) {
		// OPTION_CHOICES[option] is passed as the varargs array, giving two entries for each valid
		// option.
		final String[] items = strings(context, OPTION_CHOICES[option]);
		return list(context, width, context.getString(OPTION_TITLES[option]), items, new Pick() {
			@Override
			public void on(int i) {
				SharedPreferences.Editor editor = MainActivity.preferences.edit();
				if (option == 3)
					editor.putString(PrefKeys.keyFavIconStyle, i == 0 ? PrefKeys.keyFavIconStyleSquare : "rounded");
				else
					editor.putBoolean(OPTION_KEYS[option], i == 0);
				editor.apply();
				// Laid out in the same order as the OPTION arrays, so labels[option] is that
				// option's row on the settings tab.
				TextView[] labels = {SettingsFragment.vibrationView, SettingsFragment.soundEffectView, SettingsFragment.animationToggleView,
						SettingsFragment.favIconView, null, SettingsFragment.animationEffectView};
				setLabel(labels[option], items[i]);
				// Options 3 and 5 change how favourites look, so the grid is reloaded.
				if (option >= 3)
					reloadFavourites();
			}
		});
	}

	private static void reloadFavourites() {
		// Loads only if showTabs recorded the contacts permission as granted.
		if (MainActivity.preferences.getBoolean(PrefKeys.keyPermissionGiven, false))
			new FavouritesFragment.FavouritesLoadTask().execute();
	}

	private static void setLabel(TextView label, String text) {
		if (label != null)
			label.setText(text);
	}

	private static String[] strings(Context context, int... ids) {
		String[] texts = new String[ids.length];
		for (int i = 0; i < ids.length; i++)
			texts[i] = context.getString(ids[i]);
		return texts;
	}

	/** Hides the overlay the popup sits in: the profile's, or the main screen's. */
	private static void hide(Context context) {
		// Any context other than the profile screen uses the main screen's overlay.
		View overlay = context instanceof ContactProfileActivity ? ContactProfileActivity.popupLayer : PrefKeys.emptyView;
		if (overlay != null)
			overlay.setVisibility(View.GONE);
	}

	private static RelativeLayout.LayoutParams centred(int cardWidth) {
		// The width is fixed, the height wraps and the card is centred; these params suit only a
		// RelativeLayout parent such as the overlay's container.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cardWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		return params;
	}

	/** A white rounded card one twelfth narrower than width, with a bold title when given. */
	private static LinearLayout card(Context context, int width, String title) {
		LinearLayout card = new LinearLayout(context);
		// For example, width 720 gives a 660 px card.
		card.setLayoutParams(centred(width - width / 12));
		card.setOrientation(LinearLayout.VERTICAL);
		card.setGravity(Gravity.CENTER);
		GradientDrawable background = new GradientDrawable();
		background.setShape(GradientDrawable.RECTANGLE);
		background.setColor(Color.WHITE);
		// Integer division; width 720 gives a 9 px radius.
		background.setCornerRadius(width / 80);
		card.setBackground(background);
		if (title != null)
			text(card, title, width, 20).setTypeface(null, Typeface.BOLD);
		return card;
	}

	private static TextView text(LinearLayout card, String text, int width, int size) {
		TextView view = new TextView(card.getContext());
		view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		view.setText(text);
		view.setTextColor(Color.BLACK);
		view.setTextSize(size);
		view.setGravity(Gravity.CENTER);
		// For width 720 this gives 60 px of side padding and 20 px above and below.
		view.setPadding(width / 12, width / 36, width / 12, width / 36);
		card.addView(view);
		return view;
	}

	/** A 2 px grey strip between rows. */
	private static void separator(LinearLayout card) {
		View line = new View(card.getContext());
		// The height is 2 raw pixels, not dp, so the line is thinner on denser screens.
		line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
		line.setBackgroundColor(Color.GRAY);
		card.addView(line);
	}

	/** A separator, then a choice that runs its action (if any) and hides the overlay. */
	private static void choice(LinearLayout card, String text, int width, final Runnable action) {
		separator(card);
		text(card, text, width, 18).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The action runs first and the overlay is hidden after; a null action, as for OK
				// and No, only hides it.
				if (action != null)
					action.run();
				hide(v.getContext());
			}
		});
	}

	private static View list(Context context, int width, String title, String[] items, final Pick pick) {
		LinearLayout card = card(context, width, title);
		for (int i = 0; i < items.length; i++) {
			// Copied into a final local so each Runnable passes its own index to pick.
			final int index = i;
			choice(card, items[i], width, new Runnable() {
				@Override
				public void run() {
					pick.on(index);
				}
			});
		}
		return card;
	}

	private static View confirm(Context context, int width, String question, Runnable yes) {
		LinearLayout card = card(context, width, null);
		text(card, question, width, 18);
		choice(card, context.getString(R.string.popupYes), width, yes);
		// No carries no action, so it only closes the popup.
		choice(card, context.getString(R.string.popupNo), width, null);
		return card;
	}
}
