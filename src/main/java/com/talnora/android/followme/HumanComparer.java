package com.talnora.android.followme;

/**
 * Natural-order string comparison: runs of digits compare by numeric value, other characters
 * case-insensitively.
 */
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
				for (i=bpos; i<bLower.length(); i++) {
					b = bLower.charAt(i);
					if (!isNumeric(b))
						break;
					bvalue *= 10;
					bvalue += (b - '0');
				}
				// The result is decided by the first pair of digit runs; anything after them is
				// never compared. For example, "a10" > "a9", and "a1x" equals "a1y". Very long
				// runs overflow long.
				return (avalue < bvalue ? -1 : (avalue == bvalue ? 0 : 1));
			} else {
				if (a != b)
					return (a < b ? -1 : 1);
			}
			apos++;
			bpos++;
		}
		boolean atEnd = (apos == aLower.length()), btEnd = (bpos == bLower.length());
		// When one string is a prefix of the other, the shorter sorts after the longer; e.g. "ab"
		// > "abc".
		return (atEnd && btEnd ? 0 : (atEnd ? 1 : -1));
	}

}
