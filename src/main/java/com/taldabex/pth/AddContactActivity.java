/*
 * Shows a form for a contact's name, mobile, home and work numbers and email, and writes it to the
 * Android contacts provider. onCreate paints the labels, the bottom bar and the picture circle in
 * the theme color from shared preferences. It then fills the fields from intent extras and picks a
 * mode: edit when the caller sends callFrom EDIT_CONTACT, save otherwise. In save mode the save
 * button runs insertContact, which creates a raw contact and its data rows in one batch. In edit
 * mode it runs updateContact, which scans the contact's phone rows and then updates the rows it
 * found or inserts the missing ones. Both hand their list of ContentProviderOperation to
 * applyBatch.
 */
package com.taldabex.pth;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldabex.pth.preferences.AppSettings;

import java.util.ArrayList;

public class AddContactActivity extends FragmentActivity
{
	EditText nameInput;
	EditText mobileInput;
	EditText homeInput;
	EditText workInput;
	EditText emailInput;
	
	/**
	 * Static, so one value is shared by every instance of this screen. onCreate resets it to SAVE
	 * and sets EDIT only for an edit call, and the save button reads it to choose between update
	 * and insert.
	 */
	static String mode = "SAVE";
	
	/**
	 * contactId, rawContactId and emailStored are set from the extras only in edit mode and stay
	 * null otherwise. updateContact selects rows by contactId, and newRow inserts rows under
	 * rawContactId.
	 */
	String contactId;
	String rawContactId;
	String emailStored;
	
	/**
	 * Taken from MainActivity when its static preferences are set, otherwise opened by the same
	 * name in private mode, so both paths read the same themeColor key.
	 */
	SharedPreferences preferences;

	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_contact);
		Bundle extras = getIntent().getExtras();

		nameInput = (EditText) findViewById(R.id.name_add_contact);
		mobileInput = (EditText) findViewById(R.id.mobile_add_contact);
		homeInput = (EditText) findViewById(R.id.home_add_contact);
		workInput = (EditText) findViewById(R.id.work_add_contact);
		emailInput = (EditText) findViewById(R.id.email_add_contact);

		// Keeps the soft keyboard hidden when the window gains focus, so the prefilled form opens
		// without it.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		ImageView picView = (ImageView) findViewById(R.id.pic_addcontact);
		TextView addNewContactTitle  = (TextView) findViewById(R.id.addnewcontact_addcontact);
		TextView nameTitle  = (TextView) findViewById(R.id.name_addcontact);
		TextView mobileTitle  = (TextView) findViewById(R.id.mobile_addcontact);
		TextView homeTitle  = (TextView) findViewById(R.id.home_addcontact);
		TextView workTitle  = (TextView) findViewById(R.id.work_addcontact);
		TextView emailTitle  = (TextView) findViewById(R.id.email_addcontact);
		
		if(MainActivity.preferences == null)
			preferences = getSharedPreferences("com.taldabex.pth",Context.MODE_PRIVATE);
		else
			preferences = MainActivity.preferences;
		
		LinearLayout bottomBar = (LinearLayout) findViewById(R.id.bottombar_addcontact);
		
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse, so a
		// malformed themeColor value stops onCreate here. The same lookup is repeated for each
		// label and for the bar.
		addNewContactTitle.setTextColor(Color.parseColor(preferences.getString("themeColor", AppSettings.defaultThemeColor)));
		nameTitle.setTextColor(Color.parseColor(preferences.getString("themeColor", AppSettings.defaultThemeColor)));
		mobileTitle.setTextColor(Color.parseColor(preferences.getString("themeColor", AppSettings.defaultThemeColor)));
		homeTitle.setTextColor(Color.parseColor(preferences.getString("themeColor", AppSettings.defaultThemeColor)));
		workTitle.setTextColor(Color.parseColor(preferences.getString("themeColor", AppSettings.defaultThemeColor)));
		emailTitle.setTextColor(Color.parseColor(preferences.getString("themeColor", AppSettings.defaultThemeColor)));
		bottomBar.setBackgroundColor(Color.parseColor(preferences.getString("themeColor", AppSettings.defaultThemeColor)));
		
		// The mode is static, so reset it for every new screen.
		mode = "SAVE";
		
		if (extras != null) {

			// The null check comes first because the extras may lack callFrom. Any other callFrom
			// value, or none, takes the prefill branch below.
			if (extras.getString("callFrom") != null
					&& extras.getString("callFrom").equals("EDIT_CONTACT")) {
				
				String nameString = extras.getString("name");
				String mobileNumberString = extras.getString("mobileNumber");
				String homeNumberString = extras.getString("homeNumber");
				String workNumberString = extras.getString("workNumber");
				String emailString = extras.getString("email");
				
				contactId = extras.getString("contactID");
				rawContactId = extras.getString("rowContactId");
				
				nameInput.setText(nameString);
				mobileInput.setText(mobileNumberString);
				homeInput.setText(homeNumberString);
				workInput.setText(workNumberString);
				emailInput.setText(emailString);
				// Kept so that updateContact can find the email row by its old address after the
				// field has been edited.
				emailStored = emailString;
				
				addNewContactTitle.setText("Edit contact");
				mode= "EDIT";

			} else {
				// Outside edit mode the caller may pass a number and a name to prefill. A missing
				// key gives null, which setText shows as an empty field.
				String numberString = extras.getString("number");
				String nameString = extras.getString("name");
				nameInput.setText(nameString);
				mobileInput.setText(numberString);
			}

		
		}
		
		// An anti-aliased oval in the theme color becomes the picture view's background, drawing a
		// filled circle behind the image.
		ShapeDrawable circle = new ShapeDrawable(new OvalShape());
		circle.getPaint().setColor(Color.parseColor(preferences.getString("themeColor", AppSettings.defaultThemeColor)));
		circle.getPaint().setAntiAlias(true);
		picView.setBackgroundDrawable(circle);

		nameInput.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		mobileInput.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		homeInput.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		workInput.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		emailInput.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		ImageView cancelButton = (ImageView) findViewById(R.id.cancel_add_contact);

		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				finish();
			}
		});

		ImageView saveButton = (ImageView) findViewById(R.id.save_add_contact);

		saveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				// Edit mode only runs updateContact. Save mode inserts, raises both AppSettings
				// change flags and closes the screen, even after a failed insert whose error
				// insertContact has already shown.
				if(mode.equals("EDIT")){
					
					updateContact();
				
				
				}else if(mode.equals("SAVE"))
				{
				
				insertContact();
				AppSettings.contactsChanged = true;
				AppSettings.contactListChanged = true;
				finish();
				}

		

			}
		});

	}

	/**
	 * Reads the five fields and learns from one query which phone types the contact already has.
	 * It then builds one batch: an update for the name row, and for each phone type and the email
	 * either an update of the existing row or an insert of a new one. For example, with only a
	 * mobile stored, a home number of 555 typed in, and work and email empty with no stored email,
	 * the batch holds the name update, a mobile update and one home insert.
	 */
	private void updateContact() {
		
		String displayName = nameInput.getText().toString();
		String mobileNumber = mobileInput.getText().toString();
		String homeNumber = homeInput.getText().toString();
		String workNumber = workInput.getText().toString();
		String email = emailInput.getText().toString();
		
		String mobileNumberStored = null;
		String homeNumberStored = null;
		String workNumberStored = null;

		String contactIdSelection  = "contact_id= ?";
		
		// Reads every phone row of this contact only to learn whether a mobile, home and work
		// number already exist.
		Cursor phones = getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				null, contactIdSelection,
				new String[] { contactId }, null);

		// Find out whether the contact already has a mobile, home and work number.
		try {

			if (phones != null && phones.getCount()!= 0) {
				while (phones.moveToNext()) 
				{
						String number = phones
						.getString(phones
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					
				// TYPE is the data2 column, which the later selections match by its number given
				// as a string. If a type appears more than once, the last number read is kept, but
				// only whether it is non-null matters below.
				int type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));    

	                

                // Other types, such as custom or fax, are ignored here and are never updated.
                switch (type) 
                {
                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                    	mobileNumberStored =number;
                    	break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                    	homeNumberStored =number;
                    	break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                    	workNumberStored =number;
                    	break;
                    
                }
                

				}

			}

		} 
		catch (Exception e)
		{
				
		}

		finally {
			// Runs whether or not the loop throws, so the cursor is always closed.
			if (phones != null) {
				phones.close();
			}
		}

		
		    
		    	    try {

						ContentResolver contnetResolver = getContentResolver();
	
		    	    String mimetypeSelection = "contact_id = ? AND mimetype = ?";
		    	    
		    	    // Three values for selection, which has three placeholders. mimetypeSelection
		    	    // has two and is used for the name and email updates.
		    	    String mobileNumberWhereArgs[] = {contactId, Phone.CONTENT_ITEM_TYPE, String.valueOf(Phone.TYPE_MOBILE)};
		    	    String selection = "contact_id = ? AND mimetype = ? AND data2 = ?";
		    	    
		    	    String homeNumberWhereArgs[] = {contactId, Phone.CONTENT_ITEM_TYPE,String.valueOf(Phone.TYPE_HOME)};
		    	    String workNumberWhereArgs[] = {contactId, Phone.CONTENT_ITEM_TYPE,String.valueOf(Phone.TYPE_WORK)};
		    	    
		    	    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
	
	    	    
	    	    
	    	    // getText().toString() never yields null, so every field with a stored row, even an
	    	    // empty one, adds an update to the batch; an empty field adds no new row.
	    	    if(displayName!=null)
	    	    {
	    	    // Email.DATA names the data1 column, which in a structured-name row holds the
	    	    // display name, so this rewrites the name in every such row of the contact.
	    	    ops.add(ContentProviderOperation
	        			.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection(
	        					mimetypeSelection, new String[]{contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE})
	        			.withValue(ContactsContract.CommonDataKinds.Email.DATA, displayName)
	        			.build());
	    	    }
	    	    
	    	    if(mobileNumber!=null)
	    	    {
		    	    // A mobile row is updated only if the scan above found one. Otherwise a new
		    	    // mobile phone row is inserted into the raw contact given as "rowContactId". The
		    	    // home and work numbers below work the same way.
		    	    if (mobileNumberStored != null) 
		    	    {
		    		  // Hits every row of this contact that has the phone mime type and the mobile
		    		  // type, across all its raw contacts, and sets data1, the number.
		    		  ops.add(ContentProviderOperation
		        			.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection(
		        				 selection, mobileNumberWhereArgs)
		        			.withValue("data1", mobileNumber)
		        			.build());
			    	    
		    	    }
		    	    else if (!mobileNumber.isEmpty())
		    	    {
			    	    ops.add(newRow(Phone.CONTENT_ITEM_TYPE, Phone.TYPE_MOBILE, mobileNumber));
		    	    }
	    	    }
	    	    
	    	    if(homeNumber!=null)
	    	    {
	    	    	if (homeNumberStored != null)
	        	        ops.add( ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
	       	    		.withSelection(selection, homeNumberWhereArgs)
		    	        .withValue("data1", homeNumber)
		    			.build());
	    	    	else if (!homeNumber.isEmpty())
	    	    		ops.add(newRow(Phone.CONTENT_ITEM_TYPE, Phone.TYPE_HOME, homeNumber));
	    	    }
	           
	    	    
	    	    if(workNumber!=null)
	    	    {
	    	    	if (workNumberStored != null)
	           	        ops.add( ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
	           	    		.withSelection(selection, workNumberWhereArgs)
		    	        .withValue("data1", workNumber)
		    			.build());
	    	    	else if (!workNumber.isEmpty())
	    	    		ops.add(newRow(Phone.CONTENT_ITEM_TYPE, Phone.TYPE_WORK, workNumber));
	    	    }
	    	    
	    	    if(email!=null)
	    	    {
		    	    // Only the email row holding the address the screen was opened with is rewritten,
		    	    // and it keeps its type. Without one, a new address goes in as a work email.
		    	    if (emailStored != null && !emailStored.isEmpty())
		    	    ops.add(ContentProviderOperation
		        			.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection(
		        					mimetypeSelection + " AND data1 = ?", new String[]{contactId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, emailStored})
		        			.withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
		        			.build());
		    	    else if (!email.isEmpty())
		    	    ops.add(newRow(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK, email));
	    	    }
	    	    
	    	    
	    	    // applyBatch runs the operations in list order. A failure is shown in a short toast.
	    	    contnetResolver.applyBatch(ContactsContract.AUTHORITY, ops);
	    	
	    	    } 
	    	    
	    	    
	    	    catch (Exception e) {
		    	    
	    	    e.printStackTrace();
	    	    Toast.makeText(this, "Exception: " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * A new data row of the given mime type and type, holding value in data1, for the raw contact
	 * given as "rowContactId".
	 */
	private ContentProviderOperation newRow(String mimeType, int type, String value) {
		// data2 holds the type and data1 holds the number or address, for both phone and email
		// rows. rawContactId comes from the extras, which fill it only in edit mode, the only path
		// that reaches this method.
		return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
				.withValue(ContactsContract.Data.MIMETYPE, mimeType)
				.withValue("data2", type)
				.withValue("data1", value)
				.build();
	}

	/**
	 * Builds one batch whose first operation inserts a raw contact with no account. Each later
	 * data row gets that raw contact's new id through a back reference to result 0. For example,
	 * the name Ann, a mobile of 555 and everything else empty give three operations: the raw
	 * contact, the name and the mobile.
	 */
	private void insertContact() {

		String displayName = nameInput.getText().toString();
		String mobileNumber = mobileInput.getText().toString();
		String homeNumber = homeInput.getText().toString();
		String workNumber = workInput.getText().toString();
		String email = emailInput.getText().toString();

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		// Must stay first, because every withValueBackReference below points at index 0 of the
		// batch results.
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
				.build());

		// getText().toString() never yields null, so this check always passes and the name row is
		// added even when empty. Phone and email rows are added only for filled fields.
		if(displayName!=null)
		{
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(					
							ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName)
					.build());
		}

		// Each phone row carries its number and a type, mobile, home or work, so one contact can
		// hold one number of each kind.
		if(!mobileNumber.isEmpty())
		{
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
							mobileNumber)
					.withValue(
							ContactsContract.CommonDataKinds.Phone.TYPE,
							ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
					.build());
		
		}
		if(!homeNumber.isEmpty())
		{

		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
						homeNumber)
				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
				.build());
		}
		
		if(!workNumber.isEmpty())
		{

		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
						workNumber)
				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
				.build());
		}
		
		if(!email.isEmpty())
		{
			// A new email is always stored with the work type, the same type updateContact uses
			// for an added address.
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Email.DATA,
							email)
					.withValue(ContactsContract.CommonDataKinds.Email.TYPE,
							ContactsContract.CommonDataKinds.Email.TYPE_WORK)
					.build());

		}

		try {
			// The whole list goes to the provider in one call. On failure the stack trace is
			// printed and the message is shown in a short toast, and the caller still closes the
			// screen.
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Exception: " + e.getMessage(),
					Toast.LENGTH_SHORT).show();
		}

	}
}
