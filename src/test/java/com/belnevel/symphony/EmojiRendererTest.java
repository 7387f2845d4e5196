/*
 * Checks EmojiRenderer.getEmoji at size 32. A drawable character should come back as one int per
 * pixel (width × height long), with advance equal to width, positive height and vertical bearing,
 * and at least one nonzero pixel. A character with no glyph should come back null.
 */
package com.belnevel.symphony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmojiRendererTest
{
	@Test
	public void glyphsBecomePixelsWithMetricsAndMissingGlyphsNull()
	{
		for (String character : new String[] {"A", "\uD83D\uDE00"})
		{
			EmojiRenderer.EmojiData emoji = EmojiRenderer.getEmoji(character, 32);
			assertNotNull(character, emoji);
			assertEquals(emoji.width * emoji.height, emoji.data.length);
			assertEquals(emoji.width, emoji.advance);
			assertTrue(emoji.height > 0 && emoji.bearingY > 0 && emoji.bearingX >= 0);
			boolean drawn = false;
			for (int pixel : emoji.data)
			{
				drawn |= pixel != 0;
			}
			assertTrue(character, drawn);
		}

		assertNull(EmojiRenderer.getEmoji("\u0378", 32));
	}
}
