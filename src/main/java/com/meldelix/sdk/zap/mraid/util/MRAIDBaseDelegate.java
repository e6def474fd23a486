package com.meldelix.sdk.zap.mraid.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.meldelix.sdk.zap.mraid.MRAIDContact;
import com.meldelix.sdk.zap.mraid.MRAIDContactPhoto;
import com.meldelix.sdk.zap.mraid.MRAIDDelegate;
import com.meldelix.sdk.zap.mraid.MRAIDWebView;
import com.meldelix.sdk.zap.network.SimpleHttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the MRAIDDelegates, with the device's own behaviour for contacts, toasts and proceed.
 */
public abstract class MRAIDBaseDelegate implements MRAIDDelegate {
    private static final String LOG_TAG = MRAIDBaseDelegate.class.getSimpleName();
    private static final int LONG_TOAST_SECONDS = 3;

    @Override
    public void toast(MRAIDWebView mraidView, String message, int duration) {
        Toast.makeText(mraidView.getContext(), message,
                duration >= LONG_TOAST_SECONDS ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Proceeding past the creative closes the view, as finish does.
     */
    @Override
    public void proceed(MRAIDWebView mraidView) {
        close(mraidView);
    }

    /**
     * Reads maxContacts of the device's contacts from offset, in display-name order, each with its
     * phone numbers, and reports them with the total and whether more remain.
     */
    @Override
    public void getContacts(MRAIDWebView mraidView, int offset, int maxContacts, GetContactsCallback callback) {
        ContentResolver resolver = mraidView.getContext().getContentResolver();
        List<MRAIDContact> contacts = new ArrayList<MRAIDContact>();
        int total = 0;
        Cursor cursor = null;
        try {
            cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[] {ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID}, null, null,
                    ContactsContract.Contacts.DISPLAY_NAME + " ASC");
            if (cursor != null) {
                total = cursor.getCount();
                if (cursor.moveToPosition(offset)) {
                    do {
                        MRAIDContact contact = new MRAIDContact();
                        contact.id = cursor.getString(0);
                        contact.name = cursor.getString(1);
                        contact.hasPhoto = !cursor.isNull(2) && cursor.getLong(2) != 0;
                        addPhoneNumbers(resolver, contact);
                        contacts.add(contact);
                    } while (contacts.size() < maxContacts && cursor.moveToNext());
                }
            }
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Unable to read contacts", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        callback.onLoadedContacts(contacts, total, offset + contacts.size() < total);
    }

    private static void addPhoneNumbers(ContentResolver resolver, MRAIDContact contact) {
        Cursor phones = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] {contact.id}, null);
        if (phones != null) {
            while (phones.moveToNext()) {
                contact.addPhoneNumber(phones.getInt(0), phones.getString(1));
            }
            phones.close();
        }
    }

    /**
     * Loads the photo of each asked contact as Base64 text, then completes; the callback answers
     * the contacts without a photo.
     */
    @Override
    public void getContactPhotos(MRAIDWebView mraidView, List<String> contactIds, GetContactPhotosCallback callback) {
        ContentResolver resolver = mraidView.getContext().getContentResolver();
        for (String id : contactIds) {
            try {
                InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(resolver,
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id)));
                if (in != null) {
                    byte[] photo = SimpleHttpResponse.readInputStream(in);
                    in.close();
                    callback.onLoadedContactPhoto(new MRAIDContactPhoto(id, Base64.encodeToString(photo, Base64.NO_WRAP)));
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "Unable to read the photo of contact " + id, e);
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "Unable to read the photo of contact " + id, e);
            }
        }
        callback.onComplete();
    }
}
