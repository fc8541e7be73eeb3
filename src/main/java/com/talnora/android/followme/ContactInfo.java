/*
 * Holds one contact's display name, one phone number and one email address, filled by loadContact
 * and read by saveContact; each field stays null until set.
 */
package com.talnora.android.followme;

public class ContactInfo {
	private String mDisplayName;
	private String mPhoneNumber;
	private String mEmailAddress;
	
	public void setDisplayName(String displayName) { mDisplayName = displayName; }
	public String getDisplayName() { return mDisplayName; }
	public void setPhoneNumber(String phoneNumber) { mPhoneNumber = phoneNumber; } 
	public String getPhoneNumber() { return mPhoneNumber; }
	public void setEmailAddress(String emailAddress) { mEmailAddress = emailAddress; } 
	public String getEmailAddress() { return mEmailAddress; } 
}
