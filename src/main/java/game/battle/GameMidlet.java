package game.battle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Starts the game: the screen, the world, a new game or the saved one, and the loop at one tick
 * every 50 ms. Leaving saves the game to the record store "save".
 */
public final class GameMidlet extends MIDlet implements Runnable
{
	DataTables screen;
	GameState game;
	private Thread loop;

	protected void startApp()
	{
		if (screen == null)
		{
			screen = new DataTables();
			game = new GameState(screen);
			try
			{
				RecordStore store = RecordStore.openRecordStore("save", false);
				byte[] saved = store.getRecord(1);
				store.closeRecordStore();
				game.load(new DataInputStream(new ByteArrayInputStream(saved)));
			}
			catch (Exception e)
			{
				game.newGame();
			}
		}
		Display.getDisplay(this).setCurrent(screen);
		loop = new Thread(this);
		loop.start();
	}

	protected void pauseApp()
	{
		loop = null;
	}

	protected void destroyApp(boolean unconditional)
	{
		loop = null;
		try
		{
			try
			{
				RecordStore.deleteRecordStore("save");
			}
			catch (Exception e)
			{
				// nothing saved yet
			}
			// a lost game is not kept
			if (game.gameOver)
				return;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			game.save(new DataOutputStream(bytes));
			RecordStore store = RecordStore.openRecordStore("save", true);
			store.addRecord(bytes.toByteArray(), 0, bytes.size());
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e.toString());
		}
	}

	public void run()
	{
		while (loop == Thread.currentThread())
		{
			long start = System.currentTimeMillis();
			if (game.exiting && (game.dialogs.size() == 0))
			{
				destroyApp(true);
				notifyDestroyed();
				return;
			}
			screen.tick();
			DataTables.pause((int)(50 - (System.currentTimeMillis() - start)));
		}
	}
}
