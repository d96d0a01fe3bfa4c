/*
 * Turns emoticon codes in message text into inline image spans. A static set pairs each drawable
 * with a regex of its codes. getSmiledText runs every pattern over a padded copy of the text and
 * adds a SmileySpan at each match that no SmileySpan already covers, so the emoticon visited first
 * wins an overlap. Because the set is a HashSet keyed by drawable id, that order follows hash
 * order, not the order of the add calls.
 */
package de.sydevia.mobile.android.smslib.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import de.sydevia.mobile.android.smslib.R;

import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmileyHelper {

	/**
	 * The capacity of 18 equals the number of add calls below.
	 */
	private static final HashSet<Emoticon> emoticons = new HashSet<Emoticon>(18);

	static {
		emoticons.add(new Emoticon(
				R.drawable.smiley_smile, ":-)", ":)", "=)"));
		emoticons.add(new Emoticon(
				R.drawable.smiley_biggrin, ":-D", ":d", ":D", ":-d", "=D"));
		emoticons.add(new Emoticon(
				R.drawable.smiley_lol, ":))", ":-))", "LOL"));
		emoticons.add(new Emoticon(
				R.drawable.smiley_wink, ";-)", ";)"));
		emoticons.add(new Emoticon(
				R.drawable.smiley_sad, ":-(", ":(", "=(", ":~-("));
		emoticons.add(new Emoticon(
				R.drawable.smiley_cry, ":'(", ":'C"));
		emoticons.add(new Emoticon(
				R.drawable.smiley_razz, ":-P", ":p", ":P", ":-p", ";-P", ";p", ";P", ";-p", "=p", "=P"));
		emoticons.add(new Emoticon(
				R.drawable.smiley_slash, ":-\\", ":\\", ":-/", ":/", "=\\", "=/"));
		emoticons.add(new Emoticon(
				R.drawable.smiley_shocked, ":O", ":o", ":-O", "=-0", "=0"));
		emoticons.add(new Emoticon(
				R.drawable.smiley_mute, ":-X", ":-x", ":x", "=X", "=x"));
		emoticons.add(new Emoticon(
				R.drawable.smiley_skeptic, "o_O", "o-O", "oO", "O_o", "O-o", "Oo", "\u00d2\u00f3"));
		emoticons.add(new Emoticon(
				R.drawable.smiley_neutral, ":-|", ":|"));
		emoticons.add(new Emoticon(
				R.drawable.smiley_sick, ":-(*)"));
		emoticons.add(new Emoticon(
				R.drawable.smiley_cool, "8-)"));
		emoticons.add(new Emoticon(
				R.drawable.smiley_mean, ":->", ">:->", ">;->"));
		emoticons.add(new Emoticon(
				R.drawable.smiley_xd, "xD", "XD", "xd", "Xd"));
		emoticons.add(new Emoticon(
				R.drawable.smiley_yell, ">:o", ">:-o", ">:0", ">:-0"));
		emoticons.add(new Emoticon(
				R.drawable.smiley_kiss, ":-*", ":*", "=*"));
	}

	/**
	 * Example: "hi :)" is padded to " hi :) ". The smile pattern matches " :)", and group 1 spans
	 * indices 4 to 6. After the leading space is deleted, the span sits at 3 to 5, over ":)".
	 */
	public static Spannable getSmiledText(Context context, String text) {
		// The leading space lets a code at the very start of the text meet the pattern's
		// whitespace rule. The padding is removed again before returning; the spans move with it.
		String appendedText = " " + text + " ";
		SpannableStringBuilder ssb = new SpannableStringBuilder(appendedText);
		for (Emoticon emot : emoticons) {
			Matcher matcher = emot.pattern.matcher(appendedText);
			while (matcher.find()) {
				// to find out that not already a span overlaps this ranges (potential overlapping)
				// matcher.group(1) to avoid end-of-whitespace to get swallowed
				int start = matcher.start(1);
				int end = matcher.end(1);
				// For ":-))", both the lol code ":-))" and the smile code ":-)" match from the
				// same start. Only whichever Emoticon the loop reaches first gets a span.
				SmileySpan spansAtRange[] = ssb.getSpans(start, end, SmileySpan.class);
				if (spansAtRange.length == 0) {
					SmileySpan smileySpan = new SmileySpan(context, emot.drawable);
					ssb.setSpan(smileySpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			matcher.reset();
		}
		// Group 1 never includes a whitespace character, so no span touches the padding. Deleting
		// the padding shifts every span left by one and leaves the text equal to the input.
		ssb.delete(0, 1);
		ssb.delete(ssb.length() - 1, ssb.length());
		return ssb;
	}

	/**
	 * Pairs one drawable resource with one compiled pattern for all of its codes. hashCode is the
	 * drawable id and equals is left as identity, so every added instance stays a separate
	 * element.
	 */
	private static class Emoticon {

		public final Pattern pattern;
		public final Integer drawable;

		/**
		 * The order of the codes matters: at each position the alternation tries the earlier code
		 * first, so ":-)" is tried before ":)".
		 */
		public Emoticon(Integer drawable, String... smiley) {
			this.drawable = drawable;
			// "...|...|...|..."
			String pat = "";
			for (int i = 0; i < smiley.length; i++) {
				pat += Pattern.quote(smiley[i]);
				if (i != (smiley.length-1))
					pat += "|";
			}
			// Pattern.quote makes characters such as ')' or '*' match literally. The first branch
			// needs one whitespace character before the code and captures only the code as group
			// 1.
			pattern = Pattern.compile("(?:[^\\S](" + pat + "))|(?:\\1[^\\S])");
		}

		@Override
		public int hashCode() {
			return drawable;
		}

	}

	/**
	 * ImageSpan that draws a drawable resource aligned to the bottom of the line. getSmiledText
	 * searches for this class to find ranges that are already covered.
	 */
	public static class SmileySpan extends ImageSpan {

		public SmileySpan(Context context, int resourceId) {
			super(context, resourceId, ALIGN_BOTTOM);
		}

	}

}
