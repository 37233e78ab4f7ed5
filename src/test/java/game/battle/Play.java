package game.battle;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once through its MIDlet in MicroEmulator without a window, then stops its loop
 * so that a test runs the ticks itself, as the loop would.
 */
final class Play
{
	static GameMidlet midlet;

	static GameMidlet start()
	{
		if (midlet == null)
		{
			Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "320", "320", GameMidlet.class.getName() });
			midlet = (GameMidlet)MIDletBridge.getCurrentMIDlet();
			midlet.pauseApp();
			DataTables.pause(100);
		}
		return midlet;
	}

	// a new game, as the MIDlet starts one
	static GameState newGame()
	{
		start();
		DataTables.keyCode = 0;
		midlet.game = new GameState(midlet.screen);
		midlet.game.newGame();
		return midlet.game;
	}

	static void tick(int n)
	{
		for (int i = 0; i < n; i++)
			midlet.screen.tick();
	}

	// presses and releases a key, then runs n ticks
	static void press(int key, int n)
	{
		midlet.screen.keyPressed(key);
		midlet.screen.keyReleased(key);
		tick(n);
	}

	// runs ticks until a dialog shows, then presses key on it
	static void reply(int key)
	{
		untilDialog();
		press(key, 1);
	}

	static void untilDialog()
	{
		for (int i = 0; (i < 600) && (midlet.game.dialogs.size() == 0); i++)
			tick(1);
	}

	// a question waits for its answer on the thread that runs the tick: this answers it from another
	static void answer(final int key)
	{
		final Object shown = midlet.game.dialogs.size() > 0 ? midlet.game.dialogs.lastElement() : null;
		new Thread()
		{
			public void run()
			{
				while ((midlet.game.dialogs.size() == 0) || (midlet.game.dialogs.lastElement() == shown))
					DataTables.pause(5);
				midlet.screen.keyPressed(key);
			}
		}.start();
	}

	// holds a key down for n ticks
	static void hold(int key, int n)
	{
		midlet.screen.keyPressed(key);
		tick(n);
		midlet.screen.keyReleased(key);
		tick(1);
	}
}
