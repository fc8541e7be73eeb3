package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;

/**
 * A SimpleCursorAdapter whose rows are indexed by the first letter of one cursor column (the
 * alpha column), for fast scrolling. A column past the cursor's last one leaves it unindexed.
 */
public class AlphaSimpleCursorAdapter extends SimpleCursorAdapter implements SectionIndexer {
	/**
	 * The leading space is section 0 and collects entries that sort before A. The cursor must be
	 * sorted on the alpha column for positions to be right.
	 */
	private static final String ALPHABET = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private final int alphaIndex;
	private AlphabetIndexer indexer;

	public AlphaSimpleCursorAdapter(Context context, int layout, Cursor c, int alphaIndex, String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.alphaIndex = alphaIndex;
	}

	private AlphabetIndexer indexer() {
		Cursor c = getCursor();
		// Built lazily on first lookup, since the adapter can start without a cursor.
		if (indexer == null && c != null && alphaIndex < c.getColumnCount()) {
			indexer = new AlphabetIndexer(c, alphaIndex, ALPHABET);
		}
		return indexer;
	}

	@Override
	public Cursor swapCursor(Cursor c) {
		// A filtered cursor gets an index of its own on the next lookup.
		if (indexer != null) {
			// Detaching first keeps the old index off a cursor the adapter no longer uses.
			indexer.setCursor(null);
			indexer = null;
		}
		return super.swapCursor(c);
	}

	public Object[] getSections() {
		// With no index the list has no sections, and every lookup answers 0.
		return indexer() == null ? new Object[0] : indexer.getSections();
	}

	public int getPositionForSection(int section) {
		return indexer() == null ? 0 : indexer.getPositionForSection(section);
	}

	public int getSectionForPosition(int position) {
		return indexer() == null ? 0 : indexer.getSectionForPosition(position);
	}
}
