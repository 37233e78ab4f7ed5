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
		assertEquals(1, game.quests[11][0]);
		assertEquals(0, game.setMode(0, 0, false));
		Play.hold('8', 10);
		assertTrue(game.player.state[1] > 5);
	}

	@Test
	public void threeSlimesKilledEarnTheRewardAndFlight()
	{
		GameState game = Play.newGame();
		BattleScene p = game.player;
		game.quests[11][0] = 1;
		for (int id = 4; id < 7; id++)
		{
			Unit slime = unit(game, id);
			slime.stats[0] = 0;
			slime.state[42] = 0;
			slime.setAction(0, 0, 8);
			for (int i = 0; (i < 100) && ((slime.state[7] >= 0) || (game.runners.size() > 0)); i++)
				Play.tick(1);
		}
		assertEquals(3, game.quests[11][4]);
		place(game, p, 8, 5);
		talkUp(game);
		readAll(game);
		assertEquals(100, p.gold);
		assertEquals(0, p.flightLevel);
		assertEquals(3, game.quests[11][0]);
		assertEquals(3, game.objectState(0, 1, 0, false));
		assertNull(unit(game, 2).overlay);
	}

	// walks with key into the sign beside the player and answers its question yes
	static void takeSign(int key)
	{
		Play.tick(2);
		Play.answer('5');
		Play.hold(key, 10);
	}

	@Test
	public void theSignsQuestionLeadsToTheMeadow()
	{
		GameState game = Play.newGame();
		place(game, game.player, 17, 13);
		takeSign('6');
		assertEquals(1, game.setMode(2, 0, false));
		assertEquals(0, game.runners.size());
		assertTrue(game.units.contains(game.player));
		assertNotNull(unit(game, 2));
		assertTrue(game.player.state[0] >= 2);
		assertEquals(9, game.player.state[1]);
	}

	@Test
	public void aMapEnteredAgainKeepsTheMovedStoneAndRunsItsStartScript()
	{
		GameState game = Play.newGame();
		game.quests[11][0] = 1;
		place(game, game.player, 17, 13);
		takeSign('6');
		// object 7 of map 1 set to 1: the stone goes
		queue(game, null, new int[] { 0x40801107 });
		takeSign('4');
		assertEquals(0, game.setMode(2, 0, false));
		Play.tick(2);
		// the taken quest's '?' over the villager
		assertSame(game.data.sprites[7][1], unit(game, 2).overlay);
		takeSign('6');
		assertEquals(-1, unit(game, 4).state[7]);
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

	// queues script 20 of the given commands for unit u, as a talk does
	static ScriptRunner queue(GameState game, Unit u, int[] commands)
	{
		game.scripts[20] = commands;
		ScriptRunner task = new ScriptRunner(20, 4, 0, u);
		game.runners.addElement(task);
		game.setMode(0, 17, true);
		return task;
	}

	@Test
	public void theOtherOpcodesReachTheirCode()
	{
		GameState game = Play.newGame();
		BattleScene p = game.player;
		Unit villager = unit(game, 2);
		Unit slime = unit(game, 4);
		slime.stats[0] = 1;
		queue(game, villager, new int[] {
			// 2: the villager resets after 3 ticks
			0x40200003,
			// 5: the villager becomes unit row 1 at level 1, id 9, facing 2
			0x40500000 | 9 << 14 | 1 << 13 | 1 << 2 | 2,
			// 13: unit 4 moves to cell (3, 3)
			0x40D00000 | 4 << 15 | 2 << 13 | 3 << 7 | 3,
			// 4/6 arg 1: the panel shows until it is finished
			0x40400000 | 6 << 17 | 1 << 12,
			// 9/7: the cursor on cell (4, 5); 9/5: the marked cell (2, 3), shown
			0x40900000 | 7 << 12 | 5 << 6 | 6,
			0x40900000 | 5 << 12 | 2 << 6 | 3,
			0x40900000 | 1 << 15 | 5 << 12 | 1 << 6,
			// 10/11: waits for key 6 (slot 25)
			0x40A00000 | 11 << 16 | 25 << 10,
			// 4/3 arg 0: the event flag; 4/4 arg 4: an unlock
			0x40400000 | 3 << 17,
			0x40400000 | 4 << 17 | 4 << 12,
			// 9/3: an effect of kind 19 on cell (9, 8)
			0x40900000 | 19 << 15 | 3 << 12 | 9 << 6 | 8,
			// 10/12: key 1 (slot 1) is pressed for the player
			0x40A00000 | 12 << 16 | 1 << 10,
			// 4/5: the view goes to cell (9, 20)
			0x40400000 | 5 << 17 | 9 << 6 | 20,
			// 9/0 with no actor and 9/1 with an id that no actor has: the script goes on
			0x40900000 | 3 << 6 | 3,
			0x40900000 | 30 << 15 | 1 << 12 });
		Play.tick(3);
		assertEquals(9, villager.state[13]);
		assertEquals(120, villager.stats[1]);
		assertEquals(3, slime.state[0]);
		assertTrue(game.hud.active);
		assertTrue(p.hidden);
		Play.tick(25);
		assertEquals(4, game.data.cursorX);
		assertTrue(game.hud.visible);
		assertEquals(2, game.hud.anchorX);
		Play.tick(10);
		assertEquals(1, game.runners.size());
		int mp = p.attrs[4], view = 0;
		Play.press('6', 2);
		assertTrue(p.eventFlag);
		assertTrue(p.skill4Unlocked);
		assertEquals(80, ((SkillEffect)game.logic.queue.elementAt(0)).attrs[4]);
		for (int i = 0; (i < 100) && (game.runners.size() > 0); i++)
		{
			Play.tick(1);
			view = Math.max(view, game.bounds[1]);
		}
		assertTrue(view > 200);
		assertEquals(0, game.runners.size());
		assertEquals(mp - 10, p.attrs[4]);
	}
}
