/*
 * The start: Robolectric is the app's host here. This launcher does the host's part (the phone's
 * data, the user's permission grants), starts MainActivity as the launcher would, and saves a
 * picture of the window for each of the five tabs into target/screens/.
 * Run: mvn -B test -Dtest=RunApp [-Ddata=<data file>]
 */
package com.taldabex.pth.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.taldabex.pth.MainActivity;
import com.taldabex.pth.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {

	static final String[] TABS = { "favourites", "recents", "contacts", "keypad", "settings" };

	@Test
	public void start() throws Exception {
		Host.start(System.getProperty("data"));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.finishLoads();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		File folder = new File("target/screens");
		folder.mkdirs();
		for (int tab = 0; tab < TABS.length; tab++) {
			pager.setCurrentItem(tab, false);
			Host.finishLoads();
			View window = activity.getWindow().getDecorView();
			Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(picture));
			File file = new File(folder, tab + "-" + TABS[tab] + ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Saved " + file.getAbsolutePath());
		}
	}
}
