package cherry.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import cherry.constant.Constant;

/**
 * A phone contact: what a QR code carries, and an entry of the recent contacts list.
 */
public class Contact implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String TAG = "Contact";

    /**
     * A loaded recent list gets a null entry, drawn as an ad row, after every this many contacts.
     */
    private static final int CONTACTS_PER_AD = 5;

    /**
     * The one recent list, newest first, that GeneratorFragment's adapter wraps.
     */
    private static final ArrayList<Contact> recentContacts = new ArrayList<>();

    private final int id;
    private final String name;
    private final String phoneNumber;
    private String date;
    private String time;

    private Contact(int id, String name, String phoneNumber) {
        this.id = id;
        this.name = name;
        this.phoneNumber = phoneNumber;
    }

    /**
     * Null unless both name and number are given.
     */
    private static Contact create(int id, String name, String phoneNumber) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(phoneNumber)) {
            return null;
        }
        return new Contact(id, name, phoneNumber);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * When the contact was added to the recent list; null for a contact not in it.
     */
    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    /**
     * An opaque colour of the contact's own, derived from its name and dark enough for white text.
     */
    public int getColor() {
        return 0xFF000000 | (name.hashCode() & 0x7F7F7F);
    }

    /**
     * The text a QR code of this contact holds.
     */
    public String toJSON() {
        try {
            return new JSONObject().put("name", name).put("phone", phoneNumber).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads back what toJSON wrote; null for text that is not such JSON.
     */
    public static Contact deserialize(String json) {
        try {
            JSONObject o = new JSONObject(json);
            return new Contact(0, o.getString("name"), o.getString("phone"));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The contact picked in the contacts app, read from the contacts provider; null when it can't
     * be read or lacks a name or a phone number.
     */
    public static Contact fetchContact(Context context, Intent data) {
        ContentResolver resolver = context.getContentResolver();
        try (Cursor contact = resolver.query(data.getData(),
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                null, null, null)) {
            if (contact == null || !contact.moveToFirst()) {
                return null;
            }
            int id = contact.getInt(0);
            try (Cursor phone = resolver.query(Phone.CONTENT_URI, new String[]{Phone.NUMBER},
                    Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(id)}, null)) {
                if (phone == null || !phone.moveToFirst()) {
                    return null;
                }
                return create(id, contact.getString(1), phone.getString(0));
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "fetching contact", e);
            return null;
        }
    }

    /**
     * The contact in a shared vCard: its FN and its first TEL; null when the file can't be read
     * or lacks either.
     */
    public static Contact fetchContact(Context context, Uri vCard) {
        String name = null, number = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getContentResolver().openInputStream(vCard), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                // "TEL;TYPE=CELL:+123" names the property TEL
                String property = line.substring(0, colon).split(";")[0].trim().toUpperCase(Locale.US);
                String value = line.substring(colon + 1).trim();
                if (name == null && property.equals("FN")) {
                    name = value;
                } else if (number == null && property.equals("TEL")) {
                    number = value;
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "reading vCard", e);
            return null;
        }
        return create(0, name, number);
    }

    /**
     * Writes the contact, with its number as a mobile number, as a new contact.
     */
    public void save(Context context) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name)
                .build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, phoneNumber)
                .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                .build());
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            Log.e(TAG, "saving contact", e);
        }
    }

    public static ArrayList<Contact> getRecentContacts() {
        return recentContacts;
    }

    /**
     * Puts the contact first in the recent list, stamped with the date and time now.
     */
    public static void addToRecent(Contact contact) {
        Date now = new Date();
        contact.date = DateFormat.getDateInstance(DateFormat.SHORT).format(now);
        contact.time = DateFormat.getTimeInstance(DateFormat.SHORT).format(now);
        recentContacts.add(0, contact);
    }

    /**
     * Writes the recent contacts, without the ad entries, to the app's private files.
     */
    public static void serializeRecent(Context context) {
        ArrayList<Contact> contacts = new ArrayList<>(recentContacts);
        contacts.removeAll(Collections.singleton(null));
        try (ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(Constant.FILE_RECENT_CONTACTS, Context.MODE_PRIVATE))) {
            out.writeObject(contacts);
        } catch (IOException e) {
            Log.e(TAG, "writing recent contacts", e);
        }
    }

    /**
     * Refills the recent list from what serializeRecent wrote, with an ad entry after every
     * CONTACTS_PER_AD contacts; empty when nothing was written.
     */
    @SuppressWarnings("unchecked")
    public static void deserializeRecent(Context context) {
        recentContacts.clear();
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(Constant.FILE_RECENT_CONTACTS))) {
            int count = 0;
            for (Contact contact : (ArrayList<Contact>) in.readObject()) {
                recentContacts.add(contact);
                if (++count % CONTACTS_PER_AD == 0) {
                    recentContacts.add(null);
                }
            }
        } catch (FileNotFoundException e) {
            // nothing written yet
        } catch (IOException | ClassNotFoundException e) {
            Log.e(TAG, "reading recent contacts", e);
        }
    }
}
