package com.talnora.android.followme;

/** A detail screen that translates its entity's fields into the saved language. */
public interface TranslationInterface {
	String getTranslation(String fieldName, String defaultValue);
}
