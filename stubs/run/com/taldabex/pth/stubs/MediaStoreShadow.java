/*
 * Stand-in for the phone's MediaStore image loading: Robolectric's own answers every photo with a
 * blank bitmap, so this one decodes the file the photo URI names.
 */
package com.taldabex.pth.stubs;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

@Implements(MediaStore.Images.Media.class)
public class MediaStoreShadow {

	@Implementation
	protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
		try (InputStream in = resolver.openInputStream(uri)) {
			return BitmapFactory.decodeStream(in);
		}
	}
}
