package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.webkit.WebView;

import com.talnora.android.followme.asceports13.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import net.sf.jtpl.Template;

public class SpeakerDetailHTML extends HTMLView implements TranslationInterface
{
  /**
   * Columns are read by position in assignAbstracts: 0 name, 1 rowid, 2 embargoDate in seconds, 3
   * serverId. Papers sort by sortText when it is present and otherwise by name, ignoring case.
   */
  private static final String ABSTRACT_QUERY = "SELECT p.name, p.rowid, p.embargoDate, p.serverId FROM papers p, paperAuthors a WHERE p.rowId = a.paperId AND a.speakerId = ? ORDER BY coalesce(upper(sortText), upper(name))";
  static final String REGEX = "(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
  long speakerId;
  String language;
  /**
   * Set by assignAbstracts so the papers wrapper block is parsed only when at least one paper
   * exists.
   */
  boolean hasAbstracts = false;

  /**
   * The "speaker" parameter is a server id. Returns an intent carrying the local rowid as "id", or
   * null when no speaker matches.
   */
  public static Intent handleSpeakerAction(Context ctx, HashMap<String, String> parameters)
  {
    Cursor evt = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM speakers WHERE serverId = ?", new String[]{parameters.get("speaker")});
    if (evt.moveToFirst()) {
      Intent i = new Intent(ctx, SpeakerDetailHTML.class);
      i.putExtra("id", evt.getLong(0));
      evt.close();
      return i;
    }
    return null;

  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Bundle extras = getIntent().getExtras();
    String speakerType = null;
    if (extras.containsKey("speakerType")) {
      speakerType = extras.getString("speakerType");
    }
    // The value is null when no language has been saved, and it is passed to every translation
    // lookup.
    language = getSharedPreferences("Prefs", 0).getString("language", null);

    speakerId = extras.getLong("id");
    Cursor speaker = FMDatabase.getDatabase(this)
        .rawQuery("SELECT speakers.name, speakers.title, speakers.company, " +
            "speakers.bio, speakers.rowid, speakers.serverId, speakers.picture, speakers.disclosures " +
            "FROM speakers " +
            "WHERE speakers.rowid=?",
        new String[] { Long.toString(speakerId) });

    speaker.moveToFirst();

    setTimedAction("Speaker Detail");
    setTimedId(speaker.getString(5));

    Cursor type = FMDatabase.getDatabase(this).rawQuery("SELECT type FROM speakerTypes WHERE speakerId = ?",new String[]{speaker.getString(4)});

    String typeUpper;
    // One type gives its capitalized, localized name. Several are joined with " & ", so "keynote"
    // and "panelist" give "Keynote & Panelist", and the position check keeps a separator off the
    // end. No type gives "Speaker".
    if(type.getCount() ==  1){
      type.moveToFirst();
      typeUpper = type.getString(0).substring(0,1).toUpperCase() + type.getString(0).substring(1);
      actionBar.setText(SyncEngine.localizeString(this, typeUpper));
    }else if(type.getCount() > 1){
      String typeString = "";
      while(type.moveToNext()){
        typeString += SyncEngine.localizeString(this, type.getString(0).substring(0,1).toUpperCase() + type.getString(0).substring(1));
        if(type.getPosition() != (type.getCount() - 1)){
          typeString += " & ";
        }
      }
      actionBar.setText(typeString);
    }else{
      actionBar.setText(SyncEngine.localizeString(this, "Speaker"));
    }

    try
    {
      // The template text itself is localized before the Template parses it.
      String html = SyncEngine.localizeString(this, Utils.readRawTextFile(this, R.raw.speaker_html));
      Template tpl = new Template(html);
      tpl.assign("URLSCHEME", getString(R.string.fm_shortcode));

      //assign the speaker's picture
      if (!speaker.isNull(6)) {
        // A cached local copy is used when there is one. Otherwise the page points at the remote
        // URL and caching of it is requested.
        Uri localPath = ImageCaching.localURLForURL(this, speaker.getString(6), false);
        if (localPath != null) 
        	tpl.assign("IMGSRC", localPath.toString());
        else {
          tpl.assign("IMGSRC", speaker.getString(6));
          ImageCaching.cacheURL(SpeakerDetailHTML.this, speaker.getString(6), null);
        }
        tpl.parse("main.image");
      }

      //assign the speaker's name
      tpl.assign("NAME", TextUtils.htmlEncode(speaker.getString(0)));

      String speakerTitle = null;
      // Title and company may be empty strings and still produce their block, while bio and
      // disclosures need a non-empty value before translation.
      if (!speaker.isNull(1))
        speakerTitle = speaker.getString(1);
            
      speakerTitle = getTranslation("title", speakerTitle);
            
      if (speakerTitle != null)
      {
        tpl.assign("TITLE", TextUtils.htmlEncode(speakerTitle));
        tpl.parse("main.title");
      }

      String speakerCompany = null;
      if (!speaker.isNull(2))
          speakerCompany = speaker.getString(2);
      
      speakerCompany = getTranslation("company", speakerCompany);
            
      if (speakerCompany != null)
      {
        tpl.assign("COMPANY", TextUtils.htmlEncode(speakerCompany));
        tpl.parse("main.company");
      }

      String description = null;
      if (!speaker.isNull(3) && speaker.getString(3).length() > 0)
      {
          description = speaker.getString(3);
      }
      
      description = getTranslation("bio", description);
      
      if (description != null)
      {
        // Runs after the URL pass and skips an address that its link's closing tag follows, so an
        // address inside a URL stays part of that link.
        String emailRegex = "(?i)[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}(?![^<]*</a>)";
        String fixedDescription = description.replaceAll(REGEX, "<a href=\"$0\">$0</a>");
        fixedDescription = fixedDescription.replaceAll(emailRegex, "<a href=\"mailto:$0\">$0</a>");
        tpl.assign("DESCRIPTION", Utils.convertPlainTextToHtml(this, fixedDescription));
        tpl.parse("main.about");
      }
      
      String disclosures = null;
      if (!speaker.isNull(7) && speaker.getString(7).length() > 0)
      {
          disclosures = speaker.getString(7);
      }
      
      disclosures = getTranslation("disclosures", disclosures);
      
      // Disclosures get URL links only, not mailto links.
      if (disclosures != null)
      {
        String fixedDisclosures = disclosures.replaceAll(REGEX, "<a href=\"$0\">$0</a>");
        tpl.assign("DISCLOSURES", Utils.convertPlainTextToHtml(this, fixedDisclosures));
        tpl.parse("main.disclosures");
      }


      //add the events
      
      Cursor speakerSchedules = FMDatabase.getDatabase(this).rawQuery("SELECT schedules.rowid, schedules.serverId, sessions.title, schedules.date, sessions.rowId " +
          "FROM scheduleSpeakers " +
          "INNER JOIN schedules ON schedules.rowid = scheduleSpeakers.scheduleId " +
          "INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
          "WHERE scheduleSpeakers.speakerId = ? " +
          "ORDER BY schedules.date", new String[]{Long.toString(speakerId)});

      // The format follows the device's 24-hour setting, with localized patterns that fall back to
      // the defaults shown.
      SimpleDateFormat f;
      if (DateFormat.is24HourFormat(this)) {
        f = new SimpleDateFormat(
            SyncEngine.localizeString(this, "androidUpcomingScheduleDateTimeFormatString24", "EEEE, MMMM d 'at' HH:mm"));
      }
      else {
        f = new SimpleDateFormat(
            SyncEngine.localizeString(this, "androidUpcomingScheduleDateTimeFormatString", "EEEE, MMMM d 'at' h:mm a"));
      }
      // Times show in the zone FMDatabase.getTimeZone gives, not the device default.
      f.setTimeZone(FMDatabase.getTimeZone(this));

      boolean hasEvents = false;
      while (speakerSchedules.moveToNext())
      {
        // Only the first event gets the "first" CSS class.
        tpl.assign("CSSCLASS", hasEvents ? "" : "first");
        tpl.assign("SCHEDULEID", speakerSchedules.getString(1));
        // schedules.date is in seconds, so 3600 becomes 3,600,000 ms. The session title is
        // translated by its sessions rowid.
        tpl.assign("SCHEDULEDESC", TextUtils.htmlEncode(Utils.getSessionTranslation(this, "title", speakerSchedules.getString(2), 
            language, speakerSchedules.getString(4)) + " on " + f.format(new Date(speakerSchedules.getLong(3)*1000))));
        tpl.parse("main.events.event");
        hasEvents = true;
      }

      // Each inner block is parsed before its enclosing block, and the wrapper is parsed once and
      // only when an event was added.
      if (hasEvents)
        tpl.parse("main.events");
      
      speakerSchedules.close();
      
      //add the abstracts
      Cursor abstracts = FMDatabase.getDatabase(this).rawQuery(ABSTRACT_QUERY, new String[] { Long.toString(speakerId) });
      while (abstracts.moveToNext()) {
        assignAbstracts(tpl, abstracts);
      }
      if (hasAbstracts)
        tpl.parse("main.papers");
      
      abstracts.close();
      
      tpl.parse("main");
      webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(), "text/html", "UTF-8", null);
    }
    catch (Exception e)
    {
      // On any failure the page is not loaded, and the speaker cursor is still closed afterwards.
      e.printStackTrace();
    }

    speaker.close();
  }

  /**
   * Expects the cursor to be positioned on an ABSTRACT_QUERY row.
   */
  private void assignAbstracts(Template tpl, Cursor abstracts) {
    // The current time is converted to seconds before it is compared with embargoDate. Once the
    // embargo has passed, the paper is unlocked by its serverId.
    if (!abstracts.isNull(2) && (new Date()).getTime()/1000 > abstracts.getLong(2)) {
      FMDatabase.unlockAbstract(this, abstracts.getString(3));
    }
    tpl.assign("PAPERNAME", TextUtils.htmlEncode(abstracts.getString(0)));
    tpl.assign("PAPERID", abstracts.getString(1));
    tpl.parse("main.papers.paper");
    hasAbstracts = true;
  }

  @Override
  protected boolean shouldOverrideUrlLoading(WebView view, String url) {
    boolean ret = true;
    if (url.startsWith("abstract://")) {
      if (AbstractsList.areAbstractsUnlocked(this)) {
          String id = url.substring("abstract://".length());
          Intent i = new Intent(this, AbstractDetail.class);
          i.putExtra("id", Long.parseLong(id));
          startActivity(i);
      } else {
        AbstractsList.showUnlockDialog(this);
      }
    } else if (url.contains("http") || url.contains("www")) {
      
      //validate urls that have file:///android_asset in it 
      if(url.contains("file:///android_asset/")) {
        url = url.replace("file:///android_asset/", "");
        if(!url.contains("http://") && !url.contains("https://"))
        {
          url = "http://" + url;
        }
        
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        this.startActivity(i);
      } else {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        this.startActivity(i);
      }
    } else {
      ret = super.shouldOverrideUrlLoading(view, url);
    }
    return ret;
  }

  /**
   * Looks up the translation for this speaker's field in the saved language, passing speakerId as
   * text, with defaultValue as the fallback.
   */
  @Override
  public String getTranslation(String fieldName, String defaultValue) {
    return Utils.getSpeakerTranslation(this, fieldName, defaultValue, language, Long.toString(speakerId));
  }

}
