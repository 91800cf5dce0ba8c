/*
 * Shows one contact from the device contacts provider, chosen by the long extra "contactID".
 * onCreate calls loadContactDetails, which reads that contact's phone rows and email rows into
 * fields and loads the thumbnail. The bind methods then each fill or hide a row of the layout and
 * wire its call, SMS or email icon to DialerActions. The delete, edit, favourite and share buttons
 * act on the loaded fields. Their popups are shown in the static overlay popupLayer, whose first
 * child is emptied and refilled each time. The edit button sets AppSettings.refreshProfile, so the
 * next onResume recreates the activity and reads the provider again.
 */
package com.taldabex.pth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldabex.pth.preferences.AppSettings;
import com.taldabex.pth.preferences.DialerActions;

import java.io.IOException;

public class ContactProfileActivity extends Activity {

    /**
     * Number slots filled by loadPhones from the contact's phone rows. An empty value means
     * nothing was stored for that slot, and the matching bind method hides its row when the field
     * is null or empty.
     */
    String displayName = "", mobileNumber = "", secondMobileNumber = "", workNumber = "", secondWorkNumber = "";
    /**
     * Set once loadPhones has stored a first work number. Later work rows then go to
     * secondWorkNumber.
     */
    boolean hasWorkNumber = false;
    /**
     * Slots for the first home number and the last later one.
     */
    String homeNumber = "", secondHomeNumber = "";
    /**
     * Set by loadPhones when a first home number is stored.
     */
    boolean hasHomeNumber = false;
    /**
     * Ends up holding the DATA of the last email row read for the contact. It stays empty if the
     * contact has none.
     */
    String email = "";
    /**
     * Thumbnail URI taken from the last phone row read. loadPhoto skips it when it is null.
     */
    String photoUri = "";

    String rawContactId = "";
    /**
     * Contact row id from the "contactID" extra. It stays 0 when the intent has no extras. It is
     * used as the query argument in loadPhones and to build the edit URI.
     */
    long contactId;

    /**
     * Set to this activity in onCreate so the anonymous listeners can reach resources and start
     * activities.
     */
    Context context;

    boolean hasMobileNumber = false;

    /**
     * Source of the "themeColor" string that colours the status bar, bottom bar and row labels.
     */
    SharedPreferences preferences;

    /**
     * This screen's contact's favourite state, read from the contact's phone rows on each load. A
     * contact with no phone rows stays 0.
     */
    int starred = 0;

    /**
     * Slots for TYPE_MAIN numbers, filled the same way as the other types.
     */
    String mainNumber = "", secondMainNumber = "";
    /**
     * Set by loadPhones when a first main number is stored.
     */
    boolean hasMainNumber = false;
    /**
     * Slots for TYPE_OTHER numbers.
     */
    String otherNumber = "", secondOtherNumber = "";
    /**
     * Set by loadPhones when a first other-type number is stored.
     */
    boolean hasOtherNumber = false;

    /**
     * Static references to the latest instance and its overlay. Opening a second profile repoints
     * them, and onDestroy lets go of them.
     */
    public static Activity currentActivity;

    /**
     * The view with id backgroundLayout. Its first child must be a RelativeLayout, because the
     * delete, edit and share handlers cast it and replace its children with a popup.
     */
    public static RelativeLayout popupLayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contactprofile);

        // The static reference is set before any listener exists, so onDestroy can tell whether
        // this instance is still the latest.
        context = this;
        currentActivity = this;

        // If MainActivity has not set its static preferences, the same named private file is
        // opened directly, so the theme colour is still found.
        if(MainActivity.preferences == null) preferences = getSharedPreferences("com.taldabex.pth", Context.MODE_PRIVATE);
        else preferences = MainActivity.preferences;

        // Window.setStatusBarColor exists only from API 21. On older devices the status bar keeps
        // its default colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The stored string, or the default, must be in a form Color.parseColor accepts, such
            // as "#RRGGBB". Otherwise parseColor throws IllegalArgumentException.
            getWindow().setStatusBarColor(Color.parseColor(preferences.getString("themeColor", AppSettings.DEFAULT_THEME_COLOR)));
        }

        popupLayer = (RelativeLayout)findViewById(R.id.backgroundLayout);

        // A tap that reaches the overlay hides it, which closes whatever popup it holds.
        popupLayer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                popupLayer.setVisibility(View.GONE);
            }
        });

        LinearLayout layout = (LinearLayout)findViewById(R.id.bottombar_profilecontact);
        // The bottom bar is null-checked here, unlike the views found later.
        if(layout != null) layout.setBackgroundColor(Color.parseColor(preferences.getString("themeColor", AppSettings.DEFAULT_THEME_COLOR)));

        Bundle extras = getIntent().getExtras();
        // Bundle.getLong returns 0 when "contactID" is absent.
        if(extras != null) contactId = extras.getLong("contactID");

        // Must run before the bind calls and the star icon below. They read the fields and the
        // starred value this fills in.
        loadContactDetails();

        // Each bind reads fields filled by loadContactDetails. Rows for slots that were never
        // filled are hidden, so a contact with only a mobile number shows just the name and the
        // mobile row.
        bindNameAndMobile();
        bindSecondMobile();
        bindHome();
        bindSecondHome();
        bindWork();
        bindSecondWork();
        bindMainNumber();
        bindSecondMainNumber();
        bindOtherNumber();
        bindSecondOtherNumber();
        bindEmail();

        ((ImageView)findViewById(R.id.cancel_profilecontact)).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                finish();
            }
        });

        // The delete and edit buttons are wired after the fields are loaded, but their listeners
        // read displayName, mobileNumber and contactId only when tapped.
        bindDeleteButton();
        bindEditButton();

        // Declared final so the favourite listener can swap its icon.
        final ImageView starBtn = ((ImageView)findViewById(R.id.star_profilecontact));

        // starred now holds the STARRED column of the last phone row read, or 0 if no row
        // matched.
        if(starred == 1){
            starBtn.setImageResource(R.drawable.favourite_selected);
        } else {
            starBtn.setImageResource(R.drawable.favourite_unselected);
        }

        // The listener toggles against the in-memory starred value set above, not against a fresh
        // provider read.
        bindFavouriteButton(starBtn);

        bindShareButton();
    }

    /**
     * Puts the popup built by DialerActions.deleteContactPopup into the overlay. It passes the
     * screen width, the first mobile number and the display name; how deletion happens is up to
     * DialerActions.
     */
    private void bindDeleteButton(){

        ((ImageView)findViewById(R.id.delete_profilecontact)).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){

                // Screen width in pixels, for example 1080 on a 1080-pixel-wide display, which the
                // popup builder uses for sizing.
                int width = context.getResources().getDisplayMetrics().widthPixels;

                // popupLayer is static and is set to null when the latest instance is destroyed,
                // so it is checked before use.
                if (popupLayer != null) {
                    RelativeLayout childLayout = (RelativeLayout) popupLayer.getChildAt(0);

                    // Clearing first keeps only one popup in the overlay, even if an earlier one
                    // was never dismissed.
                    childLayout.removeAllViews();
                    childLayout.addView(DialerActions.deleteContactPopup(context, width, mobileNumber, displayName));

                    popupLayer.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void bindEditButton(){
        ((ImageView)findViewById(R.id.edit_profilecontact)).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Both flags are set before the launch and stay set even if no editor is found.
                // refreshProfile is what makes onResume recreate this screen after the editor
                // returns.
                AppSettings.contactEdited = true;
                AppSettings.refreshProfile = true;

                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));

                try{
                    startActivity(intent);
                } catch (ActivityNotFoundException e){

                    // No app handles ACTION_EDIT, so the activityNotFoundEdit string is shown in
                    // the overlay instead.
                    int width = context.getResources().getDisplayMetrics().widthPixels;

                    if (popupLayer != null) {
                        RelativeLayout childLayout = (RelativeLayout) popupLayer.getChildAt(0);

                        childLayout.removeAllViews();
                        childLayout.addView(DialerActions.infoPopup(context, width, context.getResources().getString(R.string.activityNotFoundEdit)));

                        popupLayer.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Toggles the favourite state through DialerActions by display name and flips this screen's
     * starred flag.
     */
    private void bindFavouriteButton(final ImageView button){
        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // The branch follows this screen's starred value. A contact loaded with STARRED 1
                // is removed on the first tap and added back on the second.
                if(starred == 1){
                    DialerActions.removeFromFavourites(ContactProfileActivity.this, displayName);

                    // The icon changes only when a display name was loaded, but starred flips in
                    // either case.
                    if(displayName != null && !displayName.isEmpty()) button.setImageResource(R.drawable.favourite_unselected);

                    starred = 0;
                } else {
                    DialerActions.addToFavourites(ContactProfileActivity.this, displayName);

                    if(displayName != null && !displayName.isEmpty()) button.setImageResource(R.drawable.favourite_selected);

                    starred = 1;
                }
            }
        });
    }

    /**
     * Builds a plain-text summary for ACTION_SEND: the name line, then Mobile, Home and Work lines
     * for the first number of each of those types only. For example, name "Ann" with only mobile
     * "555" gives "Ann\nMobile:555\n".
     */
    private void bindShareButton(){
        ((ImageView)findViewById(R.id.share_profilecontact)).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Second numbers and the main, other and email fields are not included in the
                // shared text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                StringBuilder detailsBuilder = new StringBuilder();

                detailsBuilder.append(displayName+"\n");
                if(!mobileNumber.isEmpty()) detailsBuilder.append("Mobile:" + mobileNumber + "\n");
                if(!homeNumber.isEmpty()) detailsBuilder.append("Home:" +homeNumber+ "\n");
                if(!workNumber.isEmpty()) detailsBuilder.append("Work:" +workNumber+ "\n");

                intent.putExtra(Intent.EXTRA_TEXT,  detailsBuilder.toString());

                try{
                    // createChooser lists the apps that accept text/plain under the title "Share
                    // via".
                    context.startActivity(Intent.createChooser(intent, "Share via"));
                } catch (ActivityNotFoundException e){
                    // If nothing can take the chooser intent, the activityNotFoundShare message is
                    // shown in the overlay instead.
                    int width = context.getResources().getDisplayMetrics().widthPixels;

                    if (popupLayer != null) {
                        RelativeLayout childLayout = (RelativeLayout) popupLayer.getChildAt(0);

                        childLayout.removeAllViews();
                        childLayout.addView(DialerActions.infoPopup(context, width, context.getResources().getString(R.string.activityNotFoundShare)));

                        popupLayer.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Fills the first other-type row. With a number, it colours the label with the theme, shows
     * the number, and wires the call and SMS icons. Without one, it hides the row's layout. The
     * listeners read the field when tapped, not when they are bound.
     */
    private void bindOtherNumber(){
        TextView textView = (TextView)findViewById(R.id.mobileother2_contactprofile);
        LinearLayout otherLayout = (LinearLayout)findViewById(R.id.mobilelayout_otherprofile);

        // The null check covers a null DATA value that loadPhones may have stored.
        if(otherNumber != null && !otherNumber.isEmpty()) {
            ((TextView) findViewById(R.id.mobileother_contactprofile)).setTextColor(Color.parseColor(preferences.getString("themeColor", AppSettings.DEFAULT_THEME_COLOR)));
            textView.setText(otherNumber);

            ((ImageView) findViewById(R.id.call_mobile_Other)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialerActions.callNumber(ContactProfileActivity.this, otherNumber);
                }
            });

            ((ImageView) findViewById(R.id.sms_mobil2_other)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialerActions.sendSms(ContactProfileActivity.this, otherNumber);
                }
            });
        } else {
            otherLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern for the second other-type number, which holds the last of any later TYPE_OTHER
     * rows.
     */
    private void bindSecondOtherNumber(){
        TextView textView = (TextView)findViewById(R.id.mobile_othercontactprofile2);
        LinearLayout otherLayout = (LinearLayout)findViewById(R.id.mobilelayoutother_contactprofile2);

        if(secondOtherNumber != null && !secondOtherNumber.isEmpty()) {
            ((TextView) findViewById(R.id.mobilelabel_othercontactprofile2)).setTextColor(Color.parseColor(preferences.getString("themeColor", AppSettings.DEFAULT_THEME_COLOR)));
            textView.setText(secondOtherNumber);

            ((ImageView) findViewById(R.id.call_mobile_other2)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialerActions.callNumber(ContactProfileActivity.this, secondOtherNumber);
                }
            });

            ((ImageView) findViewById(R.id.sms_mobile_other_2)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialerActions.sendSms(ContactProfileActivity.this, secondOtherNumber);
                }
            });
        } else {
            otherLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the email row. It has a single icon that passes the last address read by loadEmail to
     * DialerActions.sendEmail. The row is hidden when there is no address.
     */
    private void bindEmail(){
        TextView textView = (TextView)findViewById(R.id.email_contactprofile);
        LinearLayout otherLayout = (LinearLayout)findViewById(R.id.emaillayout_contactprofile);

        if(email != null && !email.isEmpty()) {
            ((TextView) findViewById(R.id.emaillabel_contactprofile)).setTextColor(Color.parseColor(preferences.getString("themeColor", AppSettings.DEFAULT_THEME_COLOR)));
            textView.setText(email);

            ((ImageView) findViewById(R.id.email_conatctprofile_icon)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialerActions.sendEmail(ContactProfileActivity.this, email);
                }
            });
        } else {
            otherLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern for the last later TYPE_MAIN number.
     */
    private void bindSecondMainNumber(){
        TextView textView = (TextView)findViewById(R.id.mainMobile_contactprofile2);
        LinearLayout mainLayout = (LinearLayout)findViewById(R.id.mainNumlayout_contactprofile2);

        if(secondMainNumber != null && !secondMainNumber.isEmpty()) {
            ((TextView) findViewById(R.id.mainMoblabel_contactprofile2)).setTextColor(Color.parseColor(preferences.getString("themeColor", AppSettings.DEFAULT_THEME_COLOR)));
            textView.setText(secondMainNumber);

            ((ImageView) findViewById(R.id.main_call_mobile2)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialerActions.callNumber(ContactProfileActivity.this, secondMainNumber);
                }
            });

            ((ImageView) findViewById(R.id.main_sms_mobile2)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialerActions.sendSms(ContactProfileActivity.this, secondMainNumber);
                }
            });
        } else {
            mainLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern for the first TYPE_MAIN number.
     */
    private void bindMainNumber(){
        TextView textView = (TextView)findViewById(R.id.mainMobile_contactprofile);
        LinearLayout mainLayout = (LinearLayout)findViewById(R.id.mainNumlayout_contactprofile);

        if(mainNumber != null && !mainNumber.isEmpty()) {
            ((TextView) findViewById(R.id.mainMoblabel_contactprofile)).setTextColor(Color.parseColor(preferences.getString("themeColor", AppSettings.DEFAULT_THEME_COLOR)));
            textView.setText(mainNumber);

            ((ImageView) findViewById(R.id.main_call_mobile)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialerActions.callNumber(ContactProfileActivity.this, mainNumber);
                }
            });

            ((ImageView) findViewById(R.id.main_sms_mobile)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialerActions.sendSms(ContactProfileActivity.this, mainNumber);
                }
            });
        } else {
            mainLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern for the last later TYPE_WORK number.
     */
    private void bindSecondWork(){
        TextView textView = (TextView)findViewById(R.id.work_contactprofile2);
        LinearLayout workLayout = (LinearLayout)findViewById(R.id.worklayout_contactprofile2);

        if(secondWorkNumber != null && !secondWorkNumber.isEmpty()) {
            ((TextView) findViewById(R.id.worklabel_contactprofile2)).setTextColor(Color.parseColor(preferences.getString("themeColor", AppSettings.DEFAULT_THEME_COLOR)));
            textView.setText(secondWorkNumber);

            ((ImageView) findViewById(R.id.call_work2)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialerActions.callNumber(ContactProfileActivity.this, secondWorkNumber);
                }
            });

            ((ImageView) findViewById(R.id.sms_work2)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialerActions.sendSms(ContactProfileActivity.this, secondWorkNumber);
                }
            });
        } else {
            workLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern for the first TYPE_WORK number. The share text uses this same field.
     */
    private void bindWork(){
        TextView textView = (TextView)findViewById(R.id.work_contactprofile);
        LinearLayout workLayout = (LinearLayout)findViewById(R.id.worklayout_contactprofile);

        if(workNumber != null && !workNumber.isEmpty()) {
            ((TextView) findViewById(R.id.worklabel_contactprofile)).setTextColor(Color.parseColor(preferences.getString("themeColor", AppSettings.DEFAULT_THEME_COLOR)));
            textView.setText(workNumber);

            ((ImageView) findViewById(R.id.call_work)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialerActions.callNumber(ContactProfileActivity.this, workNumber);
                }
            });

            ((ImageView) findViewById(R.id.sms_work)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialerActions.sendSms(ContactProfileActivity.this, workNumber);
                }
            });
        } else {
            workLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern for the last later TYPE_HOME number.
     */
    private void bindSecondHome(){
        TextView textView = (TextView)findViewById(R.id.home_contactprofile2);
        LinearLayout homeLayout = (LinearLayout)findViewById(R.id.homelayout_contactprofile2);

        if(secondHomeNumber != null && !secondHomeNumber.isEmpty()) {
            ((TextView) findViewById(R.id.homelabel_contactprofile2)).setTextColor(Color.parseColor(preferences.getString("themeColor", AppSettings.DEFAULT_THEME_COLOR)));
            textView.setText(secondHomeNumber);

            ((ImageView) findViewById(R.id.call_home2)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialerActions.callNumber(ContactProfileActivity.this, secondHomeNumber);
                }
            });

            ((ImageView) findViewById(R.id.sms_home2)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialerActions.sendSms(ContactProfileActivity.this, secondHomeNumber);
                }
            });
        } else {
            homeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern for the first TYPE_HOME number.
     */
    private void bindHome(){
        TextView textView = (TextView)findViewById(R.id.home_contactprofile);
        LinearLayout homeLayout = (LinearLayout)findViewById(R.id.homelayout_contactprofile);

        if(homeNumber != null && !homeNumber.isEmpty()) {
            ((TextView) findViewById(R.id.homelabel_contactprofile)).setTextColor(Color.parseColor(preferences.getString("themeColor", AppSettings.DEFAULT_THEME_COLOR)));
            textView.setText(homeNumber);

            ((ImageView) findViewById(R.id.call_home)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialerActions.callNumber(ContactProfileActivity.this, homeNumber);
                }
            });

            ((ImageView) findViewById(R.id.sms_home)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialerActions.sendSms(ContactProfileActivity.this, homeNumber);
                }
            });
        } else {
            homeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern for the last later TYPE_MOBILE number.
     */
    private void bindSecondMobile(){
        TextView textView = (TextView)findViewById(R.id.mobile_contactprofile2);
        LinearLayout mobileLayout = (LinearLayout)findViewById(R.id.mobilelayout_contactprofile2);

        if(secondMobileNumber != null && !secondMobileNumber.isEmpty()) {
            ((TextView) findViewById(R.id.mobilelabel_contactprofile2)).setTextColor(Color.parseColor(preferences.getString("themeColor", AppSettings.DEFAULT_THEME_COLOR)));
            textView.setText(secondMobileNumber);

            ((ImageView) findViewById(R.id.call_mobile2)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialerActions.callNumber(ContactProfileActivity.this, secondMobileNumber);
                }
            });

            ((ImageView) findViewById(R.id.sms_mobile2)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialerActions.sendSms(ContactProfileActivity.this, secondMobileNumber);
                }
            });
        } else {
            mobileLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The header colour and the name are always set, even when no phone rows were found and
     * displayName is still empty. Only the mobile row below is hidden when it has no number.
     */
    private void bindNameAndMobile(){
        ((TextView)findViewById(R.id.headerlabel_contactprofile)).setTextColor(Color.parseColor(preferences.getString("themeColor", AppSettings.DEFAULT_THEME_COLOR)));
        ((TextView)findViewById(R.id.name_contactprofile)).setText(displayName);

        TextView textView = (TextView)findViewById(R.id.mobile_contactprofile);
        LinearLayout mobileLayout = (LinearLayout)findViewById(R.id.mobilelayout_contactprofile);

        if(mobileNumber != null && !mobileNumber.isEmpty()) {
            ((TextView) findViewById(R.id.mobilelabel_contactprofile)).setTextColor(Color.parseColor(preferences.getString("themeColor", AppSettings.DEFAULT_THEME_COLOR)));
            textView.setText(mobileNumber);

            ((ImageView) findViewById(R.id.call_mobile)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialerActions.callNumber(ContactProfileActivity.this, mobileNumber);
                }
            });

            ((ImageView) findViewById(R.id.sms_mobile)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialerActions.sendSms(ContactProfileActivity.this, mobileNumber);
                }
            });
        } else {
            mobileLayout.setVisibility(View.GONE);
        }
    }

    /**
     * loadPhones must run first. It returns the selection argument (the contact id as a
     * one-element string array) that loadEmail reuses, and it sets the photoUri that loadPhoto
     * reads.
     */
    private void loadContactDetails(){
        String[] params = loadPhones();

        loadEmail(params);
        loadPhoto();
    }

    /**
     * MediaStore.Images.Media.getBitmap opens the URI through the ContentResolver and decodes the
     * whole image. On an IOException the trace is printed and the ImageView is left unchanged.
     */
    private void loadPhoto(){
        try {
            if (photoUri != null) {
                Uri path = Uri.parse(photoUri);

                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), path);

                ((ImageView) findViewById(R.id.userimage_contactprofile)).setImageBitmap(bitmap);
            }
        } catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Queries the contact's Email data rows with the same contact id argument as the phone query.
     * A null projection asks for all columns.
     */
    private void loadEmail(String[] params){
        ContentResolver cr = getContentResolver();
        String selection = ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?";

        Cursor email = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null, selection, params, null);

        try {
            // A null cursor leaves the email field as it was, so bindEmail hides the row.
            if (email != null) {

                // Only the last address of the contact is kept
                while (email.moveToNext()) {
                    String emailStr = email.getString(email.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                    this.email = emailStr;
                }

                email.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (email != null) {
                email.close();
            }
        }
    }

    /**
     * Queries the Phone rows whose CONTACT_ID matches contactId, in the provider's default order,
     * and returns the argument array for reuse. Each row overwrites displayName, photoUri, starred
     * and rawContactId, so the last row's values remain.
     */
    private String[] loadPhones(){
        String[] params = new String[] {String.valueOf(contactId)};
        String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "= ?";

        // A null projection returns every column, so the getColumnIndex lookups below find
        // DISPLAY_NAME, DATA, PHOTO_THUMBNAIL_URI, STARRED, RAW_CONTACT_ID and TYPE.
        Cursor mainCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, selection, params, null);

        try {
            if (mainCursor != null) {
                if (mainCursor.getCount() != 0) {

                    while (mainCursor.moveToNext()) {
                        displayName = mainCursor.getString(mainCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        String number = mainCursor.getString(mainCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
                        photoUri = mainCursor.getString(mainCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
                        starred = mainCursor.getInt(mainCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED));
                        rawContactId = mainCursor.getString(mainCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
                        int type = mainCursor.getInt(mainCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                        // The first number of each type goes to the main slot, later ones to the second slot
                        switch (type){
                            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                if(!hasHomeNumber) {
                                    homeNumber = number;
                                    hasHomeNumber = true;
                                } else {
                                    secondHomeNumber = number;
                                }
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                if(!hasMobileNumber){
                                    mobileNumber = number;
                                    hasMobileNumber = true;
                                } else {
                                    secondMobileNumber = number;
                                }
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                if(!hasWorkNumber){
                                    workNumber = number;
                                    hasWorkNumber = true;
                                } else {
                                    secondWorkNumber = number;
                                }
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                                if(!hasMainNumber){
                                    hasMainNumber = true;
                                    mainNumber = number;
                                } else {
                                    secondMainNumber = number;
                                }
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                                if(!hasOtherNumber){
                                    hasOtherNumber = true;
                                    otherNumber = number;
                                } else {
                                    secondOtherNumber = number;
                                }
                                break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (mainCursor != null) {
                mainCursor.close();
            }
        }

        // The array is returned even when the query failed, so loadEmail still runs with the same
        // contact id.
        return params;
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Reload the profile after returning from the contact editor
        if(AppSettings.refreshProfile){
            AppSettings.refreshProfile = false;
            recreate();
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

        // The static references are cleared only if they still point at this instance. An older
        // profile destroyed after a newer one opened must not null the newer one's overlay.
        if(currentActivity == this){
            currentActivity = null;
            popupLayer = null;
        }
    }
}
