/*
 * Checks FormatUtil in both directions: parseToOnetEmoticon on outgoing text, and parseOnetTag
 * followed by Html.fromHtml, which is how a chat line is rendered, with the resulting spans
 * inspected. Prefs is initialised before each test and both switches are turned back on after it,
 * because the settings live in the one instance returned by getInstance.
 */
package com.kw.chat.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

import com.kw.chat.ChatikService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The chat's codes: typed "//name" emoticons go out as %Iname%; %F/%C/%I codes show as styles and images. */
@RunWith(RobolectricTestRunner.class)
public class FormatUtilTest {

	@Before
	public void prefs() {
		Prefs.initialize(RuntimeEnvironment.getApplication());
	}

	@After
	public void restorePrefs() {
		Prefs.getInstance().setFormatMsg(true);
		Prefs.getInstance().setEmots(true);
	}

	/** What the chat window shows for a line's text (ChatArrayAdapter: Html.fromHtml of the parsed text). */
	private static Spanned shown(String line) {
		// With a null image getter and a null tag handler, ImageSpans keep their src but load no
		// picture, so only their source paths can be checked.
		return (Spanned) Html.fromHtml(FormatUtil.parseOnetTag(line), null, null);
	}

	@Test
	public void typedEmoticonsBecomeCodesButLinksStay() {
		assertEquals("hej %Ismile%", FormatUtil.parseToOnetEmoticon("hej //smile"));
		// Adjacent codes need no space between them.
		assertEquals("%Ismile%%Iwink% ok", FormatUtil.parseToOnetEmoticon("//smile//wink ok"));
		// The //a.pl inside the URL is left alone, while the later //kwiat is still converted.
		assertEquals("zobacz http://a.pl %Ikwiat%", FormatUtil.parseToOnetEmoticon("zobacz http://a.pl //kwiat"));
		assertEquals("https://a.pl/x", FormatUtil.parseToOnetEmoticon("https://a.pl/x"));
	}

	@Test
	public void formatCodesShowAsColourBoldItalicAndLinks() {
		// The raw <b> and the lone % in 100% must come out as literal text, not as markup or a
		// code.
		Spanned s = shown("%Fbi%%Cff0000%hej <b> 100% http://a.pl");
		assertEquals("hej <b> 100% http://a.pl", s.toString());
		int style = 0;
		// Bold and italic may arrive as separate spans, so their style bits are ORed together
		// before the comparison.
		for (StyleSpan span : s.getSpans(0, s.length(), StyleSpan.class)) style |= span.getStyle();
		assertEquals(Typeface.BOLD_ITALIC, style);
		// The code ff0000 is read as RGB and given full alpha, which yields 0xffff0000.
		assertEquals(0xffff0000, s.getSpans(0, s.length(), ForegroundColorSpan.class)[0].getForegroundColor());
		assertEquals("http://a.pl", s.getSpans(0, s.length(), URLSpan.class)[0].getURL());

		// "formatuj wiadomosci" off: the codes go, the styles do not come
		Prefs.getInstance().setFormatMsg(false);
		s = shown("%Fb%%C00ff00%hej");
		assertEquals("hej", s.toString());
		assertEquals(0, s.getSpans(0, s.length(), StyleSpan.class).length);
		assertEquals(0, s.getSpans(0, s.length(), ForegroundColorSpan.class).length);
	}

	@Test
	public void emoticonCodesShowTheDownloadedImageElseTheTypedCode() throws Exception {
		// appDir is a static field set here and never restored, so later tests in the same JVM
		// also see the cache directory.
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "app/");
		ChatikService.appDir = dir.getPath() + "/";
		assertEquals("a //smile b", shown("a %Ismile% b").toString());

		// The image is looked up under em/emoticons/Gorts in appDir; an empty file is enough
		// because only its path is checked.
		File gif = new File(dir, "em/emoticons/Gorts/smile.gif");
		assertTrue(gif.getParentFile().mkdirs() && gif.createNewFile());
		Spanned s = shown("a %Ismile% b %Ismile%");
		ImageSpan[] img = s.getSpans(0, s.length(), ImageSpan.class);
		// Both occurrences get a span, not just the first.
		assertEquals(2, img.length);
		assertEquals(gif.getPath(), img[0].getSource());

		Prefs.getInstance().setEmots(false);
		assertEquals("a //smile b", shown("a %Ismile% b").toString());
	}
}
