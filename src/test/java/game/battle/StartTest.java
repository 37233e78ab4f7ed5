/*
 * Checks the game that the MIDlet opens by itself: level 1, slot 0 set and slot 1 empty, ten of
 * each potion, map 0, full hp, and at least one enemy and one other unit. It then paints one frame
 * to an offscreen image, which passes if no exception is thrown.
 */
package game.battle;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest
{
	@Test
	public void theMidletOpensANewGameOnTheFirstMap()
	{
		GameMidlet midlet = Play.start();
		GameState game = midlet.game;
		BattleScene p = game.player;
		assertEquals(1, p.attrs[25]);
		assertEquals(0, p.slotIndices[0]);
		assertEquals(-1, p.slotIndices[1]);
		assertEquals(10, p.inventory[0][2]);
		assertEquals(10, p.inventory[4][2]);
		assertEquals(0, game.setMode(2, 0, false));
		assertEquals(p.stats[1], p.stats[0]);
		int enemies = 0, others = 0;
		for (int i = 0; i < game.units.size(); i++)
		{
			// type is bits 4 to 9 of info; types 2 to 44 count as enemies, 45 and above as others,
			// and 0 and 1 as neither.
			int type = ((Unit)game.units.elementAt(i)).info >> 4 & 0x3F;
			if ((type > 1) && (type < 45))
				enemies++;
			else if (type >= 45)
				others++;
		}
		assertTrue(enemies >= 1);
		assertTrue(others >= 1);
		Play.tick(2);
		assertTrue(game.pending.contains(p));
		// the image matches the screen size, so the whole frame is painted.
		Image image = Image.createImage(DataTables.screenWidth, DataTables.screenHeight);
		midlet.screen.paint(image.getGraphics());
	}
}
