/*
 * Shows the device's phone contacts in a searchable list with an alphabet side bar, loading them
 * off the main thread. onCreateView inflates the layout, stores its views and a fresh list and
 * adapter in static fields, then starts ContactLoadTask when the stored permission flag is set;
 * otherwise it shows the empty-state view. The task's onPreExecute shows the loading view and
 * clears the shared list. doInBackground fills the list either from all phone rows or, when an
 * account type is chosen in preferences, through loadPhonesForContact for each raw contact.
 * onPostExecute hands the list to the adapter or shows the empty view, and onResume and onPause
 * use AppSettings.contactsReloadRequired to run a load again.
 */
package com.taldabex.pth.fragments;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldabex.pth.ContactAdapter;
import com.taldabex.pth.ContactProfileActivity;
import com.taldabex.pth.MainActivity;
import com.taldabex.pth.SideBar;
import com.taldabex.pth.model.ContactItem;
import com.taldabex.pth.preferences.AppSettings;
import com.taldabex.pth.preferences.DialerActions;
import com.taldabex.pth.preferences.PrefKeys;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Most view and data fields are static, so every instance and the static ContactLoadTask share one
 * set. The task writes into whatever views the most recent call to onCreateView() inflated.
 */
public class ContactsFragment extends Fragment {

    /**
     * Copied from the arguments bundle in onCreate.
     */
    private String argument;

    /**
     * Called by the pager host when the page is shown or hidden; only the shown case triggers the
     * rate prompt and the interstitial load, and it does so every time the page comes into view.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            DialerActions.showRatePrompt(MainActivity.appContext);
            DialerActions.loadInterstitialAd(MainActivity.appContext);
        }
    }
    /**
     * These are null until onCreateView() has run. The task's onPreExecute checks them for null, but
     * onPostExecute uses them directly.
     */
    static RelativeLayout loadingView;
    static RelativeLayout contactsContainer;
    static TextView noContactView;
    /**
     * Replaced with a new list on each onCreateView, while the task adds entries through this
     * static field, so a running load writes into whichever list the field holds at that moment.
     */
    static ArrayList<ContactItem> contacts;
    static ContactAdapter contactAdapter;
    /**
     * Taken from MainActivity.currentActivity in onCreateView; only the all-contacts branch of
     * doInBackground queries through it.
     */
    static ContentResolver contentResolver;
    // Search view
    static ImageView clearButton;
    static EditText searchInput;
    // Alphabet side index
    public static TextView sideIndexTextView ;
    public static LinearLayout alphabetSideIndexLayout;
    static ListView contactsListView;
    // Help to group contacts by name to avoid repetitions
    static HashSet<String> seenNames;
    /**
     * Kept so onPause can cancel a load that is still running.
     */
    ContactLoadTask loadTask;
    SideBar sideIndex;

    /**
     * Stores the text under the same bundle key that onCreate reads back.
     */
    public static ContactsFragment newInstance(String text) {
        ContactsFragment f = new ContactsFragment();
        Bundle b = new Bundle();
        b.putString("this_is_a_constant", text);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the fragment to have been built by newInstance, because getArguments() returns
        // null when setArguments was never called.
        argument = getArguments().getString("this_is_a_constant");
    }

    /**
     * Loads again only when other code has asked for it: the add-contact click, the dialer's save
     * key, or an onPause that cancelled a load. The flag is cleared first, so one request leads to
     * one load.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (AppSettings.contactsReloadRequired) {
            AppSettings.contactsReloadRequired = false;
            // This is the stored preference; the real runtime permission is checked again inside
            // doInBackground.
            boolean permissionGiven = MainActivity.preferences.getBoolean(PrefKeys.keyPermissionGiven,false);
            if(permissionGiven) {
                loadTask = new ContactLoadTask();
                loadTask.execute();
            }
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contactsLayout = inflater.inflate(com.taldabex.pth.R.layout.fragment_contacts, container, false);

        contactsListView = (ListView) contactsLayout.findViewById(com.taldabex.pth.R.id.contacts_list);
        // Layout holding contacts
        contactsContainer = (RelativeLayout) contactsLayout.findViewById(com.taldabex.pth.R.id.view_contacts);
        // Loading message
        loadingView = (RelativeLayout) contactsLayout.findViewById(com.taldabex.pth.R.id.loading_contacts);
        //Alphabet Side Index
        sideIndex = (SideBar) contactsLayout.findViewById(com.taldabex.pth.R.id.sideIndex);
        alphabetSideIndexLayout = (LinearLayout) contactsLayout.findViewById(com.taldabex.pth.R.id.alphabetSideIndex);
        // No contact view
        noContactView = (TextView) contactsLayout.findViewById(com.taldabex.pth.R.id.noContactToShow);
        // Must be set before a load starts, since the all-contacts query uses this static
        // resolver.
        contentResolver = MainActivity.currentActivity.getContentResolver();

        GradientDrawable gradientDrawable = new GradientDrawable();
        // Fill and one-pixel stroke use the same theme color, falling back to
        // AppSettings.defaultThemeColor; Color.parseColor throws IllegalArgumentException for a
        // stored string it cannot parse.
        gradientDrawable.setColor(Color.parseColor(MainActivity.preferences.getString("themeColor", AppSettings.defaultThemeColor)));
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setStroke(1, Color.parseColor(MainActivity.preferences.getString("themeColor", AppSettings.defaultThemeColor)));
        // Change background color based on user theme preference
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // setBackground exists only from API 16, so older devices take the deprecated
            // setBackgroundDrawable below.
            alphabetSideIndexLayout.setBackground(gradientDrawable);
        } else {
            alphabetSideIndexLayout.setBackgroundDrawable(gradientDrawable);
        }
        // Alphabet TextView
        sideIndexTextView = (TextView) contactsLayout.findViewById(com.taldabex.pth.R.id.alphabetSideIndexTextView);
        searchInput = (EditText) contactsLayout.findViewById(com.taldabex.pth.R.id.searchEditText);
        contacts = new ArrayList<ContactItem>();
        // The adapter is built on the list just created, and onPostExecute later passes the filled
        // list to it through replaceItems.
        contactAdapter = new ContactAdapter(contacts, MainActivity.currentActivity);
        contactsListView.setAdapter(contactAdapter);

        boolean permissionGiven = MainActivity.preferences.getBoolean(PrefKeys.keyPermissionGiven,false);

        // Check if permission has been given by the user
        if (permissionGiven) {
            loadTask = new ContactLoadTask();
            // The task is started only after every view field above has been assigned, since
            // onPostExecute uses them without null checks.
            loadTask.execute();
        }
        // No permission
        else {
            // Hide loading view
            loadingView.setVisibility(View.GONE);
            // Show report view
            noContactView.setVisibility(View.VISIBLE);
        }
        // Side Bar click
        sideIndex.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onLetterChanged(String s) {
                // Only the first character of the touched letter is used; -1 means no contact
                // starts with it, and the list is left where it is.
                int position = contactAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    contactsListView.setSelection(position);
                }
            }
        });
        // Add new contact
        ImageView addContact = (ImageView) contactsLayout.findViewById(com.taldabex.pth.R.id.add_contact_icon);
        addContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_INSERT on the contacts URI asks the system to open an editor for a new
                // contact.
                Intent addContactIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                try {
                    ContactsFragment.this.startActivity(addContactIntent);
                } catch (ActivityNotFoundException anfe) {
                    int screenWidth = MainActivity.appContext.getResources().getDisplayMetrics().widthPixels;

                    // PrefKeys.emptyView is shared with other screens, and its first child must be
                    // a RelativeLayout; the error popup is shown only when that container has been
                    // set.
                    if (PrefKeys.emptyView != null) {
                        RelativeLayout itemRelivativelayout = (RelativeLayout) PrefKeys.emptyView.getChildAt(0);
                        // Remove any existing view
                        itemRelivativelayout.removeAllViews();
                        itemRelivativelayout.addView(DialerActions.infoPopup(MainActivity.appContext, screenWidth, MainActivity.appContext.getResources().getString(com.taldabex.pth.R.string.activityNotFound)));
                        // Show view
                        PrefKeys.emptyView.setVisibility(View.VISIBLE);
                    }
                }
                // Trigger alert to reload contacts after adding new contact
                AppSettings.contactsReloadRequired = true;
                // Both flags are set even when no editor could be opened, so the next onResume
                // reloads in either case.
                AppSettings.contactUpdated = true;
            }
        });
        // Clear search input
        clearButton = (ImageView) contactsLayout.findViewById(com.taldabex.pth.R.id.clearSV);
        // Hidden at start because the search box starts empty.
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change filters the adapter and turns off SideBar.animateList; clearing the
                // box turns it back on. For example, typing "a" filters and shows the clear
                // button, and deleting it back to "" hides the button again.
                if (contactAdapter != null) {
                    if (s != null) {
                        contactAdapter.filter(s.toString());
                        SideBar.animateList = false;
                    }
                }
                if (s != null && s.toString().isEmpty()) {
                    clearButton.setVisibility(View.GONE);
                    SideBar.animateList = true;
                } else {
                    clearButton.setVisibility(View.VISIBLE);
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
        return contactsLayout;
    }

    /**
     * Static nested class, so it holds no reference to a fragment instance and works only through
     * the static fields.
     */
    public static class ContactLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // onPreExecute runs on the main thread before the background work, so the loading view
            // appears before any query starts.
            if (loadingView != null) {
                // show loading view
                loadingView.setVisibility(View.VISIBLE);
            }

            if (contactsContainer != null) {
                // hide contact list
                contactsContainer.setVisibility(View.GONE);
            }

            if (noContactView != null){
                // Hide report screen
                noContactView.setVisibility(View.GONE);
            }

            // Emptied so that a second load does not append to the entries of the first.
            if (contacts != null){
                contacts.clear();
            }

            // Set seen names
            seenNames = new HashSet<>();
        }

        @Override
        protected Void doInBackground(Void... inparams) {

            // Without the runtime permission nothing is read, and onPostExecute then shows the
            // empty view because onPreExecute already cleared the list.
            if (ContextCompat.checkSelfPermission(MainActivity.appContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                // Local to this run and keyed by display name, so only the first row the cursor
                // returns for each name is kept; a contact with several numbers shows one of them.
                HashSet<String> addedNames = new HashSet<>();

                // Get selected account to use to load contacts
                String selectedAccountType = MainActivity.preferences.getString(PrefKeys.keySelectedListType, "");
                // Get all contacts
                if (selectedAccountType.equals("")) {
                    Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                    String[] projection = new String[]{
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                            ContactsContract.Contacts.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.Contacts.HAS_PHONE_NUMBER,
                            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
                    };
                    // Keeps only rows whose contact has at least one phone number.
                    String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1";
                    String[] selectionArgs = null;
                    // Case-insensitive sort by name, so the sections come out in A-to-Z order.
                    String sortOrder = "UPPER(" + ContactsContract.Contacts.DISPLAY_NAME + ") ASC";
                    Cursor people = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);

                    if (people != null) {
                        // Reads each row until the cursor is exhausted or has been closed.
                        while (!people.isClosed() && people.moveToNext()) {

                            long contactID = people.getLong(people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

                            String name = people.getString(people.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                            String phoneNumber = people.getString(people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                            String normalizedPhoneNumber = people.getString(people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                            String photo = people.getString(people.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));

                            // The section is the first letter in upper case: "anna" gives "A".
                            // "42nd" gives "4" and a null name gives "", and both fall to the else
                            // branch below.
                            String section = "";
                            if (name != null && name.length() == 1) {
                                section = name.toUpperCase();
                            } else if (name != null && name.length() > 1) {
                                section = name.substring(0, 1).toUpperCase();
                            }
                            // Avoid duplicate contacts
                            if(addedNames.add(name)) {
                                ContactItem p = new ContactItem();
                                p.setName(name);
                                p.setPhoneNumber(phoneNumber);
                                p.setId(contactID);
                                p.setPhotoUri(photo);
                                // Only a single ASCII capital counts as a section; accented first
                                // letters such as "É" and digits take the other value.
                                if (section.matches("[A-Z]")) {
                                    p.setSection(section.toUpperCase());
                                } else {
                                    p.setSection("#000000");
                                }
                                p.setNormalizedNumber(normalizedPhoneNumber);
                                if (!selectedAccountType.equals("")) {
                                    p.setAccountType(selectedAccountType);
                                }
                                p.setSelected(false);
                                contacts.add(p);
                            }
                        }
                        // Closed once reading ends, so the cursor is not left open.
                        if (people != null && !people.isClosed()) {
                            people.close();
                        }
                    }
                }
                // Load contacts from specified account type
                else {
                    // Looks up raw contacts of the chosen account type, then fetches phone rows
                    // for each one through loadPhonesForContact, which drops duplicates through
                    // seenNames.
                    Uri uri2 = ContactsContract.RawContacts.CONTENT_URI;
                    String[] projection2 = new String[]{
                            ContactsContract.RawContacts.CONTACT_ID,
                            ContactsContract.RawContacts.ACCOUNT_TYPE,
                            ContactsContract.Contacts.DISPLAY_NAME

                    };
                    String selection2 = ContactsContract.RawContacts.ACCOUNT_TYPE + "= ?";
                    String[] selectionArgs2 = new String[]{selectedAccountType};
                    String sortOrder2 = "UPPER(" + ContactsContract.Contacts.DISPLAY_NAME + ") ASC";
                    // Queries through the application context's resolver instead of the static
                    // field.
                    Cursor cursor = MainActivity.appContext.getContentResolver().query(uri2, projection2, selection2, selectionArgs2, sortOrder2);
                    // It stays 0 when the cursor is null.
                    int contactIdColumn = 0;
                    if (cursor != null) {
                        // The column index is read once and reused for every row.
                        contactIdColumn = cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
                    }

                    if (cursor != null) {
                        while (!cursor.isClosed() && cursor.moveToNext()) {
                            // Several raw contacts can share one contact id, and each starts its
                            // own query; repeated names are then dropped inside
                            // loadPhonesForContact.
                            String id = cursor.getString(contactIdColumn);
                            if (id != null) {
                                loadPhonesForContact(id, MainActivity.appContext);
                            }
                        }
                    }
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
                // Emptied once the load is done; onPreExecute creates a new set for the next run
                // anyway.
                if(seenNames != null){
                    seenNames.clear();
                }
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The contact views are shown only when the list has entries and an adapter exists;
            // otherwise the empty-state branch runs.
            if (contacts.size() > 0 && contactAdapter != null) {
                // Hide loading view
                loadingView.setVisibility(View.GONE);
                // Show contacts view
                contactsContainer.setVisibility(View.VISIBLE);
                // Hide no contact view
                noContactView.setVisibility(View.GONE);
                // Gives the filled list to the adapter and redraws the list.
                contactAdapter.replaceItems(contacts);
                contactAdapter.notifyDataSetChanged();
                // The listener is set again after every load; a click reads the id from the static
                // list at the clicked position and sends it as the extra "contactID".
                contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
                        Intent contactProfileIntent = new Intent(MainActivity.appContext, ContactProfileActivity.class);
                        contactProfileIntent.putExtra("contactID", contacts.get(position).getId());
                        MainActivity.appContext.startActivity(contactProfileIntent);
                    }
                });
                // Fast scroll stays off, so the alphabet side bar is the only way to jump through
                // the list.
                contactsListView.setFastScrollEnabled(false);
            } else {
                // Hide loading view
                loadingView.setVisibility(View.GONE);
                // Hide contacts view
                contactsContainer.setVisibility(View.GONE);
                // Show no contact view
                noContactView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Get phone numbers for a given contact id
    public static void loadPhonesForContact(String contactID, Context context) {

        // Reads every phone row of one contact and appends one ContactItem per new display name to
        // the shared list; a name already present in seenNames from earlier calls in the same load
        // is skipped.
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.Contacts.HAS_PHONE_NUMBER,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
        };
        // The contact id is bound as an argument rather than written into the selection string.
        String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
        String[] selectionArgs = new String[]{contactID};
        // No sort order, so rows come back in the provider's order and the first row of each name
        // wins.
        String sortOrder = null;
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long contactIDCursor = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                String normalizedPhoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                String photo = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));

                // Same section rule as the all-contacts branch: "bob" gives "B", and a null or
                // one-symbol non-letter name falls through to the else branch below.
                String section = "";
                if (name != null && name.length() > 1) {
                    section = name.substring(0, 1).toUpperCase();
                } else if (name != null && name.length() == 1) {
                    section = name.toUpperCase();
                }
                // Avoid duplicate contacts
                if(seenNames.add(name)) {
                    ContactItem p = new ContactItem();
                    p.setName(name);
                    p.setPhoneNumber(phoneNumber);
                    p.setId(contactIDCursor);
                    // The photo URI is set only when the row has one, leaving the ContactItem's
                    // own default otherwise.
                    if (photo != null) {
                        p.setPhotoUri(photo);
                    }
                    if (section.matches("[A-Z]")) {
                        p.setSection(section.toUpperCase());
                    } else {
                        // Names that do not start with an ASCII letter are grouped under "#" in
                        // this branch.
                        p.setSection("#");
                    }
                    p.setNormalizedNumber(normalizedPhoneNumber);
                    p.setSelected(false);
                    contacts.add(p);
                }
            }
        }
        // The cursor is closed after all its rows have been read.
        if (cursor != null) {
            cursor.close();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // Cancels with interruption, so a run in progress may stop before onPostExecute. Its
        // partly filled list remains in the static field until onResume runs the load anew.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
            // Sets the flag so that the next onResume starts a new load.
            AppSettings.contactsReloadRequired = true;
        }
    }
}
