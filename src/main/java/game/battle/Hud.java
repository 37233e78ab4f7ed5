package game.battle;

/**
 * The view's state: the screen effect (effectTicks, effectMode), the scripted panel (active,
 * ticks, finished), a marked cell (anchorX, anchorY, visible) and the unit the view follows.
 */
final class Hud
{
	int effectTicks;
	int effectMode;
	boolean active;
	int ticks;
	boolean finished;
	byte anchorX;
	byte anchorY;
	boolean visible;
	private final GameState game;

	Hud(GameState game)
	{
		this.game = game;
	}

	final void track(Unit unit)
	{
		game.scrollTo(unit.attrs[0], unit.attrs[1], false, false);
	}
}
