/*
 * Stand-in for the device's contacts (the contacts provider of the authority
 * com.android.contacts), which the example and tests register with Robolectric and fill. It answers
 * the queries that reading contacts makes: the contacts, a contact's phone numbers, a contact's photo.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactsProvider extends ContentProvider {

    private static class Contact {
        long id;
        String name;
        byte[] photo;
        final List<Object[]> phones = new ArrayList<Object[]>();
    }

    private final List<Contact> mContacts = new ArrayList<Contact>();

    /** Adds a contact; photo may be null. */
    public void addContact(long id, String name, byte[] photo) {
        Contact contact = new Contact();
        contact.id = id;
        contact.name = name;
        contact.photo = photo;
        mContacts.add(contact);
    }

    /** Adds a phone number of a ContactsContract.CommonDataKinds.Phone type to a contact. */
    public void addPhone(long contactId, int type, String number) {
        for (Contact contact : mContacts) {
            if (contact.id == contactId) {
                contact.phones.add(new Object[] {type, number});
            }
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 1 && path.get(0).equals("contacts")) {
            // This stub ignores sortOrder and always sorts by name, ignoring case; the real
            // provider sorts as asked.
            List<Contact> sorted = new ArrayList<Contact>(mContacts);
            Collections.sort(sorted, new Comparator<Contact>() {
                public int compare(Contact a, Contact b) {
                    return a.name.compareToIgnoreCase(b.name);
                }
            });
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Contact contact : sorted) {
                cursor.addRow(row(projection, contact, null));
            }
            return cursor;
        } else if (path.size() == 2 && path.get(0).equals("data") && path.get(1).equals("phones")) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Contact contact : mContacts) {
                // This stub ignores the selection text and reads selectionArgs[0] as the contact
                // id; the real provider applies the selection.
                if (selectionArgs == null || String.valueOf(contact.id).equals(selectionArgs[0])) {
                    for (Object[] phone : contact.phones) {
                        cursor.addRow(row(projection, contact, phone));
                    }
                }
            }
            return cursor;
        } else if (path.size() == 3 && path.get(0).equals("contacts") && path.get(2).equals("photo")) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Contact contact : mContacts) {
                if (String.valueOf(contact.id).equals(path.get(1)) && contact.photo != null) {
                    cursor.addRow(row(projection, contact, null));
                }
            }
            return cursor;
        }
        return null;
    }

    private static Object[] row(String[] projection, Contact contact, Object[] phone) {
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            String column = projection[i];
            if (column.equals(ContactsContract.Contacts._ID) || column.equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)) {
                row[i] = contact.id;
            } else if (column.equals(ContactsContract.Contacts.DISPLAY_NAME)) {
                row[i] = contact.name;
            } else if (column.equals(ContactsContract.Contacts.PHOTO_ID)) {
                row[i] = contact.photo != null ? contact.id : null;
            } else if (column.equals(ContactsContract.CommonDataKinds.Phone.TYPE) && phone != null) {
                row[i] = phone[0];
            } else if (column.equals(ContactsContract.CommonDataKinds.Phone.NUMBER) && phone != null) {
                row[i] = phone[1];
            } else if (column.equals(ContactsContract.Contacts.Photo.PHOTO)) {
                row[i] = contact.photo;
            }
        }
        return row;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes throw in this stub; the real provider accepts them.
        throw new UnsupportedOperationException("read-only contacts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only contacts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only contacts");
    }
}
