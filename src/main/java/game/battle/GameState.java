package game.battle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The world: the map and its units, the script tasks, the view and the game loop's duties. One
 * tick runs every 50 ms.
 */
public final class GameState
{
	// {dx, dy}: 0 = +y, 1 = +x, 2 = -y, 3 = -x
	static final byte[][] DIRECTIONS = { {0, 1}, {1, 0}, {0, -1}, {-1, 0} };

	DataTables data;
	GameLogic logic;
	ScriptRunner runner;
	BattleScene player;
	Hud hud;
	PathFinder pathFinder;

	Vector units = new Vector();
	// queued script tasks
	Vector runners = new Vector();
	// the units placed for drawing this tick, ordered by getPriority
	Vector pending = new Vector();
	Vector dialogs = new Vector();

	// [row][col]: bits 8..15 tile type, bits 16..23 entity
	int[][] map;
	int[] shifts = { 0, 8, 16 };
	int[] masks = { 0xFF, 0xFF };
	// per tile type t: [2t - 2] colour index, [2t - 1] blocking bits
	byte[] flags;
	int[] tileColors;
	short[] gridSize = new short[12];
	short[] tileSize = { 16, 16 };
	// [0], [1] view centre, [2..5] visible cells, [6], [7] world-to-screen offset
	short[] bounds = new short[8];
	short[][] spriteIds;

	int[][] scripts;
	// per script: the text of a command, by its index
	String[][] lines;
	// per script: the text ids its questions ask
	int[][] ids;
	// per map: the script state of each object
	byte[][] objectStates = new byte[8][64];
	// quest rows: {state 1 active 2 done 3 rewarded, type, target, goal, progress}
	byte[][] quests = new byte[64][5];
	String[] texts;
	int[] tick = new int[1];
	int[][] perks = new int[7][2];
	short[] chances = { 40, 30, 20 };
	private int[] modes = new int[8];
	private Random rnd = new Random();

	int dirty;
	boolean busy, interrupted, forced, exiting, gameOver, looping, alertShown, turning, turnDone, scrolling;
	int nextScreen, actionCount, nextKey, timer, phase, targetX, targetY, targetDir, turnIndex, pendingCode, pendingIndex;
	short destX, destY, goalX, goalY;
	byte viewX, viewY, pendingSlot;
	Unit turnActor;

	public GameState(DataTables data)
	{
		this.data = data;
		data.game = this;
		gridSize[10] = gridSize[11] = 16;
		logic = new GameLogic(this);
		logic.queue = new Vector();
		runner = new ScriptRunner(this);
		hud = new Hud(this);
		pathFinder = new PathFinder(this);
		texts = new String[128];
		Vector rows = DataTables.lines("/texts.txt");
		for (int i = 0, n = 0; i < rows.size(); i++, n++)
		{
			String s = (String)rows.elementAt(i);
			if (s.startsWith("@"))
			{
				n = Integer.parseInt(s.substring(1)) - 1;
				continue;
			}
			texts[n] = s;
		}
		rows = DataTables.lines("/ids.txt");
		spriteIds = new short[2][];
		for (int k = 0; k < 2; k++)
		{
			String[] v = DataTables.split((String)rows.elementAt(k), ' ');
			spriteIds[k] = new short[v.length];
			for (int i = 0; i < v.length; i++)
				spriteIds[k][i] = Short.parseShort(v[i]);
		}
		loadScripts();
	}

	private void loadScripts()
	{
		Vector rows = DataTables.lines("/scripts.txt");
		scripts = new int[32][];
		lines = new String[32][];
		ids = new int[32][];
		Vector code = new Vector();
		int current = -1;
		for (int i = 0; i <= rows.size(); i++)
		{
			String s = i < rows.size() ? (String)rows.elementAt(i) : "script 0";
			if (s.startsWith("script "))
			{
				if (current >= 0)
				{
					scripts[current] = new int[code.size()];
					lines[current] = new String[code.size()];
					for (int k = 0; k < code.size(); k++)
					{
						String c = (String)code.elementAt(k);
						int space = c.indexOf(' ');
						scripts[current][k] = (int)Long.parseLong(space < 0 ? c.substring(2) : c.substring(2, space), 16);
						lines[current][k] = space < 0 ? "" : c.substring(space + 1);
					}
					code.removeAllElements();
				}
				current = Integer.parseInt(s.substring(7));
			}
			else if (s.startsWith("ids "))
			{
				String[] v = DataTables.split(s.substring(4), ' ');
				ids[current] = new int[v.length];
				for (int k = 0; k < v.length; k++)
					ids[current][k] = Integer.parseInt(v[k]);
			}
			else if (s.startsWith("state "))
			{
				String[] v = DataTables.split(s.substring(6), ' ');
				objectStates[Integer.parseInt(v[0])][Integer.parseInt(v[1])] = (byte)Integer.parseInt(v[2]);
			}
			else if (s.startsWith("quest "))
			{
				String[] v = DataTables.split(s.substring(6), ' ');
				for (int k = 1; k < 5; k++)
					quests[Integer.parseInt(v[0])][k] = (byte)Integer.parseInt(v[k]);
			}
			else
			{
				code.addElement(s);
			}
		}
	}

	/**
	 * A new game: the player at level 1 on the first map.
	 */
	final synchronized void newGame()
	{
		begin(0);
		player.reset();
		runner.start(3, true);
	}

	// a player on map id, where the map file puts it
	private void begin(int id)
	{
		player = new BattleScene(this);
		moveCamera(id, 0, 0, 0, true);
	}

	/**
	 * Loads map id with its units and puts the player on (col, row) facing the given way. With
	 * start the player's place comes from the map file.
	 */
	final void moveCamera(int id, int col, int row, int facing, boolean start)
	{
		Vector rows = DataTables.lines("/map" + id + ".txt");
		String[] colors = DataTables.split((String)rows.elementAt(0), ' ');
		tileColors = new int[colors.length / 2];
		flags = new byte[colors.length];
		for (int i = 0; i < tileColors.length; i++)
		{
			tileColors[i] = Integer.parseInt(colors[i << 1], 16);
			flags[(i << 1) + 1] = (byte)Integer.parseInt(colors[(i << 1) + 1]);
		}
		int height = 0;
		while (((String)rows.elementAt(height + 1)).indexOf(' ') < 0)
			height++;
		map = new int[height][];
		for (int y = 0; y < height; y++)
		{
			String s = (String)rows.elementAt(y + 1);
			map[y] = new int[s.length()];
			for (int x = 0; x < s.length(); x++)
				map[y][x] = (s.charAt(x) - '0') << shifts[1];
		}
		setMode(2, id, true);
		units.removeAllElements();
		units.addElement(player);
		logic.queue.removeAllElements();
		logic.spawns.removeAllElements();
		for (int i = height + 1; i < rows.size(); i++)
		{
			// unit sprite col row unitRow script id
			String[] v = DataTables.split((String)rows.elementAt(i), ' ');
			int sprite = Integer.parseInt(v[1]);
			if (v[0].equals("player"))
			{
				if (start)
				{
					col = Integer.parseInt(v[2]);
					row = Integer.parseInt(v[3]);
				}
				player.initSprites(col, row, data.sprites[sprite], data.actionCodes[sprite], 0, sprite);
				player.setAction(facing, facing, 0);
				continue;
			}
			Unit u = new Unit(this);
			u.initArrays(true);
			u.initSprites(Integer.parseInt(v[2]), Integer.parseInt(v[3]), data.sprites[sprite], data.actionCodes[sprite], Integer.parseInt(v[5]), sprite);
			u.state[13] = (byte)Integer.parseInt(v[6]);
			u.applyLevel(Integer.parseInt(v[7]), Integer.parseInt(v[4]), false);
			u.setAction(0, 0, 0);
			// an object in state 1 was taken out (a stone moved, a chest opened), as opcode 8 does
			if (objectStates[id][u.state[8]] == 1)
				u.state[7] = -1;
			units.addElement(u);
			for (int k = 0; k < spriteIds[0].length; k++)
				if (spriteIds[0][k] == sprite)
					map[u.state[1]][u.state[0]] |= (k + 1) << shifts[2];
		}
		alertShown = false;
		scrollTo(player.attrs[0], player.attrs[1], false, false);
	}

	final int random(int n)
	{
		return n <= 0 ? 0 : rnd.nextInt(n);
	}

	/**
	 * Slot 0 is the screen state (17 while script tasks run), 1 the panel index, 2 the current
	 * map. With write the value is stored; the slot's value is returned.
	 */
	final int setMode(int slot, int value, boolean write)
	{
		if (write)
			modes[slot] = value;
		return modes[slot];
	}

	/**
	 * The 4-bit script state of object index on map group (-1 is the current map).
	 */
	final byte objectState(int group, int index, int value, boolean write)
	{
		if (group < 0)
			group = modes[2];
		if (write)
			objectStates[group][index] = (byte)value;
		return objectStates[group][index];
	}

	/**
	 * toCell gives the cell of the pixel; otherwise the pixel itself, the reference of hit boxes.
	 */
	final short[] gridPos(int x, int y, short[] out, boolean toCell)
	{
		if (out == null)
			out = new short[2];
		if (toCell)
		{
			x = x < 0 ? -1 : x / tileSize[0];
			y = y < 0 ? -1 : y / tileSize[1];
		}
		out[0] = (short)x;
		out[1] = (short)y;
		return out;
	}

	// the pixel at the centre of cell (col, row)
	final void tileToPixel(int col, int row, short[] out)
	{
		out[0] = (short)(col * tileSize[0] + (tileSize[0] >> 1));
		out[1] = (short)(row * tileSize[1] + (tileSize[1] >> 1));
	}

	final void findFreeCell(int col, int row, short[] out)
	{
		tileToPixel(col, row, out);
	}

	final short[] nextStep(int x, int y, int distance, int dir)
	{
		return new short[] { (short)(x + DIRECTIONS[dir][0] * distance), (short)(y + DIRECTIONS[dir][1] * distance) };
	}

	final boolean blocked(int col, int row)
	{
		if ((row < 0) || (row >= map.length) || (col < 0) || (col >= map[row].length))
			return true;
		int type = map[row][col] >> shifts[1] & masks[0];
		return (type == 0) || ((flags[(type << 1) - 1] & 0xF) != 0);
	}

	/**
	 * The unit whose body meets a unit's body at pixel (x, y), self when the map edge or terrain
	 * blocks it, or null when the place is free. An effect probes a box of half size mode.
	 */
	final Unit findUnit(int x, int y, Unit self, boolean flag, SkillEffect effect, int mode)
	{
		short[] cell = gridPos(x, y, null, true);
		if (blocked(cell[0], cell[1]))
			return self;
		short[] probe = { (short)(x - mode), (short)(y - mode), (short)(x + mode), (short)(y + mode) };
		if ((effect == null) && (self != null) && (self.frames != null))
			probe = new short[] { (short)(x + self.hitOffset[0]), (short)(y + self.hitOffset[1]), (short)(x + self.hitOffset[2]), (short)(y + self.hitOffset[3]) };
		for (int i = 0; i < units.size(); i++)
		{
			Unit u = (Unit)units.elementAt(i);
			if ((u != self) && ((u.frames == null) || (u.state[7] >= 0)) && u.hitsArea(probe))
				return u;
		}
		return null;
	}

	final int countItem(int id, boolean rewards, boolean any)
	{
		if (!rewards)
			return player.inventory[id][2];
		int n = 0;
		for (int i = 0; i < player.rewardItems.size(); i++)
			if (((short[])player.rewardItems.elementAt(i))[0] == id)
				n++;
		return n;
	}

	final int countOf(int id)
	{
		return countItem(id, true, true);
	}

	// quest id is done once its progress reaches the goal
	final void refresh(int id)
	{
		if ((quests[id][0] == 1) && (quests[id][4] >= quests[id][3]))
			quests[id][0] = 2;
	}

	final void refresh()
	{
		dirty |= 3;
		data.redraw();
	}

	final void scrollTo(int x, int y, boolean a, boolean b)
	{
		int w = map[0].length * tileSize[0], h = map.length * tileSize[1];
		bounds[0] = (short)Math.max(DataTables.screenWidth / 2, Math.min(x, w - DataTables.screenWidth / 2));
		bounds[1] = (short)Math.max(DataTables.screenHeight / 2, Math.min(y, h - DataTables.screenHeight / 2));
		resetView(0);
	}

	final void resetView(int mode)
	{
		bounds[6] = (short)(DataTables.screenWidth / 2 - bounds[0]);
		bounds[7] = (short)(DataTables.screenHeight / 2 - bounds[1]);
		bounds[2] = (short)(-bounds[6] / tileSize[0]);
		bounds[3] = (short)(-bounds[7] / tileSize[1]);
		bounds[4] = (short)(bounds[2] + DataTables.screenWidth / tileSize[0] + 1);
		bounds[5] = (short)(bounds[3] + DataTables.screenHeight / tileSize[1] + 1);
	}

	// adds a shown unit to the draw list, keeping it ordered by y
	final void placeActor(Unit u)
	{
		short[] view = { 0, 0, (short)DataTables.screenWidth, (short)DataTables.screenHeight };
		if (!u.updateVisibility(view))
			return;
		int i = 0;
		while ((i < pending.size()) && (((Unit)pending.elementAt(i)).getPriority(0) <= u.getPriority(0)))
			i++;
		if (!pending.contains(u))
			pending.insertElementAt(u, i);
	}

	/**
	 * One tick: scripts, units, effects, timers and the view.
	 */
	final void update(int key, int touch)
	{
		tick[0]++;
		if (hud.effectTicks > 0)
			hud.effectTicks--;
		if (hud.active && (++hud.ticks >= 20))
			hud.finished = true;
		if (runners.size() > 0)
			runScripts(key);
		// opcode 1 entered a map: its start script runs, as in a new game
		if (busy)
		{
			busy = false;
			runner.start(3, true);
		}
		if ((runners.size() == 0) && (setMode(0, 0, false) != 0))
		{
			setMode(0, 0, true);
			data.mode = 0;
			interrupted = forced = false;
		}
		for (int k = 0; k < 6; k++)
			if (player.slotTimers[k] > 0)
				player.slotTimers[k]--;
		if (player.hasteTicks > 0)
			player.hasteTicks--;
		if (player.rageTicks > 0)
			player.rageTicks--;
		if (player.shieldTicks > 0)
			player.shieldTicks--;
		if ((player.hitWindow > 0) && (--player.hitWindow == 0))
			player.hitCount = 0;
		if (player.pulse > 0)
			player.pulse--;
		for (int i = 1; i < player.messages.size(); i += 2)
			((int[])player.messages.elementAt(i))[0]--;
		if ((player.messages.size() > 0) && (((int[])player.messages.elementAt(1))[0] < DataTables.screenHeight - 70))
		{
			player.messages.removeElementAt(0);
			player.messages.removeElementAt(0);
		}
		// the player takes no keys while script tasks run, but the key a script presses (state 15)
		boolean pressed = (runners.size() > 0) && (((ScriptRunner)runners.elementAt(0)).state == 15);
		for (int i = 0; i < units.size(); i++)
		{
			Unit u = (Unit)units.elementAt(i);
			if ((u == player) && ((runners.size() == 0) || pressed))
				u.update(pressed ? DataTables.keyCode : key, touch);
			else
				u.update(0, 0);
		}
		for (int i = 0; i < logic.queue.size(); i++)
			((SkillEffect)logic.queue.elementAt(i)).update();
		// while script tasks run, they move the view
		if (!forced && (runners.size() == 0))
			hud.track(player);
		pending.removeAllElements();
		for (int i = 0; i < units.size(); i++)
			placeActor((Unit)units.elementAt(i));
	}

	/**
	 * Runs the first queued task, or waits on the state it suspended with, as its command says.
	 */
	private void runScripts(int key)
	{
		ScriptRunner task = (ScriptRunner)runners.elementAt(0);
		if (data.waiting)
		{
			if (key != 0)
				data.waiting = false;
			return;
		}
		short[] pixel = new short[2];
		if (phase == 0)
		{
			// a view move starts from the view's centre
			destX = bounds[0];
			destY = bounds[1];
		}
		switch (task.state)
		{
		case 0:
			runner.runStep(task);
			return;
		case 1:
		case 2:
		case 3:
			// the result picks which commands follow: those of that category
			task.category = task.state;
			break;
		case 5:
			// shows the command's text until it is dismissed
			if (phase == 0)
			{
				phase = 1;
				Dialog.get(this).show(lines[task.scriptIndex][task.pc], null, 2);
			}
			if (dialogs.size() > 0)
				return;
			break;
		case 6:
			if (hud.active && !hud.finished)
				return;
			break;
		case 7:
			phase = 1;
			if (!runner.moveToward(destX, destY, goalX, goalY, 8))
				return;
			break;
		case 8:
			phase = 1;
			tileToPixel(targetX, targetY, pixel);
			if (!runner.moveToward(destX, destY, pixel[0], pixel[1], 8))
				return;
			break;
		case 9:
			if (--timer > 0)
				return;
			break;
		case 10:
			if (!runner.canProceed())
				return;
			break;
		case 11:
			if (!runner.waitForTurn())
				return;
			turning = false;
			break;
		case 12:
			if (pendingCode < 0)
				return;
			task.category = pendingCode == 1 ? 1 : 2;
			break;
		case 14:
			if (!runner.pressed(key))
				return;
			break;
		default:
			break;
		}
		phase = 0;
		task.state = 0;
		task.pc++;
		runner.runStep(task);
	}

	final void paint(Graphics g)
	{
		int shake = (hud.effectTicks > 0) && (hud.effectMode == 0) ? (tick[0] % 2 == 0 ? 2 : -2) : 0;
		bounds[6] += shake;
		for (int y = Math.max(bounds[3], 0); y < Math.min(bounds[5], map.length); y++)
			for (int x = Math.max(bounds[2], 0); x < Math.min(bounds[4], map[y].length); x++)
			{
				int type = map[y][x] >> shifts[1] & masks[0];
				g.setColor(type == 0 ? 0 : tileColors[type - 1]);
				g.fillRect(x * tileSize[0] + bounds[6], y * tileSize[1] + bounds[7], tileSize[0], tileSize[1]);
			}
		g.setColor(0xffd700);
		for (int i = 0; i < logic.spawns.size(); i++)
		{
			short[] n = (short[])logic.spawns.elementAt(i);
			g.fillRect(n[1] + bounds[6] - 3, n[2] + bounds[7] - 3, 6, 6);
		}
		for (int i = 0; i < pending.size(); i++)
		{
			Unit u = (Unit)pending.elementAt(i);
			u.drawShadow(g, null);
			u.drawBody(g, null);
			u.drawEffect(g);
			u.drawSkillIcon(g);
		}
		for (int i = 0; i < logic.queue.size(); i++)
			((SkillEffect)logic.queue.elementAt(i)).draw(g, null);
		g.setColor(0xffffff);
		if (hud.visible)
			g.drawRect(hud.anchorX * tileSize[0] + bounds[6], hud.anchorY * tileSize[1] + bounds[7], tileSize[0], tileSize[1]);
		if (data.cursorX >= 0)
			g.drawRect(data.cursorX * tileSize[0] + bounds[6], data.cursorY * tileSize[1] + bounds[7], tileSize[0], tileSize[1]);
		bounds[6] -= shake;
		// the scripted panel: the view between two black bands
		g.setColor(0);
		if (hud.active)
		{
			g.fillRect(0, 0, DataTables.screenWidth, 30);
			g.fillRect(0, DataTables.screenHeight - 30, DataTables.screenWidth, 30);
		}
		if ((hud.effectTicks > 0) && (hud.effectMode != 0) || (player.pulse > 0))
			g.drawRect(1, 1, DataTables.screenWidth - 3, DataTables.screenHeight - 3);
		player.paintHud(g);
	}

	/**
	 * The save: the current map, then every unit, the player first, the player's progress, the
	 * quest rows and the object states. Loading runs the map's start script again, as a new game
	 * does.
	 */
	final void save(DataOutputStream out) throws IOException
	{
		out.writeInt(setMode(2, 0, false));
		out.writeInt(units.size());
		for (int i = 0; i < units.size(); i++)
			((Unit)units.elementAt(i)).writeState(out);
		DataTables.writeArray(out, player.expGauge, 1);
		out.writeInt(player.gold);
		out.writeShort(player.bonusPoints);
		out.writeShort(player.flightLevel);
		out.write(player.slotIndices);
		for (int i = 0; i < player.inventory.length; i++)
			DataTables.writeArray(out, player.inventory[i], 2);
		for (int i = 0; i < quests.length; i++)
			out.write(quests[i]);
		for (int i = 0; i < objectStates.length; i++)
			out.write(objectStates[i]);
	}

	final synchronized void load(DataInputStream in) throws IOException
	{
		begin(in.readInt());
		units.removeAllElements();
		for (int i = in.readInt(); i > 0; i--)
		{
			Unit u = units.size() == 0 ? player : new Unit(this);
			u.readState(in);
			if ((u != player) && (u.routeId >= 0))
				u.frames = data.sprites[u.routeId];
			units.addElement(u);
		}
		player.expGauge = (int[])DataTables.readArray(in, 0, 1);
		player.gold = in.readInt();
		player.bonusPoints = in.readShort();
		player.flightLevel = in.readShort();
		player.slotIndices = new byte[6];
		in.read(player.slotIndices);
		for (int i = 0; i < player.inventory.length; i++)
			player.inventory[i] = (short[])DataTables.readArray(in, 0, 2);
		for (int i = 0; i < quests.length; i++)
			in.read(quests[i]);
		for (int i = 0; i < objectStates.length; i++)
			in.read(objectStates[i]);
		scrollTo(player.attrs[0], player.attrs[1], false, false);
		runner.start(3, true);
	}
}
