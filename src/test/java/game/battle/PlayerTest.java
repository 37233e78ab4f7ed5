/*
 * Tests how the player responds to input in a fresh game: walking with held keys, stops at walls
 * and units, melee combos, skill slots with their mp cost and cooldown, touches on the on-screen
 * keypad, potions from the soft keys and counters, and the message queue. The helpers place and
 * unit are also used by the other tests. Keys are digit characters or negative key codes, as
 * passed to keyPressed.
 */
package game.battle;

import static org.junit.Assert.*;

import org.junit.Test;

public class PlayerTest
{
	// puts unit u on cell (col, row), its home there too
	static void place(GameState game, Unit u, int col, int row)
	{
		u.state[0] = u.state[2] = (byte)col;
		u.state[1] = u.state[3] = (byte)row;
		// recomputes the pixel position in attrs from the new cell, so the drawn position matches
		// state[0] and state[1].
		game.tileToPixel(col, row, u.attrs);
	}

	/**
	 * returns the first unit whose state[13] equals id, or null when no unit has that id.
	 */
	static Unit unit(GameState game, int id)
	{
		for (int i = 0; i < game.units.size(); i++)
			if (((Unit)game.units.elementAt(i)).state[13] == id)
				return (Unit)game.units.elementAt(i);
		return null;
	}

	@Test
	public void walksTheGridUntilTheWallAndTheViewFollows()
	{
		GameState game = Play.newGame();
		BattleScene p = game.player;
		EnemyTest.alone(game, null);
		// bounds[7] must fall while the player walks, which shows that the view scrolled with the
		// player.
		short view = game.bounds[7];
		Play.hold('8', 80);
		assertEquals(9, p.state[0]);
		assertTrue(p.state[1] > 10);
		assertTrue(game.bounds[7] < view);
		// key code -3 is held for 200 ticks, long enough to reach the wall.
		Play.hold(-3, 200);
		// the wall at column 0 stops it at column 1
		assertEquals(1, p.state[0]);
		// the walk ends at the next frame once the key is up
		Play.tick(3);
		assertEquals(0, p.state[10]);
	}

	@Test
	public void anotherUnitStopsTheWalk()
	{
		GameState game = Play.newGame();
		BattleScene p = game.player;
		Unit slime = unit(game, 4);
		place(game, slime, 12, 6);
		// with inView false the slime stays still, so only its cell blocks the player, who stops
		// at column 11.
		slime.inView = false;
		Play.hold('6', 40);
		assertEquals(11, p.state[0]);
	}

	@Test
	public void meleeHitsAndTheComboGoesOn()
	{
		GameState game = Play.newGame();
		BattleScene p = game.player;
		Unit slime = unit(game, 4);
		place(game, slime, 10, 6);
		// 30000 hp keeps the slime alive through all 40 presses.
		slime.stats[1] = slime.stats[0] = 30000;
		Play.press('6', 1);
		Play.press('5', 1);
		assertEquals(3, p.state[10]);
		int combo = 0, hits = 0, shown = 0;
		for (int i = 0; i < 40; i++)
		{
			Play.press('5', 1);
			combo = Math.max(combo, p.state[12]);
			hits = Math.max(hits, p.hitCount);
			// a hit counts as shown either through a queued damage popup or through state[48].
			shown = Math.max(shown, slime.damagePopups.size() + slime.state[48]);
		}
		assertTrue(slime.stats[0] < 30000);
		assertTrue(hits > 0);
		assertTrue(combo > 0);
		assertTrue(shown > 0);
	}

	@Test
	public void slotZeroFiresItsSkillOnceUntilTheCooldownEnds()
	{
		GameState game = Play.newGame();
		BattleScene p = game.player;
		int mp = p.attrs[4];
		Play.press('1', 1);
		// the slot 0 skill sets state[10] to 60 and costs 10 mp.
		assertEquals(60, p.state[10]);
		assertEquals(mp - 10, p.attrs[4]);
		assertTrue(p.slotTimers[0] > 0);
		// slotTimers[0] is still running, so the second press costs nothing.
		Play.press('1', 1);
		assertEquals(mp - 10, p.attrs[4]);
		Play.tick(80);
		assertEquals(0, p.slotTimers[0]);
		// 5 mp is below the cost of 10, so the skill is refused and no mp is spent.
		p.attrs[4] = 5;
		Play.press('1', 1);
		assertEquals(5, p.attrs[4]);
		// slot 1 is empty
		p.attrs[4] = 50;
		Play.press('3', 1);
		assertEquals(50, p.attrs[4]);
		assertEquals(0, p.state[10]);
	}

	@Test
	public void keyZeroShowsTheLockedFlightDialogUntilAKey()
	{
		GameState game = Play.newGame();
		Play.press('0', 1);
		assertEquals(1, game.dialogs.size());
		Play.tick(5);
		assertEquals(1, game.dialogs.size());
		Play.press('2', 1);
		assertEquals(0, game.dialogs.size());
	}

	@Test
	public void aTouchOnTheKeypadActsAsItsKey()
	{
		GameState game = Play.newGame();
		BattleScene p = game.player;
		DataTables screen = Play.midlet.screen;
		// anchor gives the screen point of keypad entry 3; touching it acts like key '1', with the
		// same state and mp cost.
		short[] slot = screen.anchor(null, screen.sheet, DataTables.screenWidth / 2, DataTables.screenHeight / 2, 0, 3);
		int mp = p.attrs[4];
		screen.pointerPressed(slot[0], slot[1]);
		screen.pointerReleased(slot[0], slot[1]);
		Play.tick(1);
		assertEquals(60, p.state[10]);
		assertEquals(mp - 10, p.attrs[4]);
	}

	@Test
	public void theSoftKeysAndTheCountersDrinkAPotionWhileTheBarIsNotFull()
	{
		GameState game = Play.newGame();
		BattleScene p = game.player;
		DataTables screen = Play.midlet.screen;
		p.stats[0] = 100;
		// soft key -6 drinks an hp potion: hp goes from 100 to 150 and the count from 10 to 9.
		Play.press(-6, 1);
		assertEquals(150, p.stats[0]);
		assertEquals(9, p.inventory[0][2]);
		// mp is full: no potion is used
		Play.press(-7, 1);
		assertEquals(10, p.inventory[4][2]);
		p.attrs[4] = 0;
		// counter 10 drinks an mp potion: mp goes from 0 to 30 and inventory[4][2] from 10 to 9.
		short[] counter = screen.anchor(null, screen.sheet, DataTables.screenWidth / 2, DataTables.screenHeight / 2, 0, 10);
		screen.pointerPressed(counter[0], counter[1]);
		screen.pointerReleased(counter[0], counter[1]);
		Play.tick(1);
		assertEquals(30, p.attrs[4]);
		assertEquals(9, p.inventory[4][2]);
	}

	@Test
	public void messagesShowOneAtATimeAndLeave()
	{
		GameState game = Play.newGame();
		BattleScene p = game.player;
		p.addReward(50, 4, 0, true);
		p.addReward(139, 6, 2, true);
		// the two rewards add four messages, and the potion count goes from 10 to 12.
		assertEquals(4, p.messages.size());
		assertEquals(12, p.inventory[0][2]);
		// every 45 ticks remove two messages.
		Play.tick(45);
		assertEquals(2, p.messages.size());
		Play.tick(45);
		assertEquals(0, p.messages.size());
	}
}
