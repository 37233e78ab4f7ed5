package game.battle;

import static org.junit.Assert.*;
import static game.battle.PlayerTest.place;
import static game.battle.PlayerTest.unit;

import org.junit.Test;

public class SaveTest
{
	@Test
	public void leavingSavesTheUnitsAndTheNextStartGoesOnFromThem()
	{
		GameState game = Play.newGame();
		BattleScene p = game.player;
		Play.hold('8', 20);
		Play.tick(4);
		p.addExperience(100, true);
		p.stats[0] = 77;
		Unit slime = unit(game, 5);
		slime.stats[0] = 33;
		place(game, slime, 11, 11);
		Unit archer = unit(game, 8);
		archer.stats[0] = 0;
		archer.state[7] = -1;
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
		assertEquals(game.units.size(), next.game.units.size());
		Unit slime2 = unit(next.game, 5);
		assertEquals(33, slime2.stats[0]);
		assertEquals(11, slime2.state[0]);
		assertNotNull(slime2.frames);
		assertEquals(-1, unit(next.game, 8).state[7]);
		// the map's start script marked the villager again
		next.screen.tick();
		next.screen.tick();
		assertNotNull(unit(next.game, 2).overlay);
	}
}
