package game.battle;

import java.util.Vector;

/**
 * Breadth-first search over the map's cells. result holds the path as byte[] {col, row}, from
 * the first step to the goal.
 */
final class PathFinder
{
	Vector open = new Vector();
	Vector closed = new Vector();
	Vector result = new Vector();
	private final GameState game;
	private byte[][] blocks;

	PathFinder(GameState game)
	{
		this.game = game;
	}

	private byte[][] blocks()
	{
		if ((blocks == null) || (blocks.length != game.map.length) || (blocks[0].length != game.map[0].length))
			blocks = new byte[game.map.length][game.map[0].length];
		return blocks;
	}

	final void block(int col, int row)
	{
		if (!game.blocked(col, row))
			blocks()[row][col]++;
	}

	final void unblock(int col, int row)
	{
		if (!game.blocked(col, row) && (blocks()[row][col] > 0))
			blocks()[row][col]--;
	}

	final void search(int col, int row, byte goalCol, byte goalRow, byte[][] dirs)
	{
		byte[][] seen = new byte[game.map.length][game.map[0].length];
		// a node is {col, row, index of the node it came from}
		open.addElement(new int[] { col, row, -1 });
		seen[row][col] = 1;
		while (open.size() > 0)
		{
			int[] node = (int[])open.elementAt(0);
			open.removeElementAt(0);
			closed.addElement(node);
			if ((node[0] == goalCol) && (node[1] == goalRow))
			{
				for (int[] n = node; n[2] >= 0; n = (int[])closed.elementAt(n[2]))
					result.insertElementAt(new byte[] { (byte)n[0], (byte)n[1] }, 0);
				return;
			}
			for (int d = 0; d < dirs.length; d++)
			{
				int x = node[0] + dirs[d][0], y = node[1] + dirs[d][1];
				if (!game.blocked(x, y) && (seen[y][x] == 0) && ((blocks()[y][x] == 0) || ((x == goalCol) && (y == goalRow))))
				{
					seen[y][x] = 1;
					open.addElement(new int[] { x, y, closed.size() - 1 });
				}
			}
		}
	}
}
