package game.battle;

import javax.microedition.lcdui.Graphics;

/**
 * A box of text over the game. show() opens a message that a key closes; check() asks a yes/no
 * question and waits for the answer. A Dialog built with mode 5 asks whether to take the quest of
 * pendingSlot, and the answer goes to pendingCode.
 */
final class Dialog
{
	static int mode;
	static int kind;
	private final GameState game;
	private String text;
	private boolean question;
	private boolean quest;
	private volatile int answer = -1;

	Dialog(GameState game)
	{
		this.game = game;
		this.quest = mode == 5;
		this.question = kind == 1;
	}

	static Dialog get(GameState game)
	{
		Dialog dialog = new Dialog(game);
		dialog.quest = false;
		return dialog;
	}

	final void show(String text, String[] options, int type)
	{
		this.text = text;
		this.question = false;
		game.dialogs.addElement(this);
		game.data.redraw();
	}

	// shows text id as a question and waits for the answer: true for yes
	final boolean check(int id, int flag)
	{
		this.text = game.texts[id];
		this.question = true;
		game.dialogs.addElement(this);
		game.data.redraw();
		// waiting lets go of the game, so that the screen paints the question
		synchronized (game)
		{
			while (answer < 0)
			{
				try
				{
					game.wait(50);
				}
				catch (InterruptedException e)
				{
					answer = 0;
				}
			}
		}
		return answer == 1;
	}

	// a message closes on any key; a question takes 5 or fire for yes and 0 for no
	final void key(int code)
	{
		boolean yes = (code == '5') || (code == -5);
		if (question && !yes && (code != '0'))
			return;
		game.dialogs.removeElement(this);
		if (quest)
		{
			game.pendingCode = yes ? 1 : 0;
			if (yes)
				game.quests[game.pendingSlot][0] = 1;
		}
		answer = yes || !question ? 1 : 0;
	}

	final void paint(Graphics g)
	{
		String s = quest ? game.texts[64 + game.pendingSlot] : text;
		if (question)
			s += "\n" + game.texts[63];
		DataTables data = game.data;
		data.drawBox(g, 8, DataTables.screenHeight - 110, DataTables.screenWidth - 16, 100, 0x202040, 10, 10, 1, 0, 0);
		g.setFont(data.font);
		int y = DataTables.screenHeight - 104;
		int start = 0;
		for (int i = 0; i <= s.length(); i++)
		{
			// wraps at a line break or where the line grows too wide
			if ((i == s.length()) || (s.charAt(i) == '\n') || (data.font.substringWidth(s, start, i - start + 1) > DataTables.screenWidth - 32))
			{
				DataTables.drawText(s.substring(start, i), 16, y, g, 0xffffff, 0, Graphics.TOP | Graphics.LEFT);
				y += data.lineHeight;
				start = (i < s.length()) && (s.charAt(i) == '\n') ? i + 1 : i;
			}
		}
	}
}
