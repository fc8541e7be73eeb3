/*
 * Reads and writes device contacts through the ContactsContract provider. loadContact looks up the
 * picked contact's id and display name, then keeps one phone number and one email for that id,
 * each preferring the primary entry. saveContact builds a single batch: a raw contact with no
 * account, then a name row, plus phone and email rows when present, all pointing back to that raw
 * contact.
 */
package com.talnora.android.followme;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;

/**
 * Contacts implementation using the ContactsContract provider of newer platforms.
 */
public class ContactsNew extends ContactAbstractor {

	@Override
	public Intent getPickContactIntent() {
		// The pick returns a Contacts URI, the form loadContact expects.
		return new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
	}

	@Override
	public ContactInfo loadContact(ContentResolver contentResolver, Uri contactUri) {
		ContactInfo contactInfo = new ContactInfo();
		// Set by the first query and used as the argument of the phone and email queries, so the
		// name query must run first.
		String contactId = null;
		Cursor cursor = contentResolver.query(contactUri, new String[] { Contacts._ID, Contacts.DISPLAY_NAME }, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				contactId = cursor.getString(0);
				contactInfo.setDisplayName(cursor.getString(1));
			}
		} finally {
			cursor.close();
		}

		// Primary entries sort first, so the single kept value is the primary one when flagged.
		cursor = contentResolver.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER }, Phone.CONTACT_ID + " = ?", new String[] { contactId }, Phone.IS_PRIMARY + " DESC");
		try {
			if (cursor.moveToFirst()) {
				contactInfo.setPhoneNumber(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}

		// Same approach as the phone lookup: primary address first, only the first row kept.
		cursor = contentResolver.query(Email.CONTENT_URI, new String[] { Email.DATA }, Email.CONTACT_ID + " = ?", new String[] { contactId }, Email.IS_PRIMARY + " DESC");
		try {
			if (cursor.moveToFirst()) {
				contactInfo.setEmailAddress(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		return contactInfo;
	}

	@Override
	public void saveContact(Context ctx, ContactInfo contactInfo) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// This is operation 0; each data row below gets the new raw contact id through a back
		// reference to index 0, so it must stay first. Null account type and name make it a local
		// contact.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, contactInfo.getDisplayName()).build());
		// Phone and email rows are added only when present; the number is stored as mobile and the
		// address as home.
		if (contactInfo.getPhoneNumber() != null) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER, contactInfo.getPhoneNumber())
					.withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
		}
		if (contactInfo.getEmailAddress() != null) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
					.withValue(Email.DATA, contactInfo.getEmailAddress())
					.withValue(Email.TYPE, Email.TYPE_HOME).build());
		}
		try {
			// applyBatch runs the operations in order; errors are printed and not passed on to the
			// caller.
			ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
