/*
 * Implements contact picking, reading and creation on the pre-API-5 Contacts provider. loadContact
 * runs three queries against the picked person's URI and keeps only the first row of each, leaving
 * a field null when its query returns nothing. saveContact creates a person, then adds one phone
 * row and one email row under it.
 */
package com.talnora.android.followme;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;

public class ContactsOld extends ContactAbstractor {
	
	@Override
	public Intent getPickContactIntent(){
		// The pick activity returns a person URI, which loadContact takes as contactUri.
		return new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
	}

	@SuppressWarnings("deprecation")
	@Override
	public ContactInfo loadContact(ContentResolver contentResolver, Uri contactUri) {
		ContactInfo contactInfo = new ContactInfo();
		Uri uri;
		Cursor cursor;
		
		//Load contact name
		cursor = contentResolver.query(contactUri, new String[] {People.DISPLAY_NAME}, null, null, null);
 		try {
			if (cursor.moveToFirst()) {
				contactInfo.setDisplayName(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		
		//Load contact phone numbers
		uri = Uri.withAppendedPath(contactUri, People.Phones.CONTENT_DIRECTORY);
		// Sorting ISPRIMARY descending puts the primary number first, so that one is kept when a
		// person has several.
		cursor = contentResolver.query(uri, new String[] {People.Phones.NUMBER }, null, null, Phones.ISPRIMARY + " DESC");
		try {
			if (cursor.moveToFirst()) {
				contactInfo.setPhoneNumber(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		
		//Load contact email addresses
		uri = Uri.withAppendedPath(contactUri, Contacts.People.ContactMethods.CONTENT_DIRECTORY);
		// Contact methods are filtered to the email kind, so the first row is an email.
		cursor = contentResolver.query(uri, new String[] { People.ContactMethods.DATA},
				Contacts.ContactMethodsColumns.KIND + "=?", new String[] { String.valueOf(Contacts.KIND_EMAIL) }, null);
		try {
			if (cursor.moveToFirst()) {
				contactInfo.setEmailAddress(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		return contactInfo;	
	}
	 
	@SuppressWarnings("deprecation")
	@Override
	public void saveContact(Context ctx, ContactInfo contactInfo) {
		Uri newPersonUri;
		Uri phoneUri;
		Uri emailUri;
		ContentValues values = new ContentValues();
		
		values.put(People.NAME, contactInfo.getDisplayName());
		// Inserts the person, adds it to the My Contacts group and returns the person's URI, under
		// which the phone and contact-method directories live.
		newPersonUri = People.createPersonInMyContactsGroup(ctx.getContentResolver(), values);
		phoneUri = Uri.withAppendedPath(newPersonUri, Contacts.People.Phones.CONTENT_DIRECTORY);
		emailUri = Uri.withAppendedPath(newPersonUri, Contacts.People.ContactMethods.CONTENT_DIRECTORY);

		// The same values object is reused, so clearing drops the name before the phone row is
		// built.
		values.clear();
		// The number is always stored as a mobile phone, whatever type it had at the source.
		values.put(Phones.TYPE, Phones.TYPE_MOBILE);
		values.put(People.Phones.NUMBER, contactInfo.getPhoneNumber());
		ctx.getContentResolver().insert(phoneUri, values);

		values.clear();
		values.put(Contacts.ContactMethodsColumns.KIND, Contacts.KIND_EMAIL);
		values.put(Contacts.ContactMethodsColumns.DATA, contactInfo.getEmailAddress());
		// The email is always filed as a home address.
		values.put(Contacts.ContactMethodsColumns.TYPE, Contacts.ContactMethodsColumns.TYPE_HOME);
		ctx.getContentResolver().insert(emailUri, values);
	}
}
