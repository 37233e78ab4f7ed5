package game.battle;

import static org.junit.Assert.*;
import static game.battle.PlayerTest.place;
import static game.battle.PlayerTest.unit;

import org.junit.Test;

public class ScriptTest
{
	// walks into the unit above the player until its talk starts
	static void talkUp(GameState game)
	{
		Play.tick(20);
		Play.hold('2', 10);
	}

	// answers messages with any key until the script tasks end
	static void readAll(GameState game)
	{
		for (int i = 0; (i < 500) && (game.runners.size() > 0); i++)
		{
			if (game.dialogs.size() > 0)
				Play.press('2', 1);
			else
				Play.tick(1);
		}
		assertEquals(0, game.runners.size());
	}

	@Test
	public void theVillagersTalkRunsInScriptModeToItsEnd()
	{
		GameState game = Play.newGame();
		Play.tick(2);
		Unit villager = unit(game, 2);
		// the village's start script put the quest mark on the villager
		assertNotNull(villager.overlay);
		place(game, game.player, 8, 5);
		talkUp(game);
		assertEquals(17, game.setMode(0, 0, false));
		assertEquals(1, game.dialogs.size());
		Play.reply('5');
		// the offer of quest 11: yes
		Play.reply('5');
		readAll(game);
		assertEquals(1, game.counters[11][0]);
		assertEquals(0, game.setMode(0, 0, false));
		Play.hold('8', 10);
		assertTrue(game.player.state[1] > 5);
	}

	@Test
	public void threeSlimesKilledEarnTheRewardAndFlight()
	{
		GameState game = Play.newGame();
		BattleScene p = game.player;
		game.counters[11][0] = 1;
		for (int id = 4; id < 7; id++)
		{
			Unit slime = unit(game, id);
			slime.stats[0] = 0;
			slime.state[42] = 0;
			slime.setAction(0, 0, 8);
			for (int i = 0; (i < 100) && ((slime.state[7] >= 0) || (game.runners.size() > 0)); i++)
				Play.tick(1);
		}
		assertEquals(3, game.counters[11][4]);
		place(game, p, 8, 5);
		talkUp(game);
		readAll(game);
		assertEquals(100, p.gold);
		assertEquals(0, p.flightLevel);
		assertEquals(2, game.counters[11][0]);
		assertEquals(3, game.skillLevel(0, 1, 0, false));
		assertNull(unit(game, 2).overlay);
	}

	@Test
	public void theSignsQuestionLeadsToTheMeadow()
	{
		GameState game = Play.newGame();
		place(game, game.player, 17, 13);
		Play.tick(2);
		Play.answer('5');
		Play.hold('6', 10);
		assertEquals(1, game.setMode(2, 0, false));
		assertEquals(0, game.runners.size());
		assertTrue(game.units.contains(game.player));
		assertNotNull(unit(game, 2));
		assertTrue(game.player.state[0] >= 2);
		assertEquals(9, game.player.state[1]);
	}

	@Test
	public void flightLiftsThePlayerAndLandingPicksUpTheDrops()
	{
		GameState game = Play.newGame();
		BattleScene p = game.player;
		p.flightLevel = 0;
		game.logic.spawns.addElement(new short[] { 40, p.attrs[0], (short)(p.attrs[1] + 4), 4, 1 });
		Play.press('0', 2);
		assertEquals(12, p.state[10]);
		Play.press('0', 2);
		assertEquals(0, p.state[10]);
		assertEquals(40, p.gold);
		assertEquals(0, game.logic.spawns.size());
	}

	@Test
	public void theOldMansScriptWalksWaitsTurnsAndRewards()
	{
		GameState game = Play.newGame();
		BattleScene p = game.player;
		game.moveCamera(1, 6, 7, 2, false);
		Unit old = unit(game, 2);
		Unit stone = unit(game, 4);
		p.stats[0] = 10;
		talkUp(game);
		assertEquals(1, game.runners.size());
		Play.reply('5');
		boolean walked = false, panned = false;
		for (int i = 0; (i < 600) && (game.dialogs.size() == 0); i++)
		{
			Play.tick(1);
			walked |= old.state[10] == 1;
			panned |= game.bounds[0] != p.attrs[0];
		}
		assertTrue(walked);
		assertTrue(panned);
		assertEquals(10, old.state[0]);
		assertEquals(8, old.state[1]);
		Play.press('5', 1);
		assertEquals(-1, stone.state[7]);
		assertEquals(12, p.inventory[4][2]);
		Play.untilDialog();
		// the rest's question waits on this thread: the answer comes from another
		Play.answer('5');
		Play.press('5', 1);
		assertEquals(p.stats[1], p.stats[0]);
		assertNotNull(game.data.panel);
		Play.press('5', 1);
		assertNull(game.data.panel);
		readAll(game);
	}
}
