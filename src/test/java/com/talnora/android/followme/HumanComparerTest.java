package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The natural order a session's abstracts are listed in (EventDetail.SessionAbstract). */
public class HumanComparerTest {

	@Test
	public void digitRunsCompareByValueThenTheRestDecides() {
		// Digit runs compare as numbers and letters ignore case, so 9 precedes 10.
		assertTrue(HumanComparer.compareStringTo("Paper 9", "paper 10") < 0);
		// With equal numbers, the text after them decides.
		assertTrue(HumanComparer.compareStringTo("1. Beta", "1. Alpha") > 0);
		assertEquals(0, HumanComparer.compareStringTo("2. Same", "2. same"));
	}

	@Test
	public void aPrefixSortsFirst() {
		assertTrue(HumanComparer.compareStringTo("Intro", "Intro part 2") < 0);
		assertTrue(HumanComparer.compareStringTo("Intro part 2", "Intro") > 0);
	}
}
