/*
 * Dial pad screen: the digit keys build a number in an EditText, the call key dials it through
 * DialerActions, and the save key opens the system contact editor prefilled with it. Each change
 * to the number looks up a matching contact through PhoneLookup and, when one is found, shows its
 * name and photo in a bar that also dials when tapped. onCreateView must run before onClick,
 * onLongClick or the theming in setUserVisibleHint, since they use the view fields it sets. The
 * order of keypadButtons is what tells onClick which key was pressed. Vibration and a dial tone on
 * key presses depend on preferences.
 */
package com.taldabex.pth.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldabex.pth.MainActivity;
import com.taldabex.pth.preferences.AppSettings;
import com.taldabex.pth.preferences.DialerActions;
import com.taldabex.pth.preferences.PrefKeys;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements both listener interfaces so that one onClick serves every key and onLongClick serves
 * the zero key.
 */
public class DialerFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Besides the rate prompt and the ad, reapplies the theme color whenever the views exist, so a
     * color chosen elsewhere shows up, and clears the number on every visibility change, whether
     * shown or hidden.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            DialerActions.showRatePrompt(MainActivity.appContext);
            DialerActions.loadInterstitialAd(MainActivity.appContext);
        }
        if (keypadButtons != null && keypadButtons.size() > 0) {
            String themeColor = MainActivity.preferences.getString("themeColor", AppSettings.defaultThemeColor);
            searchLayout.setBackgroundColor(Color.parseColor(themeColor));
            for (int position = 0; position < keypadButtons.size(); position++) {
                // Indices 0 to 13 hold LinearLayout keys; index 14 is the delete ImageView, which
                // keeps its own look.
                if (position >= 0 && position <= 13) {
                    ((LinearLayout)keypadButtons.get(position)).setBackgroundColor(Color.parseColor(themeColor));
                }
            }
            // setText("") fires the text watcher, which hides the delete button and, with contacts
            // permission, hides the contact bar because the lookup of "" returns an empty name.
            dialedNumber.setText("");
        }
    }
    String argument;
    /**
     * Public and static, so other classes can read or set the dialed number directly.
     */
    public static EditText dialedNumber;
    static ImageView photoView;
    static TextView nameView;
    /**
     * The index of each entry is its key identity in onClick: 0 to 8 are digits 1 to 9, then 9 is
     * star, 10 zero, 11 hash, 12 call, 13 save and 14 delete.
     */
    List<Object> keypadButtons;
    static MediaPlayer tonePlayer;
    LinearLayout searchLayout;
    ImageView deleteButton;

    /**
     * Stores the text under the bundle key that onCreate reads back.
     */
    public static DialerFragment newInstance(String text) {
        DialerFragment f = new DialerFragment();

        // Supply text input argument.
        Bundle args = new Bundle();
        args.putString("this_is_a_constant", text);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the fragment to have been built by newInstance; otherwise getArguments() returns
        // null.
        argument = getArguments().getString("this_is_a_constant");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialerLayout = inflater.inflate(com.taldabex.pth.R.layout.fragment_dialer, container, false);
        // A new list on each inflate, so the keys always refer to the current layout.
        keypadButtons = new ArrayList<Object>();

        dialedNumber = (EditText) dialerLayout.findViewById(com.taldabex.pth.R.id.dialedET);

        keypadButtons.add(dialerLayout.findViewById(com.taldabex.pth.R.id.button1));
        keypadButtons.add(dialerLayout.findViewById(com.taldabex.pth.R.id.button2));
        keypadButtons.add(dialerLayout.findViewById(com.taldabex.pth.R.id.button3));
        keypadButtons.add(dialerLayout.findViewById(com.taldabex.pth.R.id.button4));
        keypadButtons.add(dialerLayout.findViewById(com.taldabex.pth.R.id.button5));
        keypadButtons.add(dialerLayout.findViewById(com.taldabex.pth.R.id.button6));
        keypadButtons.add(dialerLayout.findViewById(com.taldabex.pth.R.id.button7));
        keypadButtons.add(dialerLayout.findViewById(com.taldabex.pth.R.id.button8));
        keypadButtons.add(dialerLayout.findViewById(com.taldabex.pth.R.id.button9));
        keypadButtons.add(dialerLayout.findViewById(com.taldabex.pth.R.id.button_star));
        keypadButtons.add(dialerLayout.findViewById(com.taldabex.pth.R.id.button_zero));
        keypadButtons.add(dialerLayout.findViewById(com.taldabex.pth.R.id.button_hash));
        keypadButtons.add(dialerLayout.findViewById(com.taldabex.pth.R.id.button_call));
        keypadButtons.add(dialerLayout.findViewById(com.taldabex.pth.R.id.button_save));
        keypadButtons.add(dialerLayout.findViewById(com.taldabex.pth.R.id.button_delete_number));

        // The delete key is also kept in its own field so the text watcher can show or hide it.
        deleteButton = (ImageView) dialerLayout.findViewById(com.taldabex.pth.R.id.button_delete_number);

        String themeColor = MainActivity.preferences.getString("themeColor", AppSettings.defaultThemeColor);

        for (int position = 0; position < keypadButtons.size(); position++) {
            // The first fourteen entries are cast to LinearLayout and the delete key to ImageView,
            // so the layout must use those view types for these ids.
            if (position >= 0 && position <= 13) {
                // Add long press listener to the 0 button
                if (position == 10) {
                    ((LinearLayout)keypadButtons.get(position)).setOnLongClickListener(this);
                }

                ((LinearLayout)keypadButtons.get(position)).setOnClickListener(this);
                ((LinearLayout)keypadButtons.get(position)).setBackgroundColor(Color.parseColor(themeColor));
            } else if (position == 14) {

                ((ImageView) keypadButtons.get(position)).setOnClickListener(this);
            }
        }
        // Search layout click
        searchLayout = (LinearLayout) dialerLayout.findViewById(com.taldabex.pth.R.id.dialer_searchview_layout);
        // The contact bar gets the same theme color as the keys.
        searchLayout.setBackgroundColor(Color.parseColor(themeColor));
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the contact bar dials only when the phone-state preference is set;
                // otherwise the tap does nothing.
                boolean phoneStatePermGiven = MainActivity.preferences.getBoolean(PrefKeys.keyReadPhoneStatus,false);
                if (phoneStatePermGiven) {
                    // Make phone call
                    DialerActions.callNumber(getActivity(), dialedNumber.getText().toString());
                }
            }
        });
        // Name of the contact matching the dialed number
        nameView = (TextView) dialerLayout.findViewById(com.taldabex.pth.R.id.dialer_name);
        // Photo of the contact matching the dialed number
        photoView = (ImageView) dialerLayout.findViewById(com.taldabex.pth.R.id.dialer_pic);

        // Static, so a new inflate replaces the player used by every instance, and the old one is
        // released. It stays null if creation fails, and onClick would then throw when dial tones
        // are enabled.
        if (tonePlayer != null) tonePlayer.release();
        tonePlayer = MediaPlayer.create(MainActivity.appContext, com.taldabex.pth.R.raw.dial_tone);
        // Listen to changes in the edittext holding the dialed numbers
        dialedNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The lookup runs only with the runtime READ_CONTACTS permission; without it the
                // contact bar keeps whatever state it had.
                if (ContextCompat.checkSelfPermission(MainActivity.appContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    // Looks up the whole current text, not just the changed part.
                    String[] contactInfo = lookupContact(MainActivity.appContext, dialedNumber.getText().toString());

                    // A null or empty name means no contact matched, and the bar is hidden in the
                    // else branch.
                    if (contactInfo[0] != null && !contactInfo[0].isEmpty()) {
                        searchLayout.setVisibility(View.VISIBLE);
                        nameView.setText(contactInfo[0]);

                        if (contactInfo[1] != null && !contactInfo[1].isEmpty()) {
                            // Load the contact's photo
                            try {
                                // Loads the image behind the thumbnail URI; if that fails, the
                                // error is printed and the previous photo stays on screen.
                                Bitmap bitmap = MediaStore.Images.Media.getBitmap(MainActivity.appContext.getContentResolver(), Uri.parse(contactInfo[1]));
                                photoView.setImageBitmap(bitmap);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Default picture when no photo is available
                            photoView.setImageResource(com.taldabex.pth.R.drawable.contacts_on);
                        }
                    } else {
                        // Hide search view if no matching contact
                        searchLayout.setVisibility(View.GONE);
                    }
                }
                // Hide delete button
                if (dialedNumber.getText() != null && dialedNumber.getText().toString().isEmpty()) {
                    // INVISIBLE keeps the button's space in the layout, so the row does not shift
                    // as digits come and go.
                    deleteButton.setVisibility(View.INVISIBLE);
                }
                // Display delete button when there is something in the text box
                else if (dialedNumber.getText() != null && dialedNumber.getText().toString().length() > 0) {
                    deleteButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Do nothing
            }
        });
        return dialerLayout;
    }

    /**
     * Returns a two-item array of display name and photo URI. Both stay "" for a null or empty
     * number, a null cursor or no match; a matching row's values come from the first row and can
     * be null. For example, a number no contact has gives {"", ""}.
     */
    public static String[] lookupContact(Context context, String number) {
        String name = "";
        String photoURI1 = "";
        String[] result = new String[]{"", ""};
        if (number != null && !number.isEmpty()) {
            String[] projection = new String[]{
                    ContactsContract.Data.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
            };
            // PhoneLookup matches by phone number, and Uri.encode keeps characters such as "#" and
            // "+" intact in the URI path.
            Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), projection, null, null, null);
            if (cursor == null) {
                // Returns the empty pair at once when the provider gives no cursor.
                return result;
            }
            if (cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                photoURI1 = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        result[0] = name;
        result[1] = photoURI1;
        return result;
    }

    @Override
    public void onClick(View v) {
        // Vibration defaults to on and the dial tone to off when the preferences were never set.
        boolean vibrationON = MainActivity.preferences.getBoolean(PrefKeys.keyVibrate, true);
        if (vibrationON) {
            // Get the Vibrator service
            Vibrator v1 = (Vibrator) MainActivity.appContext.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrate for 100 milliseconds
            v1.vibrate(100);
        }

        boolean soundON = MainActivity.preferences.getBoolean(PrefKeys.keyDialTone, false);
        if (soundON) {
            // Play tone when a button is clicked after the stream has stopped
            if (!tonePlayer.isPlaying()) {
                tonePlayer.start();
            }
        }
        // The pressed view is matched against the list by identity, and its index picks the
        // action.
        for (int position = 0; position < keypadButtons.size(); position++) {
            if (v == keypadButtons.get(position)) {
                switch (position) {
                    // button 1
                    case 0:
                        dialedNumber.append("1");
                        break;
                    // button 2
                    case 1:
                        dialedNumber.append("2");
                        break;
                    // button 3
                    case 2:
                        dialedNumber.append("3");
                        break;
                    // button 4
                    case 3:
                        dialedNumber.append("4");
                        break;
                    // button 5
                    case 4:
                        dialedNumber.append("5");
                        break;
                    // button 6
                    case 5:
                        dialedNumber.append("6");
                        break;
                    // button 7
                    case 6:
                        dialedNumber.append("7");
                        break;
                    // button 8
                    case 7:
                        dialedNumber.append("8");
                        break;
                    // button 9
                    case 8:
                        dialedNumber.append("9");
                        break;
                    // Star button
                    case 9:
                        dialedNumber.append("*");
                        break;
                    // Zero button
                    case 10:
                        // Add "+" when the 0 button is long pressed. See View.OnLongClickListener
                        dialedNumber.append("0");
                        break;
                    // # button
                    case 11:
                        dialedNumber.append("#");
                        break;
                    // call button
                    case 12:
                        // Check that something has been entered
                        if (dialedNumber.getText().toString().isEmpty()) {
                            // An empty number is not dialed; a short toast asks for digits
                            // instead.
                            Toast.makeText(getActivity(), getActivity().getResources().getString(com.taldabex.pth.R.string.enterSomeDigit), Toast.LENGTH_SHORT).show();
                        } else {
                            // The call key is gated by the stored permission preference, not a
                            // runtime check.
                            boolean permissionGiven = MainActivity.preferences.getBoolean(PrefKeys.keyPermissionGiven,false);
                            if (permissionGiven) {
                                String phoneNumber = dialedNumber.getText().toString();
                                // A code that starts with "*" and ends with "#" has only its final
                                // "#" percent-encoded: "*123#" becomes "*123%23", and "*#06#"
                                // becomes "*#06%23".
                                if(phoneNumber.startsWith("*")  && phoneNumber.endsWith("#")){
                                    phoneNumber = "*"+phoneNumber.substring(1,phoneNumber.length()-1)+ Uri.encode("#");
                                    DialerActions.callNumber(getActivity(), phoneNumber);
                                    // Leaves the switch so that the plain call below is skipped.
                                    break;
                                }
                                DialerActions.callNumber(getActivity(), dialedNumber.getText().toString());
                            }
                            // No permission
                            else {
                                Toast.makeText(MainActivity.appContext, getActivity().getResources().getString(com.taldabex.pth.R.string.pleaseGivePer), Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 13:
                        // Save to contacts button
                        if (dialedNumber.getText().toString().isEmpty()) {
                            // Display a toast
                            Toast.makeText(getActivity(), getActivity().getResources().getString(com.taldabex.pth.R.string.enterSomeDigit), Toast.LENGTH_SHORT).show();
                        } else {
                            // Trigger alert to reload contacts after adding new contact
                            AppSettings.contactsReloadRequired = true;
                            // Both flags are set before the editor opens, so the contacts page
                            // reloads on its next onResume even if the user cancels.
                            AppSettings.contactUpdated = true;
                            try {
                                Intent addToContactsIntent = new Intent(Intent.ACTION_INSERT,
                                        ContactsContract.Contacts.CONTENT_URI);
                                // setType sets the contact MIME type, so the editor is chosen by
                                // type.
                                addToContactsIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                                // Prefills the editor's phone field with the dialed number.
                                addToContactsIntent.putExtra(ContactsContract.Intents.Insert.PHONE, dialedNumber.getText().toString());
                                startActivity(addToContactsIntent);
                            }
                            catch (Exception e) {
                                // Any failure to start the editor is only printed; the reload
                                // flags stay set.
                                e.printStackTrace();
                            }
                        }
                        break;
                    // Delete digit button
                    case 14:
                        // Check that the number is not empty
                        if (!dialedNumber.getText().toString().isEmpty()) {
                            String number = dialedNumber.getText().toString();
                            // Get the number without the last digit
                            number = number.substring(0, dialedNumber.getText().length() - 1);
                            // Display the digits
                            dialedNumber.setText(number);
                        }
                        break;
                }
            }
        }
    }


    /**
     * Returning true consumes the long press, so releasing the zero key after it does not also
     * fire onClick; the number gets "+" and no "0".
     */
    @Override
    public boolean onLongClick(View v) {
        // Check which view triggered the long click (the 0 button)
        if (v == keypadButtons.get(10)) {
            // Append "+" to the number string
            dialedNumber.append("+");
        }
        // Returns true for any long-pressed view, though only the zero key has this listener.
        return true;
    }
}
