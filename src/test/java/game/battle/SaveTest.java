/*
 * Changes the player, quests, object states and units, then calls destroyApp(true), which is
 * expected to save the game. It then starts a new GameMidlet with startApp and checks that each
 * value was restored. At the end it runs two screen ticks to check that the map's start script ran
 * again.
 */
package game.battle;

import static org.junit.Assert.*;
import static game.battle.PlayerTest.place;
import static game.battle.PlayerTest.unit;

import org.junit.Test;

public class SaveTest
{
	@Test
	public void leavingSavesTheGameAndTheNextStartGoesOnFromIt()
	{
		GameState game = Play.newGame();
		BattleScene p = game.player;
		Play.hold('8', 20);
		Play.tick(4);
		// 150 experience gives level 2 with 50 of 201, as asserted after loading.
		p.addExperience(150, true);
		p.stats[0] = 77;
		p.addReward(100, 4, 0, false);
		p.addReward(139, 6, -1, false);
		p.flightLevel = 0;
		game.quests[11][0] = 1;
		game.objectState(1, 7, 1, true);
		Unit slime = unit(game, 5);
		slime.stats[0] = 33;
		place(game, slime, 11, 11);
		Unit archer = unit(game, 8);
		// a dead archer (state[7] of -1) must stay dead after loading.
		archer.stats[0] = 0;
		archer.state[7] = -1;
		// pixel coordinates are kept so the restored position can be compared exactly.
		short x = p.attrs[0], y = p.attrs[1];
		Play.midlet.destroyApp(true);

		GameMidlet next = new GameMidlet();
		next.startApp();
		next.pauseApp();
		BattleScene q = next.game.player;
		assertEquals(x, q.attrs[0]);
		assertEquals(y, q.attrs[1]);
		assertEquals(77, q.stats[0]);
		assertEquals(2, q.attrs[25]);
		assertEquals(1, q.skills[0][1]);
		assertEquals(9, q.skills[0][3]);
		// the progress, the quest and the object states are kept, and no starting potions come
		assertEquals(50, q.expGauge[0]);
		assertEquals(201, q.expGauge[1]);
		assertEquals(100, q.gold);
		assertEquals(9, q.inventory[0][2]);
		assertEquals(10, q.inventory[4][2]);
		assertEquals(0, q.flightLevel);
		assertEquals(0, q.slotIndices[0]);
		assertEquals(1, next.game.quests[11][0]);
		assertEquals(1, next.game.objectStates[1][7]);
		// the restored map holds as many units as the saved one.
		assertEquals(game.units.size(), next.game.units.size());
		Unit slime2 = unit(next.game, 5);
		assertEquals(33, slime2.stats[0]);
		assertEquals(11, slime2.state[0]);
		// frames must be set up again for a restored unit, not only its numbers.
		assertNotNull(slime2.frames);
		assertEquals(-1, unit(next.game, 8).state[7]);
		// the map's start script marked the villager again
		next.screen.tick();
		next.screen.tick();
		assertNotNull(unit(next.game, 2).overlay);
	}
}
