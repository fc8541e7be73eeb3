/*
 * Selects, once, the contacts implementation that matches the API level and declares the pick,
 * load and save operations callers run on it.
 */
package com.talnora.android.followme;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public abstract class ContactAbstractor {
	 private static ContactAbstractor mInstance;
	 
	 /**
	  * Returns the contacts implementation for the running API level.
	  * @return mInstance
	  */
	 public static ContactAbstractor getInstance() {

		 if(mInstance == null)
		 {
			String nameOfClass;
		 
			// ContactsContract arrives in API 5, so API 4 and below use the old Contacts provider
			// through ContactsOld.
			if (Build.VERSION.SDK_INT <= 4) {
				nameOfClass = "com.talnora.android.followme.ContactsOld";
			} else {
				nameOfClass = "com.talnora.android.followme.ContactsNew";
			}
		 
			try {
				Class<? extends ContactAbstractor> mClass = Class.forName(nameOfClass).asSubclass(ContactAbstractor.class);
				mInstance = mClass.newInstance();
			} catch (Exception e) {
				// Unlike the calendar factory, a failure here is thrown rather than leaving the
				// instance null.
				throw new IllegalStateException(e);
			}
		}
		return mInstance;
	 }
	 
	 public abstract Intent getPickContactIntent();
	 public abstract ContactInfo loadContact(ContentResolver resolver, Uri contactUri);
	 public abstract void saveContact(Context ctx, ContactInfo contactInfo);
}
