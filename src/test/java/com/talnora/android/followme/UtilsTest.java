/*
 * Checks Utils helpers against a small database that is rebuilt before each test. The translation
 * lookups read rows named translation_<language>_<field> from per-entity attribute tables and fall
 * back to the passed text. Other tests cover converting plain text to HTML and the MD5 helper.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Translation fallbacks, plain text to HTML, and the badge hash. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsTest {

	private Application ctx;

	@Before
	public void showDatabase() {
		ctx = RuntimeEnvironment.getApplication();
		// Resetting before deleting the file keeps any open handle from outliving the old
		// database, and deleting it gives every test fresh tables.
		FMDatabase.resetDatabase();
		File file = FMDatabase.getDatabasePath(ctx);
		file.getParentFile().mkdirs();
		file.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE exhibitorAttributes (exhibitorId INTEGER, name TEXT, value TEXT, visible INTEGER)");
		// The exhibitor row holds one French Canadian translation for exhibitor 1's name field.
		db.execSQL("INSERT INTO exhibitorAttributes VALUES (1, 'translation_fr-CA_name', 'Exposant', 0)");
		db.execSQL("CREATE TABLE speakerAttributes (speakerId INTEGER, name TEXT, value TEXT, visible INTEGER)");
		// Screens are keyed by a text name rather than a numeric id.
		db.execSQL("CREATE TABLE screenAttributes (screenId TEXT, name TEXT, value TEXT, visible INTEGER)");
		db.execSQL("INSERT INTO screenAttributes VALUES ('dashboard', 'translation_fr-CA_json', '{\"title\":\"Accueil\"}', 0)");
		db.close();
	}

	@After
	public void closeDatabase() {
		FMDatabase.resetDatabase();
	}

	@Test
	public void aTranslationReplacesTheTextOnlyForItsLanguageAndEntity() {
		assertEquals("Exposant", Utils.getExhibitorTranslation(ctx, "name", "Exhibitor", "fr-CA", "1"));
		// A translation is used only when both the language and the entity id match. A null
		// language or a null id falls back to the given text.
		assertEquals("Exhibitor", Utils.getExhibitorTranslation(ctx, "name", "Exhibitor", "de-DE", "1"));
		assertEquals("Exhibitor", Utils.getExhibitorTranslation(ctx, "name", "Exhibitor", "fr-CA", "2"));
		assertEquals("Exhibitor", Utils.getExhibitorTranslation(ctx, "name", "Exhibitor", null, "1"));
		assertEquals("Exhibitor", Utils.getExhibitorTranslation(ctx, "name", "Exhibitor", "fr-CA", null));
	}

	@Test
	public void aNullTextStaysNullWhenNothingIsTranslated() {
		// With no matching row, the fallback is returned as is, even when it is null.
		assertNull(Utils.getSpeakerTranslation(ctx, "bio", null, "fr-CA", "1"));
		assertNull(Utils.getScreenTranslation(ctx, "schedule", null, "fr-CA"));
		// A screen's json field comes back as the whole stored JSON string.
		assertEquals("{\"title\":\"Accueil\"}", Utils.getScreenTranslation(ctx, "dashboard", null, "fr-CA"));
	}

	@Test
	public void ifExistsLookupsGiveTheTextWhenTheirTableIsAbsent() {
		// No track or category tables exist. The IfExists variants return the fallback instead of
		// failing.
		assertEquals("Keynotes", Utils.getTrackTranslationIfExists(ctx, "title", "Keynotes", "fr-CA", "1"));
		assertEquals("Tools", Utils.getCategoryTranslationIfExists(ctx, "name", "Tools", "fr-CA", "1"));
	}

	@Test
	public void plainTextLineBreaksBecomeBrAndHtmlIsLeftAlone() {
		// Both \n and \r\n become a single <br>.
		assertEquals("One<br>Two<br>Three", Utils.convertPlainTextToHtml(ctx, "One\nTwo\r\nThree"));
		// An anchor tag alone does not stop the conversion, and the newline after it still becomes
		// <br>.
		assertEquals("See <a href=\"http://x.example\">x</a><br>Bye", Utils.convertPlainTextToHtml(ctx, "See <a href=\"http://x.example\">x</a>\nBye"));
		String html = "<p dir=\"ltr\">One<br>\nTwo</p>\n";
		// Text that already carries paragraph and break markup is returned unchanged, newlines
		// included.
		assertEquals(html, Utils.convertPlainTextToHtml(ctx, html));
	}

	@Test
	public void aBadgeHashIsTheLowercaseHexMd5OfAbbreviationAndBadge() {
		// The input is the two strings concatenated, and the expected digest is 32 lowercase hex
		// characters.
		assertEquals("11a6637eb2fcc03c50ec6a89b8327a14", Utils.md5("asceports13" + "12345"));
	}
}
