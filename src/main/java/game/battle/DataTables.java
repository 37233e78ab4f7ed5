package game.battle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen the game draws on and takes keys and pointer presses from, with the resources it
 * loads (tables, sprites, fonts) and the drawing helpers.
 */
public final class DataTables extends Canvas
{
	static final int screenWidth = 320;
	static final int screenHeight = 320;
	// the key held now; 0 for none
	static int keyCode;

	GameState game;
	Vector unitTable, unitExtra, skillTable, itemTable, itemRecords, stockRecords;
	short[][][] sprites;
	int[] actionCodes;
	Vector damageFont, healFont;
	short[] sheet;
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	int lineHeight = font.getHeight();
	int[] expBonus = new int[2];
	int mode;
	boolean waiting;
	byte[] flags = new byte[8];
	MenuPanel panel;
	int savedKey;
	boolean dialogOpen;
	int[] script;
	boolean ended;
	int cursorX = -1, cursorY = -1;
	int[] slots = new int[64];

	// per frame id: {speed, hit box index, body box index}, its modules {colour, x, y, w, h} and
	// their labels, and its anchors {x, y}
	private short[][] codes = new short[1024][];
	private int[][][] modules = new int[1024][][];
	private String[][] labels = new String[1024][];
	private short[][][] anchors = new short[1024][][];
	private int[] boxes = new int[64];
	private Image digits;
	private int[][] buttons = new int[14][];
	private int touch;
	private boolean released, touchReleased;

	public DataTables()
	{
		setFullScreenMode(true);
		unitTable = table("/units.txt");
		unitExtra = table("/patterns.txt");
		skillTable = table("/skills.txt");
		itemTable = table("/equipment.txt");
		itemRecords = table("/items.txt");
		stockRecords = table("/stock.txt");
		try
		{
			digits = Image.createImage("/digits.png");
		}
		catch (IOException e)
		{
			throw new RuntimeException(e.toString());
		}
		sprites = new short[64][][];
		actionCodes = new int[64];
		Vector rows = lines("/sprites.txt");
		for (int i = 0; i < rows.size(); i++)
		{
			String[] v = split((String)rows.elementAt(i), ' ');
			int id = v[0].equals("font") ? 0 : Integer.parseInt(v[1]);
			if (v[0].equals("box"))
			{
				boxes[id] = (Integer.parseInt(v[2]) + 128) << 24 | (Integer.parseInt(v[3]) + 128) << 16 | (Integer.parseInt(v[4]) + 128) << 8 | (Integer.parseInt(v[5]) + 128);
			}
			else if (v[0].equals("frame"))
			{
				codes[id] = new short[] { Short.parseShort(v[2]), Short.parseShort(v[3]), Short.parseShort(v[4]) };
				modules[id] = new int[v.length - 5][5];
				labels[id] = new String[v.length - 5];
				for (int k = 5; k < v.length; k++)
				{
					String[] m = split(v[k], ',');
					modules[id][k - 5][0] = Integer.parseInt(m[0], 16);
					for (int n = 1; n < 5; n++)
						modules[id][k - 5][n] = Integer.parseInt(m[n]);
					labels[id][k - 5] = m.length > 5 ? m[5] : null;
				}
			}
			else if (v[0].equals("anchor"))
			{
				short[][] a = new short[v.length - 2][2];
				for (int k = 2; k < v.length; k++)
				{
					String[] p = split(v[k], ',');
					a[k - 2][0] = Short.parseShort(p[0]);
					a[k - 2][1] = Short.parseShort(p[1]);
				}
				anchors[id] = a;
			}
			else if (v[0].equals("sprite"))
			{
				// kind, frame delay and effect speed packed as the attrs word
				actionCodes[id] = Integer.parseInt(v[4]) << 10 | Integer.parseInt(v[2]) << 4 | Integer.parseInt(v[3]);
				sprites[id] = new short[Integer.parseInt(v[5])][];
			}
			else if (v[0].equals("anim"))
			{
				short[] frames = new short[v.length - 4];
				for (int k = 4; k < v.length; k++)
					frames[k - 4] = Short.parseShort(v[k]);
				for (int a = Integer.parseInt(v[2]); a <= Integer.parseInt(v[3]); a++)
					sprites[id][a] = frames;
			}
			else if (v[0].equals("sheet"))
			{
				sheet = sprites[id][0];
			}
			else if (v[0].equals("font"))
			{
				Vector font = new Vector();
				font.addElement(v[1]);
				font.addElement(new short[Integer.parseInt(v[2])]);
				if (v[1].equals("damage"))
					damageFont = font;
				else
					healFont = font;
			}
		}
	}

	/**
	 * The lines of a text resource, without blank lines and lines that start with '#'.
	 */
	static Vector lines(String name)
	{
		Vector rows = new Vector();
		try
		{
			InputStream in = DataTables.class.getResourceAsStream(name);
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			for (int c = reader.read(); ; c = reader.read())
			{
				if ((c == '\n') || (c == -1))
				{
					String s = line.toString().trim();
					if ((s.length() > 0) && !s.startsWith("#"))
						rows.addElement(s);
					line.setLength(0);
					if (c == -1)
						break;
				}
				else if (c != '\r')
				{
					line.append((char)c);
				}
			}
			reader.close();
		}
		catch (IOException e)
		{
			throw new RuntimeException(name + ": " + e);
		}
		return rows;
	}

	/**
	 * A table: tab-separated cells, the first line naming the columns. Each row is stored as the
	 * pair {String[] cells, int[] values}, the column names first. "@n" moves on to row n.
	 */
	static Vector table(String name)
	{
		Vector rows = lines(name);
		Vector table = new Vector();
		for (int i = 0; i < rows.size(); i++)
		{
			String s = (String)rows.elementAt(i);
			if (s.startsWith("@"))
			{
				while (table.size() < (Integer.parseInt(s.substring(1)) + 1) * 2)
				{
					table.addElement(new String[0]);
					table.addElement(new int[0]);
				}
				continue;
			}
			String[] cells = split(s, '\t');
			int[] values = new int[cells.length];
			for (int k = 0; k < cells.length; k++)
			{
				try
				{
					values[k] = Integer.parseInt(cells[k]);
				}
				catch (NumberFormatException e)
				{
					values[k] = 0;
				}
			}
			table.addElement(cells);
			table.addElement(values);
		}
		return table;
	}

	/**
	 * The value of a table cell plus offset; its text goes to out[0] when out is given. A row or
	 * column the table lacks reads as 0 and "".
	 */
	static int read(Vector table, int row, int col, int offset, String[] out, boolean raw)
	{
		int i = (row + 1) << 1;
		if ((row < 0) || (i >= table.size()) || (col >= ((int[])table.elementAt(i + 1)).length))
		{
			if (out != null)
				out[0] = "";
			return offset;
		}
		if (out != null)
			out[0] = ((String[])table.elementAt(i))[col];
		return ((int[])table.elementAt(i + 1))[col] + offset;
	}

	static String[] split(String s, char separator)
	{
		Vector parts = new Vector();
		int start = 0;
		for (int i = s.indexOf(separator); i >= 0; i = s.indexOf(separator, start))
		{
			parts.addElement(s.substring(start, i));
			start = i + 1;
		}
		parts.addElement(s.substring(start));
		String[] out = new String[parts.size()];
		parts.copyInto(out);
		return out;
	}

	// boxes are {left, top, right, bottom}
	static boolean overlaps(short[] a, short[] b)
	{
		return (a[0] < b[2]) && (b[0] < a[2]) && (a[1] < b[3]) && (b[1] < a[3]);
	}

	// rect is {left, top, right, bottom}
	static boolean inRange(int[] rect, int x, int y)
	{
		return (x >= rect[0]) && (x < rect[2]) && (y >= rect[1]) && (y < rect[3]);
	}

	static void drawText(String text, int x, int y, Graphics g, int color, int outline, int anchor)
	{
		if (outline != 0)
		{
			g.setColor(outline);
			g.drawString(text, x + 1, y + 1, anchor);
		}
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * type 1 is int[], 2 short[]; a length of -1 stands for null.
	 */
	static Object readArray(DataInputStream in, int offset, int type) throws IOException
	{
		int length = in.readInt();
		if (length < 0)
			return null;
		if (type == 1)
		{
			int[] a = new int[length];
			for (int i = offset; i < length; i++)
				a[i] = in.readInt();
			return a;
		}
		short[] a = new short[length];
		for (int i = offset; i < length; i++)
			a[i] = in.readShort();
		return a;
	}

	static void writeArray(DataOutputStream out, Object array, int type) throws IOException
	{
		if (array == null)
		{
			out.writeInt(-1);
		}
		else if (type == 1)
		{
			out.writeInt(((int[])array).length);
			for (int i = 0; i < ((int[])array).length; i++)
				out.writeInt(((int[])array)[i]);
		}
		else
		{
			out.writeInt(((short[])array).length);
			for (int i = 0; i < ((short[])array).length; i++)
				out.writeShort(((short[])array)[i]);
		}
	}

	static void pause(int millis)
	{
		try
		{
			if (millis > 0)
				Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
		}
	}

	/**
	 * Draws frame number frame of an animation at (x, y), or only its module module when that is
	 * not -1. The frame number wraps around the animation's length.
	 */
	final void drawSprite(Graphics g, short[] anim, int x, int y, int frame, int module, short[] clip)
	{
		if ((anim == null) || (anim.length == 0))
			return;
		int id = anim[Math.abs(frame) % anim.length];
		if (modules[id] == null)
			return;
		// clip is {left, top, right, bottom}; without one the whole screen
		if (clip != null)
			g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
		else
			g.setClip(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < modules[id].length; i++)
		{
			if ((module != -1) && (module != i))
				continue;
			int[] m = modules[id][i];
			g.setColor(m[0]);
			g.fillRect(x + m[1], y + m[2], m[3], m[4]);
			if (labels[id][i] != null)
			{
				g.setFont(font);
				drawText(labels[id][i], x + m[1] + m[3] / 2, y + m[2] + (m[4] - font.getHeight()) / 2, g, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	// the box {left, top, right, bottom} that frame id covers when drawn at (x, y)
	final void frameBox(int x, int y, short id, short[] box, int module)
	{
		box[0] = box[1] = Short.MAX_VALUE;
		box[2] = box[3] = Short.MIN_VALUE;
		for (int i = 0; (modules[id] != null) && (i < modules[id].length); i++)
		{
			int[] m = modules[id][i];
			box[0] = (short)Math.min(box[0], x + m[1]);
			box[1] = (short)Math.min(box[1], y + m[2]);
			box[2] = (short)Math.max(box[2], x + m[1] + m[3]);
			box[3] = (short)Math.max(box[3], y + m[2] + m[4]);
		}
	}

	/**
	 * Bits 26..29 speed, 13..25 hit box index, 0..12 body box index; -1 for no such frame.
	 */
	final int frameCode(short id)
	{
		if ((id < 0) || (codes[id] == null))
			return -1;
		return codes[id][0] << 26 | codes[id][1] << 13 | codes[id][2];
	}

	// a box's four bytes, each biased by 128; 0 for none
	final int colorAt(int index)
	{
		return boxes[index];
	}

	// the point anchor index of frame number frame, for the animation drawn at (x, y)
	final short[] anchor(short[] out, short[] anim, int x, int y, int frame, int index)
	{
		if (out == null)
			out = new short[2];
		short[] a = anchors[anim[frame]][index];
		out[0] = (short)(x + a[0]);
		out[1] = (short)(y + a[1]);
		return out;
	}

	/**
	 * A number rising from (x, y): frame is how far it has risen. The damage font is drawn larger.
	 */
	final void drawText(Graphics g, Vector font, int x, int y, int frame, String text, short[] clip)
	{
		boolean large = font == damageFont;
		drawDigits(g, x - text.length() * (large ? 5 : 4), y - (frame << 1) - 12, text, large, clip, large ? 10 : 8, 0);
	}

	/**
	 * Draws text in the bitmap digits "0123456789@", advance pixels apart; large picks the lower,
	 * larger row of the image.
	 */
	final void drawDigits(Graphics g, int x, int y, String text, boolean large, short[] clip, int advance, int style)
	{
		int w = large ? 10 : 7, h = large ? 14 : 10, top = large ? 10 : 0;
		for (int i = 0; i < text.length(); i++)
		{
			int c = "0123456789@".indexOf(text.charAt(i));
			if (c >= 0)
				g.drawRegion(digits, c * w, top, w, h, 0, x + i * advance, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	final void drawBox(Graphics g, int x, int y, int w, int h, int color, int arcW, int arcH, int border, int a, int b)
	{
		g.setColor(color);
		g.fillRoundRect(x, y, w, h, arcW, arcH);
		if (border > 0)
		{
			g.setColor(0xffffff);
			g.drawRoundRect(x, y, w, h, arcW, arcH);
		}
	}

	final void setSlot(int slot, int value)
	{
		slots[slot] = value;
	}

	// forgets the touch areas; they are registered again on the next touch
	final void refreshSlots()
	{
		buttons = new int[14][];
	}

	final void addButton(int index, int x, int y, int w, int h, int key)
	{
		buttons[index] = new int[] { x, y, x + w, y + h, key };
	}

	// the key of the touch area under (x, y), or 0
	final int hitSlot(int x, int y)
	{
		for (int i = 0; i < buttons.length; i++)
			if ((buttons[i] != null) && inRange(buttons[i], x, y))
				return buttons[i][4];
		return 0;
	}

	// the key press has been used: holding the key does not repeat it
	final void commit()
	{
		keyCode = 0;
		touch = 0;
	}

	final void redraw()
	{
		repaint();
	}

	// the ground value of a cell of the current map
	final int tileAt(int col, int row)
	{
		return game.map[row][col] & 0xFF;
	}

	final void moveCursor(int col, int row)
	{
		cursorX = col;
		cursorY = row;
	}

	/**
	 * One tick of the game, unless a dialog or the panel waits for a key.
	 */
	final void tick()
	{
		// paint waits for the tick, and the tick for paint
		synchronized (game)
		{
			if ((panel == null) && (game.dialogs.size() == 0) && !game.gameOver)
				game.update(keyCode, touch);
		}
		if (released)
			keyCode = 0;
		if (touchReleased)
			touch = 0;
		released = touchReleased = false;
		repaint();
	}

	protected void paint(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		GameState game = this.game;
		if (game == null)
			return;
		synchronized (game)
		{
			if (game.map == null)
				return;
			game.paint(g);
			if (panel != null)
				panel.paint(g);
			if (game.dialogs.size() > 0)
				((Dialog)game.dialogs.lastElement()).paint(g);
		}
	}

	protected void keyPressed(int code)
	{
		if (game.dialogs.size() > 0)
		{
			((Dialog)game.dialogs.lastElement()).key(code);
		}
		else if (panel != null)
		{
			panel = null;
			dialogOpen = false;
			keyCode = savedKey;
		}
		else
		{
			if (((code == '5') || (code == -5)) && (game.player.state[10] == 3))
			{
				game.player.pendingTurn = true;
				game.player.armed = false;
			}
			keyCode = code;
			released = false;
		}
		repaint();
	}

	protected void keyReleased(int code)
	{
		if (code == keyCode)
			released = true;
	}

	protected void pointerPressed(int x, int y)
	{
		if ((game.dialogs.size() > 0) || (panel != null))
		{
			keyPressed('5');
			return;
		}
		touch = x << 16 | y;
		touchReleased = false;
	}

	protected void pointerReleased(int x, int y)
	{
		touchReleased = true;
	}
}
