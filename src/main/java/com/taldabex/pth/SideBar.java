/*
 * A vertical letter index drawn as "#" and A to Z spread evenly over the view's height. As the
 * finger moves, the touched letter is highlighted, reported to the listener and shown in
 * ContactsFragment's overlay. While a letter is held the shared animateList flag is false, which
 * ContactAdapter reads to skip row animations; lifting the finger sets it back. Letters are drawn
 * into a cached bitmap that the touch code clears on each selection change.
 */
package com.taldabex.pth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.taldabex.pth.fragments.ContactsFragment;

public class SideBar extends View {
	 /**
	  * 27 entries; the touch code's index and the drawing order both follow this array.
	  */
	 public static String[] LETTERS = {"#","A","B","C","D","E","F","G","H","I","J","K","L","M","N"
		 ,"O","P","Q","R","S","T","U","V","W","X","Y","Z" };
	 private OnTouchingLetterChangedListener listener;
	 /**
	  * -1 means no letter is selected, so nothing is highlighted.
	  */
	 private int selectedIndex = -1;
	 private Paint paint = new Paint();
	 private TextView overlayView;
	 Bitmap cacheBitmap = null;
	 Canvas cacheCanvas = null;
	 /**
	  * Shared with ContactAdapter, which animates rows only while this is true.
	  */
	 public static boolean animateList = true;
	 
	 public SideBar(Context context) {
	  super(context);
	 }
	
	 public SideBar(Context context, AttributeSet attrs) {
	  super(context, attrs);
	 }
	
	 public SideBar(Context context, AttributeSet attrs, int defStyle) {
	  super(context, attrs, defStyle);
	 }
	 
	 public void setTextView(TextView overlayView){
	  this.overlayView = overlayView;
	 }
	 
	 @Override
	 protected void onDraw(Canvas canvas) {
	  super.onDraw(canvas);
	  int height = getHeight();
	  int width = getWidth();
	  // For a height of 540, each letter gets 20 px, and letter i has its baseline at 20 * (i +
	  // 1): "#" at 20 and "Z" at 540.
	  int singleHeight = height / LETTERS.length;
	  
	  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	  {
		  setLayerType (View.LAYER_TYPE_SOFTWARE, null);
	  }
	  
	  
	  // The letters are rendered into an offscreen bitmap and reused on later draws. A change of
	  // selectedIndex drops the cache, and a change of size renders it anew.
	  if (cacheBitmap == null || cacheBitmap.getWidth() != width || cacheBitmap.getHeight() != height) {
		  
		  
		  cacheBitmap = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
		  cacheCanvas = new Canvas(cacheBitmap);
		  // Clears the new bitmap to fully transparent so only the letters show over the view's
		  // background.
		  cacheCanvas.drawColor(0xff000000, PorterDuff.Mode.CLEAR);
		  for(int i=0; i<LETTERS.length; i++) {
		   paint.setColor(Color.WHITE);
		   paint.setAntiAlias(true);
		   paint.setTextSize(22);
		   if(i == selectedIndex){
		    paint.setColor(Color.parseColor("#3399ff"));
		    paint.setFakeBoldText(true);
		   }
		   // Centres each letter horizontally using its measured width.
		   float xPos = width/2 - paint.measureText(LETTERS[i])/2;
		   float yPos = singleHeight * i + singleHeight;
		   cacheCanvas.drawText(LETTERS[i], xPos, yPos, paint);
		   // The reset keeps the highlight colour and bold of the selected letter from carrying
		   // over to the letters after it.
		   paint.reset();//重置画笔
		  }
		  canvas.drawBitmap(cacheBitmap, 0, 0, paint);
		 }else {
		  canvas.drawBitmap(cacheBitmap, 0, 0, paint);
		 }
		}

	 @Override
	 public boolean dispatchTouchEvent(MotionEvent event) {
	  final int action = event.getAction();
	  final float y = event.getY();//点击y坐标
	  final int oldSelected = selectedIndex;
	  final OnTouchingLetterChangedListener listener = this.listener;
	  // With a height of 540, y = 105 gives floor(5.25) = 5, i.e. "E". A touch above the top or at
	  // or below the bottom gives an index outside 0..26, which is ignored below.
	  final int c = (int) Math.floor(y/getHeight()*LETTERS.length);//点击y坐标所占总高度的比例*LETTERS数组的长度就等于点击LETTERS的位置
	  
	  switch (action) {
	  case MotionEvent.ACTION_UP:
	  case MotionEvent.ACTION_CANCEL:
		  // Lifting or cancelling clears the background, the selection and the cache, so the next
		  // draw has no highlight.
		  setBackgroundDrawable(new ColorDrawable(0x00000000));
		  selectedIndex = -1;
		  cacheBitmap = null;
		  invalidate();
		  if(ContactsFragment.sideIndexTextView != null)
		  {
			  ContactsFragment.alphabetSideIndexLayout.setVisibility(View.INVISIBLE);
			  ContactsFragment.sideIndexTextView.setVisibility(View.INVISIBLE);
			  animateList = true;
		  }
		  break;
	  default:
		  // Reacts only when the finger crosses into a different letter, so moving within one
		  // letter's band sends nothing.
		  if (oldSelected != c) {
			  if (c >= 0 && c < LETTERS.length) {
				  if (listener != null) {
					  listener.onLetterChanged(LETTERS[c]);
				  }
				  if(ContactsFragment.sideIndexTextView != null)
				  {
					  ContactsFragment.sideIndexTextView.setText(LETTERS[c]);
					  ContactsFragment.alphabetSideIndexLayout.setVisibility(View.VISIBLE);
					  ContactsFragment.sideIndexTextView.setVisibility(View.VISIBLE);
					  animateList = false;
				  }
			   selectedIndex = c;
			   cacheBitmap = null;
			   invalidate();
			  }
		 }
		 break;
	  }
			 
		// Touch event got consumed.
		 return true;
		}
	 
	 /**
	  * The listener is copied into a local at the start of each touch event before it is called.
	  */
	 public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
	  this.listener = listener;
	 }
	 /**
	  * Receives the letter string under the finger, such as "#" or "Q".
	  */
	 public interface OnTouchingLetterChangedListener {
		public void onLetterChanged(String s);
	 }
}
