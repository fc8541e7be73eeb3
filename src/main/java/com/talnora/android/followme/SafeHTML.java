/*
 * Converts HTML to a Spanned, treating a null source as an empty string.
 */
package com.talnora.android.followme;

import android.text.Html;
import android.text.Spanned;

public class SafeHTML {
	
	public static Spanned fromHtml(String source){
		Spanned html;
		
		if (source == null){
			html = Html.fromHtml("");
		} else {
			html = Html.fromHtml(source);
		}
		
		return html;
	}

}
