/*
 * Shows the user's starred contacts as a grid of tappable tiles, three to a row. Creating the view
 * starts FavouritesLoadTask when the permission flag is set. The task reads starred phone rows and
 * their thumbnails in the background, then on the UI thread replaces the static contacts list and
 * rebuilds the grid through populateGrid. The grid, the tile list and the click handlers all share
 * static state, and they stay consistent only while contacts and contactTiles keep the same order.
 * A tap calls the tile's number, and a long press opens a popup that offers to remove the
 * favourite.
 */
package com.taldabex.pth.fragments;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils.TruncateAt;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldabex.pth.CircleBitmapDrawable;
import com.taldabex.pth.MainActivity;
import com.taldabex.pth.R;
import com.taldabex.pth.model.CallRecord;
import com.taldabex.pth.model.ContactItem;
import com.taldabex.pth.preferences.AppSettings;
import com.taldabex.pth.preferences.DialerActions;
import com.taldabex.pth.preferences.PrefKeys;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FavouritesFragment extends Fragment{

	/**
	 * Holds the result of the last finished load. The click handlers index into it by a tile's
	 * position, so it must only be replaced together with a rebuild of the grid.
	 */
	public static ArrayList<ContactItem> contacts;
	/**
	 * Width of the display in pixels. Each populateGrid call refreshes it, and the long-press
	 * popup is also given this value.
	 */
	static int screenWidth;
	
	/**
	 * Holds the tiles in the same order as their contacts, so position i in this list always
	 * belongs to contacts.get(i).
	 */
	static List<RelativeLayout> contactTiles;
	private String argument; 
	
	/**
     * Factory method to generate a new instance of the fragment given an argument.
     */
    public static FavouritesFragment newInstance(String argument) {
    	// The argument is stored under the same key that onCreate reads. Because of that, onCreate
    	// relies on the fragment having been made here, since getArguments returns null when no
    	// arguments were set.
    	FavouritesFragment fragment = new FavouritesFragment();
        Bundle args = new Bundle();
        args.putString("this_is_a_constant", argument);
        fragment.setArguments(args);
        return fragment; 
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        argument = getArguments().getString("this_is_a_constant");
        
    }
    
	/**
	 * Each time the tab becomes visible, the view is counted for the rate prompt and the
	 * interstitial ad is requested, as on the other tabs.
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
	 * onCreateView writes these views and the static task's onPostExecute reads them. The task
	 * holds no reference to the fragment, so it null-checks each view.
	 */
	static LinearLayout baseLayout;
	static LinearLayout favouritesLayout;
	static RelativeLayout loadingLayout;
	static TextView noFavouritesText;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.fragment_favourites, container, false);
        baseLayout = (LinearLayout) rootView.findViewById(R.id.base_layout);
        favouritesLayout = (LinearLayout) rootView.findViewById(R.id.view_favourites);
        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.loading_favourites);
        noFavouritesText = (TextView) rootView.findViewById(R.id.noFavToShow);
		
        // The load runs only once the stored permission flag is true. Otherwise the spinner is
        // hidden and the empty-state text is shown at once.
        if (MainActivity.prefs.getBoolean(PrefKeys.keyPermissionGiven, false)) {
			new FavouritesLoadTask().execute();
        }
        else {
        	noFavouritesText.setVisibility(View.VISIBLE);
        	loadingLayout.setVisibility(View.GONE);
        }
        
        return rootView;
    }
    
	/**
	 * Set on the UI thread in onPreExecute and read by doInBackground.
	 */
	static ContentResolver contentResolver;
	
    /**
     * Runs the contacts query off the UI thread and hands its list over in onPostExecute, which
     * runs on the UI thread.
     */
    public static class FavouritesLoadTask extends AsyncTask<Void, Void, Void> {

    	ArrayList<ContactItem> found;
    	
    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// A new list of this run's own is made on the UI thread before the background query
			// starts, so each run begins empty and an older run never adds to it.
			found = new ArrayList<ContactItem>();
			contentResolver = MainActivity.activity.getContentResolver();
		}

		@Override
		@SuppressWarnings("deprecation")
		protected Void doInBackground(Void... voids) {
    		Cursor cursor = null;
    		Bitmap contactPhoto = null;
    		
    		Set<String> contactSet = new HashSet<String>();
    		// The runtime permission is checked again here. If it is missing, found stays empty
    		// and onPostExecute shows the empty-state text.
    		if(ContextCompat.checkSelfPermission(MainActivity.appContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
    		{
    		
    			String[] projection = new String[] {
    					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
    					ContactsContract.CommonDataKinds.Phone.NUMBER,
    					ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI
    			};
    			String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " ASC";
    			// Selects the phone rows of contacts marked as starred. Each phone number is its
    			// own row, so a contact with two numbers comes back twice.
    			String selection = ContactsContract.Contacts.STARRED + "=?";
                String[] selectionArgs = { "1" };
                
    			cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                     projection, selection, selectionArgs, sortOrder);
    			if (cursor != null) {
                    if (cursor.getCount() == 0) {
                    	
                    }
	                    while (cursor.moveToNext()) {
	                    	String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
	                        String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	                        String imageUri = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
	                        
	                        // Reset for each row, so that a row without a thumbnail does not keep
	                        // the previous row's bitmap.
	                        contactPhoto = null;
	                        
	                        if (imageUri != null) {
	                        	// If the thumbnail cannot be read, the error is logged and the
	                        	// contact keeps a null photo, which the grid later shows as an
	                        	// initial letter.
	                        	try {
	                        		if (contentResolver != null)
	                        			contactPhoto = MediaStore.Images.Media.getBitmap(contentResolver, Uri.parse(imageUri));
	                        	}
	                        	catch (Exception e)
	                        	{
	                        		e.printStackTrace();
	                        	}
	                        }
	                        
	                        // Contacts are deduplicated by display name, and the first row
	                        // returned for a name wins. For example, two rows for "Ann" give one
	                        // tile that uses the number and photo of the first row.
	                        if (!contactSet.contains(name)) {
	                        	
	                        	ContactItem contact = new ContactItem();
	                        	contact.setPhoto(contactPhoto);
	                        	contact.setName(name);
	                        	contact.setNumber(phoneNumber);
	                        	
	                        	found.add(contact);
	                        	
	                        }
	                        
	                        contactSet.add(name);
	                    }
				}
            
			}
    		
    		// The cursor is closed whether or not any rows were read.
    		if (cursor != null && !cursor.isClosed()) {
    			cursor.close();
    		}
			
			return null;
    		
    	}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			contacts = found;
	    	
			if (FavouritesFragment.loadingLayout != null)
		    	FavouritesFragment.loadingLayout.setVisibility(View.GONE);
			
			if (FavouritesFragment.favouritesLayout != null)
				FavouritesFragment.favouritesLayout.setVisibility(View.VISIBLE);
			
			// The empty-state text shows when no favourite was found.
			if (FavouritesFragment.noFavouritesText != null)
				FavouritesFragment.noFavouritesText.setVisibility(contacts.isEmpty() ? View.VISIBLE : View.GONE);
			
			// The old rows are removed before rebuilding, so that repeated loads do not stack
			// grids on top of each other.
			if (FavouritesFragment.baseLayout != null) {
				FavouritesFragment.baseLayout.removeAllViews();
				
				FavouritesFragment.populateGrid(MainActivity.activity, FavouritesFragment.baseLayout);
			}
			
		}
    
    }
    
    /**
     * Builds one horizontal row for every three contacts and adds a square cell to it for each
     * contact. Each cell holds a coloured tile with a photo or an initial, and the name below it.
     * Every tile is recorded in contactTiles in contact order so that the click handlers can map a
     * tile back to its contact.
     */
    public static void populateGrid(final Context context, final LinearLayout baseLayout2) {
    	
    	contactTiles = new ArrayList<>();
		int contactIndex = 0;
		/*
		 * Populate grid with contact tiles
		 */
		int x = 0;
		
		DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
		screenWidth = displaymetrics.widthPixels;
		
		// rowIndex steps by three. With 7 contacts it takes the values 0, 3 and 6, giving three
		// rows, and the contactIndex check below leaves only one tile in the last row.
		for (int rowIndex = 0; rowIndex < contacts.size(); rowIndex+=3)
		{
			LinearLayout rowLayout = new LinearLayout(context);
			LayoutParams rowParams = new LayoutParams(screenWidth, LayoutParams.WRAP_CONTENT);
			rowParams.setMargins(0, 5, 0, 0);
			rowLayout.setLayoutParams(rowParams);
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			
			baseLayout2.addView(rowLayout);
			
			for (int tileRow = 0; tileRow < 3; tileRow++) {
				if (contactIndex < contacts.size()) {
				
					int width = screenWidth/3;
					
					final LinearLayout contactTileContent = new LinearLayout(context);
					contactTileContent.setLayoutParams(new LayoutParams(width, width));
					contactTileContent.setOrientation(LinearLayout.VERTICAL);
					contactTileContent.setGravity(Gravity.CENTER);
					
					rowLayout.addView(contactTileContent);
					
					final RelativeLayout tile = new RelativeLayout(context);
					
					// The tile takes three quarters of the cell. For example, on a 1080 px wide
					// screen the cell is 360 px, the tile is 360 - 90 = 270 px, and the name line
					// below it is 90 px high.
					int dimension = width - (width/4);
					
					tile.setLayoutParams(new RelativeLayout.LayoutParams(dimension, dimension));
					
					contactTileContent.addView(tile);
					
					// The icon style preference picks a square or an oval background. Both use the
					// "themeColor" preference, falling back to AppSettings.defaultThemeColor.
					if(MainActivity.prefs.getString(PrefKeys.keyFavIconStyle, PrefKeys.keyFavIconStyleSquare).equals(PrefKeys.keyFavIconStyleSquare)){
						ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
						shapeDrawable.getPaint().setColor(Color.parseColor(MainActivity.prefs.getString("themeColor", MainActivity.prefs.getString("themeColor", AppSettings.defaultThemeColor))));
						shapeDrawable.getPaint().setAntiAlias(true);
						tile.setBackgroundDrawable(shapeDrawable);
					}
					else{
						ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
						shapeDrawable.getPaint().setColor(Color.parseColor(MainActivity.prefs.getString("themeColor", MainActivity.prefs.getString("themeColor", AppSettings.defaultThemeColor))));
						shapeDrawable.getPaint().setAntiAlias(true);
						tile.setBackgroundDrawable(shapeDrawable);
					}
					
					tile.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v) {
							// Finds the tapped tile by identity. Its position then selects the
							// contact, which is stored as MainActivity.selectedRecord before the
							// call is placed.
							for (int i = 0; i < contactTiles.size(); i++) {
								if (contactTiles.get(i) == v)
								{
									CallRecord callRecord = new CallRecord();
									callRecord.setName(contacts.get(i).getName());
									callRecord.setNumber(contacts.get(i).getNumber());
									MainActivity.selectedRecord= callRecord;
									DialerActions.callNumber(MainActivity.activity, contacts.get(i).getNumber());
								}
							}
						}
					});
					
					tile.setOnLongClickListener(new OnLongClickListener(){
						@Override
						public boolean onLongClick(View v) {
							for (int i = 0; i < contactTiles.size(); i++) {
								if (contactTiles.get(i) == v){
									CallRecord callRecord = new CallRecord();
									callRecord.setName(contacts.get(i).getName());
									callRecord.setNumber(contacts.get(i).getNumber());
									MainActivity.selectedRecord = callRecord;
									// The popup appears only when PrefKeys.emptyView exists. Its
									// first child is emptied and then filled with the
									// remove-favourite popup for this position and tile.
									if(PrefKeys.emptyView !=null){
										RelativeLayout viewLayout= (RelativeLayout) PrefKeys.emptyView.getChildAt(0);
										viewLayout.removeAllViews();
										viewLayout.addView(DialerActions.removeFavoritePopup(context, screenWidth, i, contactTiles.get(i)));
										PrefKeys.emptyView.setVisibility(View.VISIBLE);
									}					
								}
							}
							// Returning true consumes the long press, so the click handler does
							// not also fire.
							return true;
						}
					});

					// The tile is added after its listeners are attached. This keeps tile position
					// i equal to contact position i.
					contactTiles.add(tile);
					
					/*
					 * Inside each tile, add images, text, etc
					 */
					ImageView imageView = new ImageView(context);
					imageView.setLayoutParams(new LayoutParams(dimension, dimension));
					tile.addView(imageView);
					
					TextView initialText = new TextView(context);
					initialText.setLayoutParams(new LayoutParams(dimension, dimension));
					initialText.setTextColor(Color.parseColor("#FFFFFF"));
					initialText.setTextSize(25);
					initialText.setGravity(Gravity.CENTER);
					
					tile.addView(initialText);
					
					TextView contactNameText = new TextView(context);
					contactNameText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, width/4));
					contactNameText.setBackgroundColor(Color.parseColor("#00000000"));
					contactNameText.setTextColor(Color.WHITE);
					contactNameText.setTextSize(15);
					// x and contactIndex start at zero and are both incremented once per tile, so
					// x always equals the current contact's position.
					contactNameText.setText(contacts.get(x).getName());
					contactNameText.setGravity(Gravity.CENTER);
					contactTileContent.addView(contactNameText);
					contactNameText.setPadding(3, 0, 3, 0);
					contactNameText.setSingleLine(true);
					contactNameText.setEllipsize(TruncateAt.END);
					contactNameText.setMaxLines(1);
					try {
						
						if (contacts.get(x).getPhoto() != null) {
							
		            		// In square style the bitmap is shown as it is. In any other style it
		            		// is wrapped in a CircleBitmapDrawable and the tile's background is
		            		// cleared, so that no oval shows around the circle.
		            		if(MainActivity.prefs.getString(PrefKeys.keyFavIconStyle, PrefKeys.keyFavIconStyleSquare).equals(PrefKeys.keyFavIconStyleSquare)){
		            			imageView.setImageBitmap(contacts.get(x).getPhoto());
		            		}
		            		else{
		            			Drawable circleBitmap = new CircleBitmapDrawable(contacts.get(x).getPhoto());
		            			imageView.setImageDrawable(circleBitmap);
		            			tile.setBackgroundColor(Color.TRANSPARENT);
		            		}
		            		
		            		initialText.setText("");
		            	}
		            	else {
		            		imageView.setImageDrawable(null);
				            
		            		// Without a photo, the first letter of the name is shown, or "U" when
		            		// there is no name.
		            		String name = contacts.get(x).getName();
		            		// For example, a contact named "Maria" shows "M".
		            		initialText.setText(name != null && !name.isEmpty() ? name.substring(0, 1) : "U");
		            	}
	            	} 
	            	catch (OutOfMemoryError e) {
	            		e.printStackTrace();
	            	}
					
					contactIndex++;
					x++;
					
				}
			}
		}
		
		// Tile animation runs only when its preference is switched on.
		if (MainActivity.prefs.getBoolean(PrefKeys.keyFavAnimation, false))
			animateSpecialTiles();
    }
    
    /**
     * Rotates the tiles at positions 0, 4, 8 and 10, if they exist. A list of five favourites
     * therefore animates only tiles 0 and 4.
     */
    private static void animateSpecialTiles() {
		for (int x = 0; x < FavouritesFragment.contactTiles.size(); x++) {
    		if (x == 0)
    			DialerActions.animateRotation(FavouritesFragment.contactTiles.get(x));
    		if (x == 4)
    			DialerActions.animateRotation(FavouritesFragment.contactTiles.get(x));
    		if (x == 8)
    			DialerActions.animateRotation(FavouritesFragment.contactTiles.get(x));
    		if (x == 10)
    			DialerActions.animateRotation(FavouritesFragment.contactTiles.get(x));
    	}
    }

}
