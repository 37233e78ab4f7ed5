package game.battle;

import javax.microedition.lcdui.Graphics;

/**
 * The player's panel over the game: level, hp, mp, experience, gold and points. A key closes it.
 */
final class MenuPanel
{
	private final GameState game;

	MenuPanel(GameState game)
	{
		this.game = game;
	}

	final void open()
	{
		game.data.panel = this;
		game.data.redraw();
	}

	final void paint(Graphics g)
	{
		BattleScene p = game.player;
		game.data.drawBox(g, 30, 80, DataTables.screenWidth - 60, 120, 0x202040, 10, 10, 1, 0, 0);
		g.setFont(game.data.font);
		String[] rows = { "LV " + p.attrs[25], "HP " + p.stats[0] + "/" + p.stats[1], "MP " + p.attrs[4] + "/" + p.attrs[6], "EXP " + p.expGauge[0] + "/" + p.expGauge[1], game.texts[41] + p.gold, "+" + p.bonusPoints };
		for (int i = 0; i < rows.length; i++)
			DataTables.drawText(rows[i], 44, 88 + i * game.data.lineHeight, g, 0xffffff, 0, Graphics.TOP | Graphics.LEFT);
	}
}
