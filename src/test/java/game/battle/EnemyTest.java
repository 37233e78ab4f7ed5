/*
 * Checks enemy behaviour by running a fresh game one tick at a time. Each test finds one enemy by
 * its id with unit, sends the others away with alone, and places the kept enemy near the player
 * with place. It then ticks until the player loses hp, the enemy dies or the game exits. Every
 * loop has a tick limit, so a missing behaviour fails an assertion instead of hanging.
 */
package game.battle;

import static org.junit.Assert.*;
import static game.battle.PlayerTest.place;
import static game.battle.PlayerTest.unit;

import org.junit.Test;

public class EnemyTest
{
	// every enemy but the one kept goes far away
	static void alone(GameState game, Unit kept)
	{
		for (int i = 0; i < game.units.size(); i++)
		{
			Unit u = (Unit)game.units.elementAt(i);
			// only units whose id (state[13], the value unit matches) is above 3 are moved, to
			// cell (2, 24).
			if ((u != kept) && (u.state[13] > 3))
				place(game, u, 2, 24);
		}
	}

	@Test
	public void aSlimeWindsUpAndHitsThePlayer()
	{
		GameState game = Play.newGame();
		Unit slime = unit(game, 4);
		alone(game, slime);
		place(game, slime, 12, 6);
		boolean woundUp = false;
		// runs until the player's hp first drops below its maximum, for at most 400 ticks.
		for (int i = 0; (i < 400) && (game.player.stats[0] == game.player.stats[1]); i++)
		{
			Play.tick(1);
			// records whether state[10] was 4 on any tick, not only on the last one.
			woundUp |= slime.state[10] == 4;
		}
		assertTrue(woundUp);
		assertTrue(game.player.stats[0] < game.player.stats[1]);
	}

	@Test
	public void anArcherShootsArrowsThatHitThePlayerOrEndAtTheirRange()
	{
		GameState game = Play.newGame();
		BattleScene p = game.player;
		Unit archer = unit(game, 8);
		alone(game, archer);
		place(game, archer, 9, 11);
		SkillEffect arrow = null;
		for (int i = 0; (i < 400) && (arrow == null); i++)
		{
			Play.tick(1);
			// the first queued SkillEffect with attrs[3] of 0 or more is taken as the arrow;
			// attrs[3] of -1 marks its end.
			for (int k = 0; k < game.logic.queue.size(); k++)
				if (((SkillEffect)game.logic.queue.elementAt(k)).attrs[3] >= 0)
					arrow = (SkillEffect)game.logic.queue.elementAt(k);
		}
		// the player steps aside and the archer stops: the arrow flies on over the open road
		int col = p.state[0], row = p.state[1];
		place(game, p, 3, 6);
		archer.inView = false;
		int y = arrow.coords[1];
		for (int i = 0; (i < 100) && (arrow.attrs[3] >= 0); i++)
			Play.tick(1);
		assertEquals(-1, arrow.attrs[3]);
		// the flight along coords[1] is bounded by 72 plus attrs[2]; with attrs[2] of 8 that is 80
		// pixels.
		assertTrue(y - arrow.coords[1] <= 72 + arrow.attrs[2]);
		place(game, p, col, row);
		archer.inView = true;
		for (int i = 0; (i < 400) && (p.stats[0] == p.stats[1]); i++)
			Play.tick(1);
		assertTrue(p.stats[0] < p.stats[1]);
	}

	@Test
	public void aKillGivesExperienceDropsAndALevel()
	{
		GameState game = Play.newGame();
		BattleScene p = game.player;
		Unit slime = unit(game, 4);
		alone(game, slime);
		place(game, slime, 10, 6);
		// with 1 hp the slime dies on the first hit that lands, and the experience of 90 sets up a
		// level-up.
		slime.stats[0] = 1;
		slime.state[14] = 100;
		p.expGauge[0] = 90;
		p.stats[0] = 50;
		Play.press('6', 1);
		// a state[7] below 0 means the slime is gone; each press of '5' attacks and then runs 2
		// ticks.
		for (int i = 0; (i < 100) && (slime.state[7] >= 0); i++)
			Play.press('5', 2);
		assertEquals(-1, slime.state[7]);
		// the first hit filled the alert with the enemy's name
		assertTrue(p.statusText.length() > 0);
		assertEquals(120, p.progressBars[0]);
		assertTrue(game.logic.spawns.size() > 0);
		assertEquals(2, p.attrs[25]);
		assertEquals(30, p.expGauge[0]);
		// the level-up refilled hp from 50 to its maximum.
		assertEquals(p.stats[1], p.stats[0]);
		assertEquals(game.texts[99] + 2 + game.texts[100], p.messages.elementAt(0));
	}

	@Test
	public void thePlayersDeathShowsTheDialogAndEndsTheGame()
	{
		GameState game = Play.newGame();
		Unit slime = unit(game, 4);
		alone(game, slime);
		place(game, slime, 11, 6);
		game.player.stats[0] = 1;
		for (int i = 0; (i < 600) && !game.exiting; i++)
			Play.tick(1);
		assertTrue(game.gameOver);
		assertTrue(game.exiting);
		assertEquals(1, game.dialogs.size());
		// once the game is over, further ticks no longer advance tick[0].
		int tick = game.tick[0];
		Play.tick(20);
		assertEquals(tick, game.tick[0]);
	}
}
