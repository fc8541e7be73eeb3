/*
 * Compares strings ignoring case and reading digit runs as whole numbers, so "item2" sorts before
 * "item10", and "a007" equals "a7" at that run.
 */
package com.talnora.android.followme;

public class HumanComparer {
	
	private static boolean isNumeric(char c) {
		if (c >= '0' && c <= '9')
			return true;
		else
			return false;
	}
	
	public static int compareStringTo(String astr, String bstr) {
		int apos = 0, bpos = 0;
		String aLower = astr.toLowerCase();
		String bLower = bstr.toLowerCase();
		while (apos < aLower.length() && bpos < bLower.length()) {
			char a = aLower.charAt(apos);
			char b = bLower.charAt(bpos);
			if (isNumeric(a) && isNumeric(b)) {		// interpret digits as numbers, not codes
				long avalue=0, bvalue=0;
				int i;
				for (i=apos; i<aLower.length(); i++) {
					a = aLower.charAt(i);
					if (!isNumeric(a))
						break;
					avalue *= 10;
					avalue += (a - '0');
				}
				int aEnd = i;
				for (i=bpos; i<bLower.length(); i++) {
					b = bLower.charAt(i);
					if (!isNumeric(b))
						break;
					bvalue *= 10;
					bvalue += (b - '0');
				}
				// Very long runs overflow long.
				if (avalue != bvalue)
					return (avalue < bvalue ? -1 : 1);
				// Each position is set one before its run end, so the shared increment lands on
				// the first non-digit.
				apos = aEnd - 1;
				bpos = i - 1;
			} else {
				if (a != b)
					return (a < b ? -1 : 1);
			}
			apos++;
			bpos++;
		}
		boolean atEnd = (apos == aLower.length()), btEnd = (bpos == bLower.length());
		// When one string is a prefix of the other, the shorter one sorts first.
		return (atEnd && btEnd ? 0 : (atEnd ? -1 : 1));
	}

}
