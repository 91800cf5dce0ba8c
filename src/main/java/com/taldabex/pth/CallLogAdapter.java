/*
 * Binds a list of call records to list rows, reusing each inflated row through a holder kept in
 * the view's tag. getView shows the number, or the name when the number is empty, and colours the
 * row by the label "Missed", "Incoming" or "Outgoing". It then shows the call date and turns the
 * duration, a string of seconds, into hour, minute and second text. The theme colour and the
 * animation switch come from MainActivity.preferences, and a row slides in from a side chosen by
 * comparing its position with the last animated one. The adapter reads the caller's list itself,
 * not a copy.
 */
package com.taldabex.pth;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldabex.pth.model.CallRecord;
import com.taldabex.pth.preferences.AppSettings;
import com.taldabex.pth.preferences.PrefKeys;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class CallLogAdapter extends BaseAdapter{

	/**
	 * The caller's list itself; getCount, getItem and getView all read it, so changes to it show
	 * on the next redraw.
	 */
	public List<CallRecord> items;
	Context context;
	ViewHolder viewHolder;
	private ArrayList<CallRecord> allItems;
	/**
	 * Position of the last row that animated, starting at 0, so the row at position 0 does not
	 * animate on the first pass.
	 */
	int lastPosition = 0;
	
	public CallLogAdapter(List<CallRecord> items,Context context) {
		
		this.items=items;
		this.context=context;
		// A separate copy of the items as they were at construction.
		allItems = new ArrayList<CallRecord>();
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
		
		// The id is just the position, so an id follows the slot, not the record, when the list
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		
		if(view==null){
			
			LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			view=inflate.inflate(R.layout.cll_log_list_item, null);
			viewHolder=new ViewHolder();
			viewHolder.name=(TextView) view.findViewById(R.id.name);
			viewHolder.alphabet=(TextView) view.findViewById(R.id.alphabet);
			viewHolder.icon=(ImageView) view.findViewById(R.id.pic);
			viewHolder.baseImageLayout=(RelativeLayout) view.findViewById(R.id.base_image_layout);
			viewHolder.callType=(TextView) view.findViewById(R.id.callType_call_log);
			viewHolder.time=(TextView) view.findViewById(R.id.time_call_log);
			viewHolder.numberType=(TextView) view.findViewById(R.id.number_type);
			viewHolder.mainLayout = (LinearLayout) view.findViewById(R.id.mainLayCallLog);
			view.setTag(viewHolder);
		}else {
			viewHolder=(ViewHolder) view.getTag();
		}
		
		CallRecord call=items.get(position);
		
		
		// A row with a number shows the number; only rows without one fall back to the name.
		if(call.getNumber() == null || call.getNumber().isEmpty())
		{
			viewHolder.name.setText(call.getName());
		}
		else
		{
			viewHolder.name.setText(call.getNumber());
		}
		// Both texts set here are replaced further down: callType by the duration text and time by
		// the date.
		viewHolder.callType.setText(call.getLabel()+",");
		viewHolder.time.setText(" "+call.getDuration());
		
		ShapeDrawable circle = new ShapeDrawable(new RectShape());
		// The stored theme colour, or the default when none is saved, fills a rectangle behind the
		// picture; an unparsable colour string makes parseColor throw.
		circle.getPaint().setColor(Color.parseColor(MainActivity.preferences.getString("themeColor", AppSettings.defaultThemeColor)));
		circle.getPaint().setAntiAlias(true);
		viewHolder.baseImageLayout.setBackgroundDrawable(circle);
		
		// Missed calls get red name and type text, incoming and outgoing get a white name, and a
		// null label gets only the outgoing icon. Any other label leaves the icon and colours from
		// the recycled row.
		if(call != null)
				{
					if(call.getLabel() != null)
					{
						if(call.getLabel() != null && call.getLabel().equals("Missed"))
						{
							viewHolder.icon.setBackgroundResource(R.drawable.missedcall_icon);
							viewHolder.name.setTextColor(Color.RED);
							viewHolder.callType.setTextColor(Color.parseColor("#7e7e7e"));
							viewHolder.time.setTextColor(Color.parseColor("#7e7e7e"));
							viewHolder.numberType.setTextColor(Color.RED);
						}
						else if(call.getLabel() != null && call.getLabel().equals("Incoming"))
						{
							viewHolder.icon.setBackgroundResource(R.drawable.incoming_icon);
							viewHolder.name.setTextColor(Color.WHITE);
							viewHolder.callType.setTextColor(Color.parseColor("#7e7e7e"));
							viewHolder.time.setTextColor(Color.parseColor("#7e7e7e"));
							viewHolder.numberType.setTextColor(Color.parseColor("#7e7e7e"));
						}
						else if(call.getLabel() != null && call.getLabel().equals("Outgoing"))
						{
							viewHolder.icon.setBackgroundResource(R.drawable.outgoing_icon);
							viewHolder.name.setTextColor(Color.WHITE);
							viewHolder.callType.setTextColor(Color.parseColor("#7e7e7e"));
							viewHolder.time.setTextColor(Color.parseColor("#7e7e7e"));
							viewHolder.numberType.setTextColor(Color.parseColor("#7e7e7e"));
						}
						
					}
					else
					{
						viewHolder.icon.setBackgroundResource(R.drawable.outgoing_icon);
					}
				}
		
		viewHolder.numberType.setText(call.getLabel());
		// Month/day/year with a 24-hour clock; a new formatter is built for every bind.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		String date = sdf.format(call.getCallDate());
		
		
		viewHolder.time.setText(date);
		
		
		
		int durationinsec = 0;
		StringBuilder message1 = new StringBuilder();
		
		// A null or empty duration counts as 0 seconds, while non-numeric text makes parseInt
		// throw NumberFormatException.
		if(call.getDuration() != null && !call.getDuration().equals("")) {
			durationinsec = Integer.parseInt(call.getDuration());
		}
		
		// For example, 45 gives "45 sec ", 125 gives "2 min 5 sec " and 3725 gives "1 hour 2 min 5
		// sec "; a negative value shows "0 sec ".
		if (durationinsec < 60) {
			if (durationinsec < 0) {
				message1.append("0 sec ");
			} else {
				message1.append(durationinsec + " sec ");
			}
		} else if (durationinsec >= 60 && durationinsec < 3600) {
			int mins = durationinsec % 3600 / 60;
			int sec = durationinsec % 60;
			message1.append(mins + " min " + sec
					+ " sec ");
		} else {
			int hrs = durationinsec / 3600;
			int mins = (durationinsec % 3600) / 60;
			int sec = durationinsec % 60;

			message1.append(hrs + " hour " + mins + " min " + sec
					+ " sec ");
		}
		
		viewHolder.callType.setText(message1.toString());
		
		if(MainActivity.preferences != null)
		{
			if(MainActivity.preferences.getBoolean(PrefKeys.keyAnimationStatus, true))
			{
				// Binding a lower position than the last, as when scrolling up, slides in from the
				// right, and a higher one from the left. A repeated position plays no animation
				// and leaves lastPosition unchanged.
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
	/**
	 * Holds each row's child views so findViewById runs only when a row is first inflated.
	 */
	static class ViewHolder{
		
		TextView name,alphabet,callType,time,numberType;
		ImageView icon;
		RelativeLayout baseImageLayout;
		LinearLayout mainLayout;
	}
}
