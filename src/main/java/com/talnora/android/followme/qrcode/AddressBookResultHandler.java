package com.talnora.android.followme.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;

import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.talnora.android.followme.asceports13.R;

/** A contact card: opens the contacts app to add it. */
public final class AddressBookResultHandler extends ResultHandler {

	public AddressBookResultHandler(Activity activity, ParsedResult result) {
		super(activity, result, R.string.result_address_book, R.string.button_add_contact);
	}

	@Override
	void handleButtonPress() {
		AddressBookParsedResult contact = (AddressBookParsedResult) result;
		Intent i = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
		i.putExtra(ContactsContract.Intents.Insert.NAME, first(contact.getNames()));
		i.putExtra(ContactsContract.Intents.Insert.PHONE, first(contact.getPhoneNumbers()));
		i.putExtra(ContactsContract.Intents.Insert.EMAIL, first(contact.getEmails()));
		i.putExtra(ContactsContract.Intents.Insert.COMPANY, contact.getOrg());
		activity.startActivity(i);
	}

	private static String first(String[] values) {
		return values == null || values.length == 0 ? null : values[0];
	}
}
