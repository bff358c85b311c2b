/*
 * Holds one phone contact: number, display name, contact id, lookup key and thumbnail Uri string.
 * Two static factories fill it. getContactFromIntent queries the contact Uri carried in a result
 * intent and reads its first row. loadContactFromPhoneNumber looks the number up through
 * PhoneLookup and then queries the Contacts table for the thumbnail. An id of -1 marks a number
 * with no address-book match. Both factories return null for a null context or missing input.
 */
package com.welmerel.biztasks.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

public class Contact {
    
    private String number;
    private String display_name;
    private String lookup_key;
    private String thumbnail_uri;
    private long id;

    public Contact() {

    }

    public static Contact getContactFromIntent(Context context, Intent data) {
        if (context == null || data == null)
            return null;
        
        Contact contact = null;
        Uri contactUri = data.getData();

        // A lookup Uri is extended with the entity directory, so the query returns data rows that
        // carry the Data columns read below.
        if (contactUri != null && contactUri.toString().contains("/lookup/")) {
            contactUri = Uri.withAppendedPath(data.getData(), ContactsContract.Contacts.Entity.CONTENT_DIRECTORY);
        }

        // Raw contact Uris are detected here and passed on as a flag to the row loader.
        boolean directly_linked_to_raw_contact = contactUri != null && contactUri.toString().contains("/raw_contacts/");
        
        Cursor contactCursor = null;
        try {
            if (contactUri != null) {
                // A null projection asks for all columns of the Uri.
                contactCursor = context.getContentResolver().query(contactUri, null, null, null, null);

                if (contactCursor != null) {
                    // Only the first row is read; an empty cursor leaves contact null.
                    if (contactCursor.moveToFirst()) {
                        contact = new Contact().loadLinkedContactFromEntityCursor(contactCursor, directly_linked_to_raw_contact);
                    }
                    
                    if (!contactCursor.isClosed()) contactCursor.close();
                }
            }
        } catch (IllegalArgumentException ignore) {
            // No column name represented in the projection
            if (contactCursor != null) contactCursor.close();
        }
        
        // Null when the Uri is null, the query returns no cursor or no rows, or the display name
        // column is missing; the missing column makes getColumnIndexOrThrow throw
        // IllegalArgumentException.
        return contact;
    }
    
    private Contact loadLinkedContactFromEntityCursor(Cursor cursor, boolean directly_linked_to_raw_contact) {
        // Display name is required and throws if the column is missing. The later columns are
        // optional and stay null when getColumnIndex returns -1.
        display_name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME));

        if (directly_linked_to_raw_contact) {
            id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
        } else {
            id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
        }

        int columnIndex = cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY);
        if (columnIndex > -1)
           lookup_key = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex(ContactsContract.Data.PHOTO_THUMBNAIL_URI);
        if (columnIndex != -1)
            thumbnail_uri = cursor.getString(columnIndex);

        // DATA1 is the row's first generic data column; it is stored as the number without
        // checking the row's mimetype.
        columnIndex = cursor.getColumnIndex(ContactsContract.Data.DATA1);
        if (columnIndex != -1)
        	number = cursor.getString(columnIndex);

        return this;
    }

    public static Contact loadContactFromPhoneNumber(Context context, String phoneNumber) {
        Cursor contactData;
        Cursor contactImageData;
        
        if (context == null || TextUtils.isEmpty(phoneNumber))
            return null;
        
        try {
            Contact contact = new Contact();
            // The number is set first, so it is kept whether or not a matching contact is found.
            contact.setNumber(phoneNumber);
            
            // Uri.encode escapes the number for a path segment, for example "+1 555" becomes
            // "%2B1%20555".
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

            String[] projection = new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY};
            contactData = context.getContentResolver().query(uri, projection, null, null, null);
            // A null cursor leaves the id at its default 0; only the no-match branch below sets
            // -1.
            if (contactData != null) {
                if (contactData.moveToFirst()) {
                    contact.setId(contactData.getLong(contactData.getColumnIndex(ContactsContract.PhoneLookup._ID)));
                    contact.setDisplay_name(contactData.getString(contactData.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)));
                    contact.setLookup_key(contactData.getString(contactData.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY)));

                    // A second query on the Contacts table, filtered by the id just found, fetches
                    // the thumbnail; the thumbnail stays null if no row comes back.
                    projection = new String[] {ContactsContract.Contacts.PHOTO_THUMBNAIL_URI};
                    String selection = ContactsContract.Contacts._ID + "= ?";
                    contactImageData = context.getContentResolver().query(
                            ContactsContract.Contacts.CONTENT_URI, projection, selection,
                            new String[] {Long.toString(contact.getId())}, null);

                    if (contactImageData != null) {
                        if (contactImageData.moveToFirst()) {
                            contact.setThumbnail_uri(contactImageData.getString(
                                    contactImageData.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI)));
                        }
                        contactImageData.close();
                    }
                } else {
                    // -1 marks a number that is not in the address book.
                    contact.setId(-1);
                }

                contactData.close();
            }

            return contact;
        } catch (SecurityException e) {
            // Without the contacts permission the number is kept, as one not in the address book.
            Contact contact = new Contact();
            contact.setNumber(phoneNumber);
            contact.setId(-1);
            return contact;
        }
    }
    
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
    
    public long getId() {
        return id;
    }
    
    public void setId(long id) {
        this.id = id;
    }
    
    public String getDisplay_name() {
        return display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }
    
    public String getLookup_key() {
        return lookup_key;
    }
    
    public void setLookup_key(String lookup_key) {
        this.lookup_key = lookup_key;
    }
    
    public String getThumbnail_uri() {
        return thumbnail_uri;
    }

    public void setThumbnail_uri(String thumbnail_uri) {
        this.thumbnail_uri = thumbnail_uri;
    }
}
