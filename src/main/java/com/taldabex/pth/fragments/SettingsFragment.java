/*
 * Builds the settings screen: when its view is created it reads the preferences held in
 * MainActivity.preferences and writes a status text into each row, then gives every row a click
 * handler. Each handler either starts an activity or fills the shared overlay PrefKeys.emptyView
 * with a popup built by DialerActions. Every popup follows the same steps: take the overlay's
 * first child as a RelativeLayout, clear it, add the new view and make the overlay visible; when
 * the overlay is null the click does nothing. For the display-contacts row, once the permission
 * flag is set, LoadAccountsTask shows a loading popup and gathers distinct contact account names
 * and types on a background thread. Its results go into the static accountNames and accountTypes,
 * and it then swaps in the display-contacts popup.
 */
package com.taldabex.pth.fragments;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldabex.pth.LanguageActivity;
import com.taldabex.pth.MainActivity;
import com.taldabex.pth.R;
import com.taldabex.pth.preferences.AppSettings;
import com.taldabex.pth.preferences.DialerActions;
import com.taldabex.pth.preferences.PrefKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Fragment for the settings tab; its status views and account collections are static, so any code
 * can reach them without holding a fragment reference.
 */
public class    SettingsFragment extends Fragment {

    /**
     * Opened and closed only inside LoadAccountsTask.doInBackground.
     */
    static Cursor contactsCursor;
    /**
     * Holds the string passed to newInstance, read back from the arguments in onCreate.
     */
    private String constantArg;
    /**
     * Reassigned on each onCreateView, so they always point at the views of the most recently
     * created settings layout.
     */
    public static TextView languageView, colorPickedView,displayContView,favIconView,animationEffectView,
            vibrationView, soundEffectView, animationToggleView,defaultTabView;
    /**
     * Deduplicates account names within one LoadAccountsTask run: created in onPreExecute and
     * emptied at the end of doInBackground.
     */
    static HashSet<String> accountNameSet;
    /**
     * Maps each account name to an account type. It is filled by LoadAccountsTask and reset at the
     * start of each of its runs, as accountNames is.
     */
    public static HashMap<String,String> accountTypes;
    /**
     * Distinct account names in the order they are first met while walking contacts sorted by
     * upper-cased display name; accountNameSet keeps duplicates out.
     */
    public static ArrayList<String> accountNames;

    public SettingsFragment() {
    }

    /**
     * Runs on every visibility change; only a change to visible shows the rate prompt and loads an
     * interstitial ad, and a change to hidden only calls the superclass.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser) {
            DialerActions.showRatePrompt(MainActivity.appContext);
            DialerActions.loadInterstitialAd(MainActivity.appContext);
        }
    }

    /**
     * Stores the value under the same key that onCreate reads, so the two key strings must stay
     * identical.
     */
    public static SettingsFragment newInstance(String constantValue) {
        SettingsFragment settingsFragment = new SettingsFragment();
        Bundle argument = new Bundle();
        argument.putString("this_is_a_constant", constantValue);
        settingsFragment.setArguments(argument);
        return settingsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the fragment to have been built through newInstance; with no arguments bundle,
        // getArguments returns null and this line throws.
        constantArg = getArguments().getString("this_is_a_constant");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View settingView = inflater.inflate(R.layout.fragment_settings, container, false);

        colorPickedView = (TextView) settingView.findViewById(R.id.colorpicked_settings);
        // The stored value must be a string Color.parseColor accepts, such as "#RRGGBB";
        // AppSettings.colorPrimary is used when nothing is stored.
        String absoluteColor = MainActivity.preferences.getString("themeColor", AppSettings.colorPrimary);
        colorPickedView.setBackgroundColor(Color.parseColor(absoluteColor));

        languageView = (TextView) settingView.findViewById(R.id.textLanguage);
        displayContView = (TextView) settingView.findViewById(R.id.displayContStatus);
        favIconView = (TextView) settingView.findViewById(R.id.favIconStatus);
        animationEffectView = (TextView) settingView.findViewById(R.id.animationStatus);
        vibrationView = (TextView) settingView.findViewById(R.id.vibrationStatus);
        soundEffectView = (TextView) settingView.findViewById(R.id.soundEffectStatusTv);
        animationToggleView = (TextView) settingView.findViewById(R.id.animationStatusTv);
        defaultTabView = (TextView) settingView.findViewById(R.id.defaultTabTv);

        // Fresh empty collections on each view creation, so the display-contacts popup sees no
        // accounts until LoadAccountsTask fills them again.
        accountTypes = new HashMap<>();
        accountNames = new ArrayList<>();

        LinearLayout getNewTheme = (LinearLayout) settingView.findViewById(R.id.new_theme_setting);
        getNewTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no installed app handles the store URI, the exception is swallowed and the
                // click has no visible effect.
                try{
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lw.hightechdialer")));
                }catch(Exception ex) {

                }
            }
        });

        // A missing language code is detected through the "NOT_FOUND" default; only a stored code
        // causes the stored language name to be shown, which itself falls back to "ENGLISH".
        if (!MainActivity.preferences.getString(PrefKeys.keyLanguageCode, "NOT_FOUND")
                .equals("NOT_FOUND")) {
            String languageName = MainActivity.preferences.getString(PrefKeys.keySelectedLanguageName, "ENGLISH");
            languageView.setText(languageName);
        } else {
            languageView.setText(MainActivity.appContext.getResources().getString(R.string.defaultLangStr));
        }

        // An empty or missing list type means all contacts are shown; otherwise the stored item
        // value, a space and the whatsAppContSelected string are joined into the row's text.
        if(MainActivity.preferences.getString(PrefKeys.keySelectedListType,"").equals("")) {
            displayContView.setText(MainActivity.appContext.getResources()
                    .getString(R.string.allContSelected));
        } else {
            String listType = MainActivity.preferences.getString(PrefKeys.keyItemValue,"");
            displayContView.setText(listType+" "+MainActivity.appContext.getResources()
                    .getString(R.string.whatsAppContSelected));
        }

        // Defaults when nothing is stored: vibration on, click sound off, animation on,
        // favourite-icon animation off, favourite icon square.
        if(MainActivity.preferences.getBoolean(PrefKeys.keyVibrationStatus,true)) {
            vibrationView.setText(MainActivity.appContext.getResources().getString(R.string.vibOn));
        } else {
            vibrationView.setText(MainActivity.appContext.getResources().getString(R.string.vibOff));
        }

        if(MainActivity.preferences.getBoolean(PrefKeys.keySoundStatus,false)) {
            soundEffectView.setText(MainActivity.appContext.getResources().getString(R.string.soundOn));
        } else {
            soundEffectView.setText(MainActivity.appContext.getResources().getString(R.string.soundOff));
        }

        if(MainActivity.preferences.getBoolean(PrefKeys.keyAnimationStatus, true)) {
            animationToggleView.setText(MainActivity.appContext.getResources().getString(R.string.animationOn));
        }else {
            animationToggleView.setText(MainActivity.appContext.getResources().getString(R.string.animationOff));
        }

        // Only the exact square value shows the square text; any other stored value shows the
        // rounded text.
        if(MainActivity.preferences.getString(PrefKeys.keyFavIconStyle, PrefKeys.keyFavIconStyleSquare)
                .equals(PrefKeys.keyFavIconStyleSquare)) {
            favIconView.setText(MainActivity.appContext.getResources().getString(R.string.squereImage));
        } else {
            favIconView.setText(MainActivity.appContext.getResources().getString(R.string.roundedImage));
        }

        // This row reflects keyFavAnimation, while animationToggleView above reflects
        // keyAnimationStatus, although both use the same on and off strings.
        if(MainActivity.preferences.getBoolean(PrefKeys.keyFavAnimation, false)) {
            animationEffectView.setText(MainActivity.appContext.getResources().getString(R.string.animationOn));
        } else {
            animationEffectView.setText(MainActivity.appContext.getResources().getString(R.string.animationOff));
        }

        // Stored tab index 0 to 4 maps to favourites, history, contacts, dialer and settings, with
        // history (1) as the default; any other value leaves the text from the layout unchanged.
        switch (MainActivity.preferences.getInt(PrefKeys.keyDefaultTab,1)) {
            case 0:
                defaultTabView.setText(getResources().getString(R.string.favourite));
                break;
            case 1:
                defaultTabView.setText(getResources().getString(R.string.history));
                break;
            case 2:
                defaultTabView.setText(getResources().getString(R.string.contacts));
                break;
            case 3:
                defaultTabView.setText(getResources().getString(R.string.dialer));
                break;
            case 4:
                defaultTabView.setText(getResources().getString(R.string.settings));
                break;
        }

        //themecolorPicker performance
        LinearLayout changeThemeColor = (LinearLayout) settingView.findViewById(R.id.themecolor_setting);
        changeThemeColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Screen width is read on each click, so a popup opened after rotation is sized
                // for the current orientation.
                DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
                int actualWidth = metrics.widthPixels;

                if (PrefKeys.emptyView != null) {
                    // Assumes the overlay's first child is a RelativeLayout; any other child type
                    // makes this cast throw.
                    RelativeLayout parent = (RelativeLayout) PrefKeys.emptyView.getChildAt(0);
                    parent.removeAllViews();
                    // The colour picker gets four fifths of the screen width, for example 1080 -
                    // 1080 / 5 = 864 pixels, while the other popups receive the full width.
                    parent.addView(DialerActions.themeColorPicker(getActivity(),
                            actualWidth - actualWidth / 5));
                    PrefKeys.emptyView.setVisibility(View.VISIBLE);
                }
            }
        });

        //language settings performance
        LinearLayout changeLanguage = (LinearLayout) settingView.findViewById(R.id.lang_setting);
        changeLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent languageActivity = new Intent(getActivity(), LanguageActivity.class);
                startActivity(languageActivity);
            }
        });

        //default tab performance
        LinearLayout defaultTab = (LinearLayout) settingView.findViewById(R.id.default_tab_setting);
        defaultTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
                int actualWidth = metrics.widthPixels;

                if (PrefKeys.emptyView != null) {
                    RelativeLayout parent = (RelativeLayout) PrefKeys.emptyView.getChildAt(0);
                    parent.removeAllViews();
                    parent.addView(DialerActions.defaultTabPopup(MainActivity.appContext, actualWidth));
                    PrefKeys.emptyView.setVisibility(View.VISIBLE);
                }
            }
        });

        //display contact performance
        LinearLayout displayContactsPopup = (LinearLayout) settingView.findViewById(R.id.display_cont_setting);
        displayContactsPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the permission flag set, accounts are loaded first and the popup comes from
                // onPostExecute; without it the popup opens at once and accountNames stays as last
                // filled, empty after a new onCreateView.
                if(MainActivity.preferences.getBoolean(PrefKeys.keyPermissionGiven, false)) {
                    // A new task is created per click because an AsyncTask instance can be
                    // executed only once.
                    new LoadAccountsTask().execute();
                } else {
                    DisplayMetrics metrics = MainActivity.appContext.getResources().getDisplayMetrics();
                    int actualWidth = metrics.widthPixels;

                    if (PrefKeys.emptyView != null) {
                        RelativeLayout parent = (RelativeLayout) PrefKeys.emptyView.getChildAt(0);
                        parent.removeAllViews();
                        parent.addView(DialerActions.displayContactsPopup(MainActivity.appContext, actualWidth));
                        PrefKeys.emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        //fav icon settings performance
        LinearLayout favIcon = (LinearLayout) settingView.findViewById(R.id.fav_cont_setting);
        favIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
                int actualWidth = metrics.widthPixels;

                if (PrefKeys.emptyView != null) {
                    RelativeLayout parent = (RelativeLayout) PrefKeys.emptyView.getChildAt(0);
                    parent.removeAllViews();
                    // The third argument picks the option set; this file passes 0 for vibration, 1
                    // for click sound, 2 for animation, 3 for favourite icon style and 5 for
                    // favourite animation.
                    parent.addView(DialerActions.preferenceOptionPopup(MainActivity.appContext, actualWidth, 3));
                    PrefKeys.emptyView.setVisibility(View.VISIBLE);
                }
            }
        });

        //favviewAnimationStatus performance
        LinearLayout favViewAnimation = (LinearLayout) settingView.findViewById(R.id.fav_cont_anim_setting);
        favViewAnimation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
                int actualWidth = metrics.widthPixels;

                if (PrefKeys.emptyView != null) {
                    RelativeLayout parent = (RelativeLayout) PrefKeys.emptyView.getChildAt(0);
                    parent.removeAllViews();
                    parent.addView(DialerActions.preferenceOptionPopup(MainActivity.appContext, actualWidth,
                            5));
                    PrefKeys.emptyView.setVisibility(View.VISIBLE);
                }
            }
        });

        //vibration performance
        LinearLayout vibration = (LinearLayout) settingView.findViewById(R.id.vibration_setting);
        vibration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
                int actualWidth = metrics.widthPixels;

                if (PrefKeys.emptyView != null) {
                    RelativeLayout parent = (RelativeLayout) PrefKeys.emptyView.getChildAt(0);
                    parent.removeAllViews();
                    parent.addView(DialerActions.preferenceOptionPopup(MainActivity.appContext, actualWidth,
                            0));
                    PrefKeys.emptyView.setVisibility(View.VISIBLE);
                }
            }
        });

        //click sound performance
        LinearLayout clickSound = (LinearLayout) settingView.findViewById(R.id.click_sound_setting);
        clickSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
                int actualWidth = metrics.widthPixels;

                if (PrefKeys.emptyView != null) {
                    RelativeLayout parent = (RelativeLayout) PrefKeys.emptyView.getChildAt(0);
                    parent.removeAllViews();
                    parent.addView(DialerActions.preferenceOptionPopup(MainActivity.appContext, actualWidth,
                            1));
                    PrefKeys.emptyView.setVisibility(View.VISIBLE);
                }
            }
        });

        //animation performance
        LinearLayout animation = (LinearLayout) settingView.findViewById(R.id.animationSettingLay);
        animation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
                int actualWidth = metrics.widthPixels;

                if (PrefKeys.emptyView != null) {
                    RelativeLayout parent = (RelativeLayout) PrefKeys.emptyView.getChildAt(0);
                    parent.removeAllViews();
                    parent.addView(DialerActions.preferenceOptionPopup(MainActivity.appContext, actualWidth,
                            2));
                    PrefKeys.emptyView.setVisibility(View.VISIBLE);
                }
            }
        });

        //feedback performance
        LinearLayout feedback = (LinearLayout) settingView.findViewById(R.id.feedback_setting);
        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mail intent goes through a chooser; if nothing can handle it, an info popup
                // with the activityNotFoundMail text is shown in the overlay.
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@dialer.example"});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "FeedBack : Metro phone dialer ");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Write your feedback here : ");
                try {
                    startActivity(Intent.createChooser(emailIntent, "Send your feedback using:"));
                } catch (ActivityNotFoundException ex) {
                    DisplayMetrics metrics = MainActivity.appContext.getResources().getDisplayMetrics();
                    int actualWidth = metrics.widthPixels;

                    if (PrefKeys.emptyView != null) {
                        RelativeLayout parent = (RelativeLayout) PrefKeys.emptyView.getChildAt(0);
                        parent.removeAllViews();
                        parent.addView(DialerActions.infoPopup(MainActivity.appContext, actualWidth,
                                MainActivity.appContext.getResources().getString(R.string.activityNotFoundMail)));
                        PrefKeys.emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        //remove advertisement performance
        LinearLayout removeAdvertisement = (LinearLayout) settingView.findViewById(R.id.removeAdv_setting);
        removeAdvertisement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // Any exception from starting the store intent is caught and ignored.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.taldabex.pth.pro")));
                }catch(Exception ex) {

                }
            }
        });

        //more apps performance
        LinearLayout moreApps = (LinearLayout) settingView.findViewById(R.id.moreapps_setting);
        moreApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=SampleStudio")));
            }
        });

        //rate us performance
        LinearLayout rateUs = (LinearLayout) settingView.findViewById(R.id.rateus_setting);
        rateUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // Only ActivityNotFoundException is caught here; other exceptions from
                    // startActivity propagate.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.taldabex.pth")));
                }catch(ActivityNotFoundException ex) {

                }
            }
        });

        //share settings perference
        LinearLayout shareApp = (LinearLayout) settingView.findViewById(R.id.share_setting);
        shareApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plain-text share through a chooser, with the same overlay info-popup fallback as
                // the feedback row.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Enjoy this launcher");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, "Enjoy this amazing Dialer + Contact app, Download it from Google Play Store. https://play.google.com/store/apps/details?id=com.taldabex.pth");
                try {
                    startActivity(Intent.createChooser(sharingIntent, "Share via"));
                } catch (ActivityNotFoundException ex) {
                    DisplayMetrics metrics = MainActivity.appContext.getResources().getDisplayMetrics();
                    int actualWidth = metrics.widthPixels;

                    if (PrefKeys.emptyView != null) {
                        RelativeLayout parent = (RelativeLayout) PrefKeys.emptyView.getChildAt(0);
                        parent.removeAllViews();
                        parent.addView(DialerActions.infoPopup(MainActivity.appContext, actualWidth,
                                MainActivity.appContext.getResources().getString(R.string.activityNotFoundShare)));
                        PrefKeys.emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        return settingView;
    }



    /**
     * Static nested task that touches only static state, so it keeps no reference to a fragment;
     * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs on a worker
     * thread between them.
     */
    public static class LoadAccountsTask extends AsyncTask<Void,Void,Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shows a loading popup in the overlay for the duration of the query.
            DisplayMetrics metrics = MainActivity.appContext.getResources().getDisplayMetrics();
            int actualWidth = metrics.widthPixels;

            if (PrefKeys.emptyView != null) {
                RelativeLayout parent = (RelativeLayout) PrefKeys.emptyView.getChildAt(0);
                parent.removeAllViews();
                parent.addView(DialerActions.loadingPopup(MainActivity.appContext, actualWidth));
                PrefKeys.emptyView.setVisibility(View.VISIBLE);
            }

            // Created on the UI thread before doInBackground runs, so the background loop always
            // has a fresh set and fresh account lists for each run.
            accountNameSet = new HashSet<>();
            accountTypes = new HashMap<>();
            accountNames = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Local to this run and used only to log each account name the first time it appears.
            Set<String> accountNamesSet = new HashSet<>();

            // Selects phone data rows with a number, with every column (null projection), so
            // raw_contact_id is available below; a contact with several numbers yields several
            // rows and is visited more than once.
            contactsCursor = MainActivity.appContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = 1", null,
                    "UPPER(" + ContactsContract.Contacts.DISPLAY_NAME + ") ASC");

            if (contactsCursor != null) {
                // With zero rows a toast is posted to the UI thread through
                // MainActivity.currentActivity, because a Toast cannot be shown from this worker
                // thread; the loop below then does nothing.
                if (contactsCursor.getCount() == 0) {
                    MainActivity.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.currentActivity,
                                    MainActivity.appContext.getResources().getString(R.string.noContactInList),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                }

                // For each contact, remember the last account name and type of its raw contacts
                String accountType = "";
                String accountName = "";
                String latestAccountName = "";
                // Stops early if the cursor has been closed elsewhere, since contactsCursor is a
                // shared static field.
                while (!contactsCursor.isClosed() && contactsCursor.moveToNext()) {
                    // Builds the entity URI from the row's raw_contact_id column, appended to the raw
                    // contacts URI.
                    Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI,
                            contactsCursor.getLong(contactsCursor.getColumnIndex("raw_contact_id"))), "entity");

                    // Per-row entity query; the projection order fixes the indexes used below: 0
                    // account name, 1 source id, 2 account type.
                    Cursor cursor_ac = MainActivity.appContext.getContentResolver().query(uri, new String[]{
                            ContactsContract.RawContacts.ACCOUNT_NAME,
                            ContactsContract.RawContacts.SOURCE_ID, ContactsContract.RawContacts.ACCOUNT_TYPE}, null, null, null);
                    try {

                        // A null account name is stored as "", so the later check treats it as no
                        // account.
                        while (cursor_ac != null && cursor_ac.moveToNext()) {
                            accountName = "";
                            if (cursor_ac.getString(0) != null)
                                accountName = cursor_ac.getString(0);

                            // HashSet.add returns true only for a name not yet seen in this run,
                            // so each name is logged once.
                            if (accountNamesSet.add(accountName))
                                Log.e("Account Name", accountName);

                            if (!cursor_ac.isNull(1)) {
                                accountType = cursor_ac.getString(2);
                            } else if (cursor_ac.isNull(1)) {
                                accountType = cursor_ac.getString(2);
                            } else {
                                accountName = latestAccountName;
                            }
                            // After the loop this holds the account name of the entity's last row,
                            // which is the one recorded below.
                            latestAccountName = accountName;
                        }
                        // accountType and latestAccountName are declared outside the row loop, so
                        // when an entity query returns no rows they keep the previous contact's
                        // values; accountNameSet then rejects that name again, so nothing is added
                        // twice.
                        if(!latestAccountName.equals("")&&!accountType.equals("")) {
                            // The first type seen for a name wins: if a later contact reports the
                            // same name with a different type, add returns false and the stored
                            // type stays.
                            if(accountNameSet.add(latestAccountName)) {
                                if(cursor_ac!=null)
                                    accountTypes.put(latestAccountName,accountType);
                                accountNames.add(latestAccountName);


                            }
                        }
                    } finally {
                        // Closed in finally so each entity cursor is released even when reading it
                        // throws.
                        if(cursor_ac!=null)
                            cursor_ac.close();
                    }

                }
            }
            // Closes the outer cursor once all contacts have been walked.
            if (contactsCursor != null)
                contactsCursor.close();

            // Only the deduplication sets are emptied; accountNames and accountTypes keep this
            // run's results for the popup shown in onPostExecute.
            accountNameSet.clear();
            accountNamesSet.clear();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread after doInBackground returns and replaces the loading popup
            // with the display-contacts popup, built after the account lists are filled.
            DisplayMetrics metrics = MainActivity.appContext.getResources().getDisplayMetrics();
            int actualWidth = metrics.widthPixels;

            if (PrefKeys.emptyView != null) {
                RelativeLayout parent = (RelativeLayout) PrefKeys.emptyView.getChildAt(0);
                parent.removeAllViews();
                parent.addView(DialerActions.displayContactsPopup(MainActivity.appContext, actualWidth));
                PrefKeys.emptyView.setVisibility(View.VISIBLE);
            }

        }
    }
}
