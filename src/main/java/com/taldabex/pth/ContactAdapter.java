/*
 * Binds contacts to list rows showing the name on a theme-coloured background. Each row's photo is
 * loaded off the UI thread by ContactImageLoader, which falls back to the name's first letter when
 * there is no photo. filter rebuilds the shown list from the allItems snapshot by case-insensitive
 * substring match. replaceItems changes only that snapshot. The SectionIndexer methods map a
 * letter's character code to the first contact in that section, and row animations are skipped
 * while SideBar.animateList is false.
 */
package com.taldabex.pth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.taldabex.pth.model.ContactItem;
import com.taldabex.pth.preferences.AppSettings;
import com.taldabex.pth.preferences.PrefKeys;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactAdapter extends BaseAdapter implements SectionIndexer{

	/**
	 * The caller's list itself; filter clears and refills it, so the caller sees the filtered
	 * contents too.
	 */
	public List<ContactItem> items;
	Context context;
	ContactViewHolder viewHolder;
	/**
	 * The full, unfiltered contacts that filter searches; items only ever shows a subset of these.
	 */
	private ArrayList<ContactItem> allItems;
	int lastPosition = 0;
	
	public ContactAdapter(List<ContactItem> items,Context context) {
		
		this.items=items;
		this.context=context;
		allItems = new ArrayList<ContactItem>();
		allItems.addAll(items);
	}
	
	@Override
	public int getCount() {
		
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	/**
	 * Only the snapshot changes here, with no notify, so the shown rows change only when filter
	 * next runs.
	 */
	public void replaceItems(List<ContactItem> items)
	{
	    allItems.clear();
	    allItems.addAll(items);
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		if(view==null){
			
			LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			view=inflate.inflate(R.layout.contact_list_item, null);
			viewHolder=new ContactViewHolder();
			viewHolder.nameView=(TextView) view.findViewById(R.id.name);
			viewHolder.alphabetView=(TextView) view.findViewById(R.id.alphabet);
			viewHolder.imageView=(ImageView) view.findViewById(R.id.pic);
			viewHolder.baseImageLayout=(RelativeLayout) view.findViewById(R.id.base_image_layout);
			viewHolder.mainLayout=(LinearLayout) view.findViewById(R.id.mainLayContact);
			view.setTag(viewHolder);
		}else {
			viewHolder=(ContactViewHolder) view.getTag();
		}
		
		// An out-of-range position or running out of memory skips the bind, and the recycled row
		// keeps its old name and picture.
		try
		{
			ContactItem contactItem=items.get(position);
			viewHolder.nameView.setText(contactItem.getName());
			ShapeDrawable circle = new ShapeDrawable(new RectShape());
			circle.getPaint().setColor(Color.parseColor(MainActivity.preferences.getString("themeColor", AppSettings.defaultThemeColor)));
			circle.getPaint().setAntiAlias(true);
			viewHolder.baseImageLayout.setBackgroundDrawable(circle);
			// Each bind starts a new loader task and tags the row's image with it, so an older,
			// slower task of a recycled row finds itself replaced and leaves the row alone.
			ContactImageLoader loader=new ContactImageLoader(viewHolder.imageView,viewHolder.alphabetView,contactItem.getPhotoUri(),contactItem.getName());
			viewHolder.imageView.setTag(loader);
			loader.execute();
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		catch (IndexOutOfBoundsException e){
			e.printStackTrace();
		}
		
		if(MainActivity.preferences != null)
		{
			// SideBar sets animateList to false while a finger is on a letter, which keeps rows
			// from sliding in during the jump.
			if(MainActivity.preferences.getBoolean(PrefKeys.keyAnimationStatus, true) && SideBar.animateList)
			{
				if(lastPosition > position)
				{
					Animation iteamAnimation = AnimationUtils.loadAnimation(context, R.anim.push_right_in); // init the animation
					viewHolder.mainLayout.startAnimation(iteamAnimation); 
					lastPosition = position;
				}
				else if(lastPosition < position)
				{
					Animation iteamAnimation = AnimationUtils.loadAnimation(context, R.anim.push_left_in); // init the animation
					viewHolder.mainLayout.startAnimation(iteamAnimation); 
					lastPosition = position;
				}
			}
		}
		
		return view;
	}
	
	// Filters the visible items by name
    public void filter(String charText) {
        // Both sides are lower-cased with the default locale, so "an" matches "Daniel" and "ANNA".
        // An empty query restores every contact, and a contact whose name is null makes this
        // throw.
        charText = charText.toLowerCase(Locale.getDefault());
        items.clear();
        if (charText.length() == 0) {
            items.addAll(allItems);
        } 
        else 
        {
            for (ContactItem wp : allItems) 
            {
                if (wp.getName().toLowerCase(Locale.getDefault()).contains(charText)) 
                {
                	items.add(wp);
                }
            }
        }
        // Redraws the list from the rebuilt items.
        notifyDataSetChanged();
    }

	@Override
	public Object[] getSections() {
		// No section labels are offered; only the two lookups below are given.
		return new Object[0];
	}

	@Override
	public int getPositionForSection(int section) {
		// A linear scan that returns the first match, for example the first contact whose section
		// starts with 'M' or 'm' when section is 77.
		for (int i = 0; i < getCount(); i++) {
			// Sections are compared as character codes against the upper-cased first letter of the
			// section; -1 means no contact starts with it. An empty section throws.
			if (items.get(i).getSection().toUpperCase().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		// The character code of the section's first character as stored, e.g. "M" gives 77, with
		// no upper-casing.
		return items.get(position).getSection().charAt(0);
	}
	
	static class ContactViewHolder{
		
		TextView nameView,alphabetView;
		ImageView imageView;
		RelativeLayout baseImageLayout;
		LinearLayout mainLayout;
	}
	/**
	 * Loads one contact photo in the background and puts it, or an initial letter, into the row
	 * views it was given.
	 */
	class ContactImageLoader extends AsyncTask<Void, Void, Bitmap>{

		ImageView imageView;
		TextView nameView;
		String photoUri;
		String displayName;
		
		
		public ContactImageLoader(ImageView imageView,TextView nameView,String photoUri, String displayName) {
		
			this.imageView=imageView;
			this.photoUri=photoUri;
			this.nameView=nameView;
			this.displayName = displayName;
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			// A row recycled since this task started carries a newer loader in its tag, so this
			// result is dropped.
			if(imageView.getTag() != this)
				return;
			
			if(bitmap==null){
				
				imageView.setImageDrawable(null);
				// No photo shows the capitalised first letter, e.g. "zoe" gives "Z"; a missing or
				// empty name shows "U".
				if(displayName != null && !displayName.isEmpty())
				{
					nameView.setText(displayName.substring(0, 1).toUpperCase());
				}
				else
				{
					nameView.setText("U");
				}
				
			}else{
				
				imageView.setImageBitmap(bitmap);
				// Clears the letter so it does not sit over the photo.
				nameView.setText("");
			}
		}
		@Override
		protected Bitmap doInBackground(Void... params)
		{
			Bitmap contactPhoto = null;
			try {
				
				if (photoUri != null) {
					// Reads the whole image through the content resolver; only IOException is
					// caught, and it leaves a null result so the letter is shown.
					contactPhoto = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(photoUri));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return contactPhoto;
		}
	}
}
