package com.taldabex.pth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.taldabex.pth.preferences.DialerActions;
import com.taldabex.pth.preferences.PrefKeys;

public class RateLayoutFactory 
{

	public static LinearLayout createRateLayout(Context context, SharedPreferences prefs)
	{
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		
		int screenWidth = dm.widthPixels;
		
		// Final copies so the anonymous click listeners below can capture them.
		final Context activityContext = context;
		final SharedPreferences preferences = prefs;
		
		// On a 1080 px wide screen this is 90, so the card is 990 px wide; the margin is taken off
		// the width once, not from each side.
		int spaceFromSides = screenWidth / 12;
		
		LinearLayout rateAppLayout = new LinearLayout(context);
		rateAppLayout.setLayoutParams(new LayoutParams(screenWidth - spaceFromSides, ViewGroup.LayoutParams.WRAP_CONTENT));
		rateAppLayout.setOrientation(LinearLayout.VERTICAL);
		GradientDrawable sd = new GradientDrawable();
		sd.setShape(GradientDrawable.RECTANGLE);
		sd.setColor(Color.WHITE);
		// Integer division first: 1080 / 80 gives a radius of 13, not 13.5.
		sd.setCornerRadius(screenWidth / 80);
		rateAppLayout.setBackgroundDrawable(sd);
		rateAppLayout.setGravity(Gravity.CENTER);
		
		TextView titleTV = new TextView(context);
		titleTV.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		titleTV.setText(context.getResources().getString(R.string.rateourapp));
		titleTV.setTextColor(Color.BLACK);
	    // setTextSize takes scaled pixels, while the paddings are raw pixels.
	    titleTV.setTextSize(20);
	    titleTV.setPadding(5, 5, 5, 10);
	    titleTV.setTypeface(null, Typeface.BOLD);
	    titleTV.setGravity(Gravity.CENTER);
	    
	    rateAppLayout.addView(titleTV);
	    
	    TextView messageTV = new TextView(context);
	    messageTV.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    messageTV.setText(context.getResources().getString(R.string.ratemessage));
	    messageTV.setTextColor(Color.BLACK);
	    messageTV.setGravity(Gravity.CENTER);	
	    // With a 1080 px width the bottom padding is 1080 / 18 = 60 px, the gap above the first
	    // divider.
	    messageTV.setPadding(spaceFromSides, 10, spaceFromSides, screenWidth / 18);
	    
	    rateAppLayout.addView(messageTV);
	    
	    LinearLayout horizontalLayout2 = new LinearLayout(rateAppLayout.getContext());
	    // A divider 2 px high, filling the card's width.
	    horizontalLayout2.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 2));
	    horizontalLayout2.setBackgroundColor(Color.GRAY);
	    
	    rateAppLayout.addView(horizontalLayout2);
	    
	    TextView fiveStarTV = new TextView(context);
	    fiveStarTV.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    fiveStarTV.setTextColor(Color.parseColor("#000000"));
	    fiveStarTV.setGravity(Gravity.CENTER);
	    fiveStarTV.setTextSize(18);
	    // Vertical padding is a third of the side margin, e.g. 30 px when the margin is 90.
	    fiveStarTV.setPadding(spaceFromSides, spaceFromSides / 3, spaceFromSides, spaceFromSides / 3);
	    fiveStarTV.setText(context.getResources().getString(R.string.ratefivestar));
	    
	    fiveStarTV.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 try {
						// If no app handles the market link, startActivity throws, the empty catch
						// swallows it, and neither the rating state nor the view is changed.
						activityContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.taldabex.pth")));
						DialerActions.updateRatingState(0, 3, preferences);	
			  		    PrefKeys.emptyView.setVisibility(View.GONE);
						
			        } catch (Exception e) {
			        }
			}
		});
	    
	    rateAppLayout.addView(fiveStarTV);
	    
	    LinearLayout horizontalLayout3 = new LinearLayout(rateAppLayout.getContext());
	    horizontalLayout3.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 2));
	    horizontalLayout3.setBackgroundColor(Color.GRAY);
	    
	    rateAppLayout.addView(horizontalLayout3);
	    
	    TextView remindLaterTV = new TextView(context);
	    remindLaterTV.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    remindLaterTV.setTextColor(Color.parseColor("#000000"));
	    remindLaterTV.setGravity(Gravity.CENTER);
	    remindLaterTV.setTextSize(18);
	    remindLaterTV.setPadding(spaceFromSides, spaceFromSides / 3, spaceFromSides, spaceFromSides / 3);
	    remindLaterTV.setText(context.getResources().getString(R.string.reminder));
	    
	    remindLaterTV.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Unlike the rate row, this runs outside a try and opens nothing; it only updates
				// the stored state and hides the view.
				DialerActions.updateRatingState(0, 1, preferences);	
	  		    PrefKeys.emptyView.setVisibility(View.GONE);
			}
		});
	    
	    rateAppLayout.addView(remindLaterTV);
		
		return rateAppLayout;
	}
}
