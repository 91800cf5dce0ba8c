/*
 * Stand-in for the data on a phone: registers the contacts and call-log stand-in providers under Robolectric
 * and fills them, through the app's ContentResolver, from a data file (stubs/run/sample-data.txt by default).
 */
package com.taldabex.pth.stubs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class PhoneData {

    public static final String SAMPLE = "stubs/run/sample-data.txt";

    /** Registers both providers and loads dataFile into them (null: SAMPLE, relative to the working directory). */
    public static void install(String dataFile) {
        Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CallLogStubProvider.class, CallLog.AUTHORITY);
        File file = new File(dataFile == null ? SAMPLE : dataFile).getAbsoluteFile();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        DateTimeFormatter dates = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        Uri rawContact = null;
        try {
            for (String line : Files.readAllLines(file.toPath())) {
                String[] f = line.split("\\|", -1);
                ContentValues v = new ContentValues();
                switch (f[0]) {
                    case "contact":
                        v.put(RawContacts.ACCOUNT_TYPE, f[2]);
                        v.put(RawContacts.ACCOUNT_NAME, f[3]);
                        v.put(RawContacts.STARRED, Integer.parseInt(f[4]));
                        if (f.length > 5 && !f[5].isEmpty()) {
                            v.put(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, Uri.fromFile(new File(file.getParentFile(), f[5])).toString());
                        }
                        rawContact = resolver.insert(RawContacts.CONTENT_URI, v);
                        addData(resolver, rawContact, StructuredName.CONTENT_ITEM_TYPE, f[1], null);
                        break;
                    case "phone":
                        addData(resolver, rawContact, Phone.CONTENT_ITEM_TYPE, f[2], f[1]);
                        break;
                    case "email":
                        addData(resolver, rawContact, Email.CONTENT_ITEM_TYPE, f[1], null);
                        break;
                    case "call":
                        v.put(Calls.NUMBER, f[1]);
                        v.put(Calls.TYPE, Integer.parseInt(f[2]));
                        v.put(Calls.DATE, LocalDateTime.parse(f[3], dates).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
                        v.put(Calls.DURATION, Long.parseLong(f[4]));
                        if (f.length > 5 && !f[5].isEmpty()) v.put(Calls.CACHED_NAME, f[5]);
                        resolver.insert(Calls.CONTENT_URI, v);
                        break;
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void addData(ContentResolver resolver, Uri rawContact, String mimetype, String data1, String data2) {
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, ContentUris.parseId(rawContact));
        v.put(Data.MIMETYPE, mimetype);
        v.put(Data.DATA1, data1);
        v.put(Data.DATA2, data2);
        resolver.insert(Data.CONTENT_URI, v);
    }
}
