package game.battle;

import java.util.Vector;

public final class GameLogic
{
	private DataTables tables;
	private GameState game;
	
	protected Vector queue;
	protected Vector spawns = new Vector();

	// cell offsets: the cell itself, then the four neighbours
	protected byte[][] offsets;
	
	static boolean toggled = false;

	
	public GameLogic(GameState g)
	{
		byte[][] tmp =
		{
			{0,0},
			{0,1},
			{1,0},
			{0,-1},
			{-1,0},
		};
		
		this.offsets = tmp;
		
		this.game = g;
		this.tables = g.data;
	}
	
	protected final void enqueueEntry(int x, int y, int frames, int visual, int middleX, Unit source)
	{				
		int index = 0;
		// Picks the first table entry whose 6-bit kind field (bits 4 to 9) equals visual. If none
		// matches, index 0 is used. For example, attrs 0x2A5 gives kind 42.
		for (int i = 0; i < game.spriteIds[1].length; i++)
		{
			short id = game.spriteIds[1][i];
			
			int mode;
			
			if (((mode = this.tables.actionCodes[id]) >> 4 & 0x3F) == visual)
			{
				index = i;
				break;
			}
		}
		
		boolean present = false;
		int i = 0;
		
		// reuse the first finished effect, if any
		while (i < this.queue.size())
		{
			SkillEffect eff;
			
			if ((eff = (SkillEffect)this.queue.elementAt(i)).attrs[3] >= 0)
			{
				i++;
				continue;
			}
			
			this.queue.removeElementAt(i);
			
			present = true;
			
			short id = game.spriteIds[1][index];
			
			eff.launch(x, y, this.tables.sprites[id], this.tables.actionCodes[id], visual, frames, middleX, source, i);
			this.insertSorted(eff, true);
			
			break;
		}
		
		if (present == false)
		{
			SkillEffect eff = new SkillEffect(game);
			
			short id = game.spriteIds[1][index];
			
			eff.launch(x, y, this.tables.sprites[id], this.tables.actionCodes[id], visual, frames, middleX, source, this.queue.size() + 1);
			this.insertSorted(eff, true);
		}
	}

	public final void processTurn(byte facing, Unit p)
	{
		int spell;
		
		// These spell values allow only the second half of the two-step turn. When toggled is
		// false, nothing happens.
		if (((spell = game.setMode(2, 0, false)) == 8) || (spell == 16) || (spell == 20) || (spell == 24) || (spell == 34) || (spell == 39) || (spell == 45) || (spell == 50) || (spell == 54) || (spell == 55) || (spell == 56) || (spell == 57) || (spell == 58) || (spell == 59) || (spell == 60) || (spell == 62) || (spell == 63))
		{
			if (toggled == false)
			{
				return;
			}
		}
		
		int l;
		
		if (((l = p.state[10]) != 0) && (l != 1) && (l != 11) && (l != 12))
		{
			return;
		}
		
		if (game.player.state[10] == 6)
		{
			return;
		}
		
		if (game.player.state[10] == 9)
		{
			return;
		}
		
		game.player.state[6] = 0;
		
		// toggled is static, so the two-phase state is shared by every GameLogic. The first call
		// starts action 12. The second call completes the move.
		if (toggled == true)
		{
			short[] pos = game.nextStep(game.player.attrs[0], game.player.attrs[1], game.player.state[22], game.player.state[9]);
			
			short nowx = pos[0];
			short nowy = pos[1];
			
			game.busy = true;
			
			Unit u;
			
			// An occupied cell returns before toggled flips, so the next call retries the second
			// phase.
			if ((u = game.findUnit(nowx, nowy, game.player, true, null, 3)) != null)
			{
				game.busy = false;
				
				return;
			}
			
			game.busy = false;
			
			game.player.state[22] = game.player.state[32];
			
			game.player.setAction(facing, facing, 0);
			
			Unit spawn = null;
			
			for (int i = 0; i < this.spawns.size(); i++)
			{
				short[] n = (short[])this.spawns.elementAt(i);
				
				// A box of 7 around the spawn point. A spawn at (20,30) gives {13,23,27,37}.
				short[] area = new short[] { (short)(n[1] - 7), (short)(n[2] - 7), (short)(n[1] + 7), (short)(n[2] + 7) };
				
				if (game.player.hitsArea(area))
				{
					if (game.player.addReward(n[0], n[3], n[4], true))
					{
						this.spawns.removeElementAt(i--);
					}
				}
			}
		} else
		{
			game.player.setAction(facing, facing, 12);
		}
		
		toggled = (toggled == true) ? false : true;
	}
	
	public final boolean applyEffect(Unit attacker, byte[] skill, byte ignore)
	{
		// Pending state is cleared even when the attacker's state rejects the effect.
		game.player.clearPending();
		
		int lz;
		
		if (((lz = attacker.state[10]) != 0) && (lz != 1) && (lz != 4) && (lz != 7))
		{
			return false;
		}
		
		switch (skill[3])
		{
			case 9:
				attacker.setAction(ignore, ignore, 60);
				break;
			case 10:
				attacker.setAction(ignore, ignore, 61);
				break;
			case 11:
				attacker.setAction(ignore, ignore, 62);
				break;
			case 12:
				attacker.state[21] = 0;
				attacker.state[22] = 0;
				attacker.state[42] = 4;
				attacker.state[6] = 0;
				attacker.setAction(ignore, ignore, 64);
				break;
			case 13:
				attacker.state[22] = 0;
				attacker.state[42] = 5;
				attacker.state[6] = 0;
				attacker.setAction(ignore, ignore, 63);
				break;
			case 14:
			case 19:
				attacker.setAction(ignore, ignore, 6);
				break;
			case 15:
				attacker.setAction(ignore, ignore, 65);
				break;
			case 16:
				attacker.setAction(ignore, ignore, 66);
				break;
			case 17:
				attacker.setAction(ignore, ignore, 67);
				break;
			case 18:
				attacker.setAction(ignore, ignore, 68);
				break;
			case 20:
				attacker.setAction(ignore, ignore, 69);
				break;
			case 21:
				attacker.setAction(ignore, ignore, 70);
				break;
			case 22:
				attacker.setAction(ignore, ignore, 71);
				break;
			case 23:
				attacker.setAction(ignore, ignore, 72);
				break;
			case 24:
				attacker.setAction(ignore, ignore, 73);
				break;
			case 25:
				attacker.setAction(ignore, ignore, 74);
				break;
			case 26:
				attacker.setAction(ignore, ignore, 75);
				break;
			// Unknown skill codes leave the action unchanged but still report success.
			default:
				break;
		}
		
		return true;
	}
	
	
	// keeps the queue ordered by the effect's y coordinate (binary search)
	private boolean insertSorted(SkillEffect e, boolean strict)
	{
		if (e.attrs[3] < 0)
		{
			return false;
		}
		
		if (this.queue.size() == 0)
		{
			this.queue.addElement(e);
			
			return true;
		}
		
		int m = 0;
		int x = this.queue.size() - 1;
		
		int min = m;
		int max = x + 0;
		int size = max - min;
		int mid = (max + min) / 2;
		int top = 0;
		
		short vy = e.coords[1];
		
		if (vy <= ((SkillEffect)this.queue.elementAt(m)).coords[1])
		{
			this.queue.insertElementAt(e, 0);
		} else
		{
			if (vy >= ((SkillEffect)this.queue.elementAt(x)).coords[1])
			{
				this.queue.insertElementAt(e, x + 1);
				
				return true;
			}
			
			// Invariant: the element at top has y below vy and the one at max has y above it. The
			// loop stops when they are adjacent, so top + 1 is the slot.
			while (size > 1)
			{
				short cy = ((SkillEffect)this.queue.elementAt(mid)).coords[1];
				
				if (vy == cy)
				{
					top = mid;
					
					break;
				}
				
				if (vy > cy)
				{
					top = mid;
				} else
				{
					max = mid;
				}
				
				size = max - top;
				mid = (top + max) / 2;
			}
			
			this.queue.insertElementAt(e, top + 1);
		}
		
		return true;
	}
	
	static byte tileFlag(byte value)
	{
		return (byte)((value == 5) || (value == 6) || (value == 7) || (value == 14) || (value == 16) || (value == 17) || (value == 23) || (value == 24) || (value == 25) ? 1 : 0);
	}
	
	final void collectSpawns(Unit cast)
	{
		int amount = 0;
		
		byte dir = 0;
		
		int max = 6;
		
		short[] tmp2 = new short[2];
		
		// Slot i selects the per-slot arrays. dir advances only when a spawn is recorded, so the
		// first spawn uses the cast's own cell and at most five follow the offsets table.
		for (int i = 0; (i < max) && (dir < 5); i++)
		{
			int r = game.random(100);
			
			int cx = (short)cast.state[0] + this.offsets[dir][0];
			int cy = (short)cast.state[1] + this.offsets[dir][1];
			
			if ((cx >= 0) && (cx < game.map[0].length) && (cy >= 0) && (cy < game.map.length))
			{
				int current = game.map[cy][cx] >> game.shifts[1] & game.masks[0];
				
				// Doubled before use, so flags are read at odd indices only. A value below 2 means
				// no usable tile.
				current <<= 1;
				
				int entity = game.map[cy][cx] >> game.shifts[2] & game.masks[1];
				
				if ((entity > 0) && (((this.tables.actionCodes[game.spriteIds[0][entity - 1]] >> 4) & 0x3F) == 10))
				{
					continue;
				}
				
				if ((current < 2) || ((game.flags[current - 1] & 0xF) != 0))
				{
					continue;
				}
				
				// Spawn record layout: value, free cell x, free cell y, kind, count. processTurn
				// reads n[0], n[3] and n[4] from it.
				short[] w = new short[5];
				
				int extra = 1;

				switch (cast.state[i + 49])
				{
					case 2:
						if ((r >= cast.state[i + 14]) || (cast.attrs[i + 15] < 0))
						{
							continue;
						}
						
						w[3] = 5;

						extra = (byte)(game.random(cast.state[i + 55]) + 1);
						
						w[0] = cast.attrs[i + 15];
						
						break;
					case 0:
						if ((r >= cast.state[i + 14]) || (cast.attrs[i + 15] <= 0))
						{
							continue;
						}
						
						w[3] = 4;

						// The amount varies by up to 15% either way. For example, 200 with c = -15
						// gives 200 - 3000/100 = 170.
						int c = game.random(31) - 15;

						w[0] = (short)(cast.attrs[i + 15] + (cast.attrs[i + 15] * c / 100));
						
						break;
					case 1:
						if ((r >= cast.state[i + 14]) || (cast.attrs[i + 15] < 0))
						{
							continue;
						}
						
						// Below threshold gives kind 0. From threshold up to threshold + span - 1
						// gives kind 6 with a random count. Higher values are skipped.
						if (cast.attrs[i + 15] < game.player.homeY)
						{
							w[3] = 0;
						} else
						{
							if (cast.attrs[i + 15] >= game.player.homeY + game.player.span)
							{
								continue;
							}
							
							w[3] = 6;

							extra = (byte)(game.random(cast.state[i + 55]) + 1);
						}
						
						w[0] = cast.attrs[i + 15];
						
						break;
					case 9:
						// This continue skips the slot without advancing dir, so the next slot may
						// use the same cell.
						continue;
					default:
						break;
				}
				
				dir++;
				
				game.findFreeCell(cx, cy, tmp2);
				
				w[1] = tmp2[0];
				w[2] = tmp2[1];
				
				w[4] = (byte)extra;
				
				this.spawns.addElement(w);
			}
		}
	}
	
	final boolean adjustCounter(int center, int cast, int delta, boolean flag)
	{
		// For cast above 7, only crossings of zero change activeCount. A rise counts only from a
		// non-positive row value, and a fall counts only if the row would reach zero or below.
		if (cast > 7)
		{
			if (delta > 0)
			{
				if (game.player.inventory[center][2] <= 0)
				{
					game.player.activeCount += 1;
				}
			} else if ((delta < 0) && (game.player.inventory[center][2] + delta <= 0))
			{
				game.player.activeCount -= 1;
			}
		} else
		{
			if (delta > 0)
			{
				game.player.activeCount += 1;
			} else
			{
				game.player.activeCount -= 1;
			}
		}
		
		// When flag is false, the count is clamped to maxActive and false reports the overflow.
		if ((game.player.activeCount > game.player.maxGold) && (flag == false))
		{
			game.player.activeCount = game.player.maxGold;
			
			return false;
		}
		
		return true;
	}
	
	final void dispatchCommand(int pick, int action, byte argA, byte argB)
	{
		Unit u = null;
		
		// pick above 1 selects the first live unit tagged with that value in state[13]. pick 1
		// selects the player, and anything else gives null. Actions 2 and 3 need a found unit.
		if (pick > 1)
		{
			for (int i = 0; i < game.units.size(); i++)
			{
				if ((((Unit)game.units.elementAt(i)).frames != null) && (((Unit)game.units.elementAt(i)).state[13] == pick))
				{
					u = (Unit)game.units.elementAt(i);
					
					break;
				}
			}
		} else if (pick == 1)
		{
			u = game.player;
		}
		
		switch (action)
		{
			case 1:
				Unit copy = new Unit(game);
				
				short id = game.spriteIds[1][pick];
				
				int stats = this.tables.actionCodes[id];
				short[][] buffers = this.tables.sprites[id];
				
				// Entries with no frames, or of kind 50, get the reduced array set.
				if ((buffers == null) || ((stats >> 4 & 0x3F) == 50))
				{
					copy.initArrays(false);
				} else
				{
					copy.initArrays(true);
				}
				
				copy.initSprites(0, 0, buffers, stats, 0, id);
				
				game.units.addElement(copy);
				
				copy.state[8] = argB;
				
				copy.state[13] = (byte)argA;
				
				break;
			case 0:
				game.player.state[0] = argA;
				game.player.state[1] = argB;
				
				game.tileToPixel(argA, argB, game.player.attrs);
				
				return;
			case 2:
				byte[] unitState = u.state;
				
				u.state[2] = argA;
				unitState[0] = argA;
				
				unitState = u.state;
				
				u.state[3] = argB;
				unitState[1] = argB;
				
				game.tileToPixel(argA, argB, u.attrs);
				
				return;
			case 3:
				u.applyLevel(argA, argB, false);
				u.setAction((byte)0, (byte)0, 0);
		}
	}
	
	final void updateTargets(Unit me, int touch, int id, int mult, int i)
	{
		Unit t;
		
		switch (touch)
		{
			case 6:
				if (mult == 1)
				{
					game.counters[id][0] = 1;
				} else
				{
					game.counters[id][0] = (byte)mult;
				}
				return;
			case 7:
				if (id == 1)
				{
					game.player.castFrames = (byte)(mult + 1);
				} else
				{
					for (int j = 0; j < game.units.size(); j++)
					{
						if ((((Unit)game.units.elementAt(j)).frames != null) && (((Unit)game.units.elementAt(j)).state[8] == id))
						{
							((Unit)game.units.elementAt(j)).castFrames = (byte)(mult + 1);
							
							return;
						}
					}
				}
				return;
			case 3:
				// Counter adjustments apply only while the counter's state is 1 or 2.
				if ((game.counters[id][0] == 1) || (game.counters[id][0] == 2))
				{
					game.counters[id][4] += mult;
				} else
				{
					return;
				}
				
				game.refresh(id);
				
				return;
			case 5:
			{
				if ((game.counters[id][0] != 1) && (game.counters[id][0] != 2))
				{
					return;
				}
				
				int pos = 0;
				
				for (int j = 0; j < game.spriteIds[1].length; j++)
				{
					short id1 = game.spriteIds[1][j];
					int tmp;
					if (((tmp = this.tables.actionCodes[id1]) >> 4 & 0x3F) == 53)
					{
						pos = j;
						
						break;
					}
				}
				
				if ((game.counters[id][1] == 1) || (game.counters[id][1] == 3))
				{
					if (game.player.canAfford(i, mult, game.counters[id][3]))
					{
						me.overlay = this.tables.sprites[game.spriteIds[1][pos]][4];
					} else
					{
						me.overlay = this.tables.sprites[game.spriteIds[1][pos]][3];
					}
					
					return;
				}
				// State 1 or 2 selects frame 3 or 4 of the first kind-53 entry.
				me.overlay = this.tables.sprites[game.spriteIds[1][pos]][(game.counters[id][0] + 2)];
				
				break;
			}
			case 0:
				for (int j = 0; j < game.units.size(); j++)
				{
					if (((t = (Unit)game.units.elementAt(j)).frames == null) || (t.state[8] != id))
					{
						continue;
					}
					
					// A mult of 5 or more clears the overlay instead of choosing a frame.
					if (mult < 5)
					{
						int pos = 0;
						
						for (int k = 0; k < game.spriteIds[1].length; k++)
						{
							short id1 = game.spriteIds[1][k];
							int tmp;
							if (((tmp = game.data.actionCodes[id1]) >> 4 & 0x3F) == 53)
							{
								pos = k;
								
								break;
							}
						}
						
						t.overlay = game.data.sprites[game.spriteIds[1][pos]][mult];
					} else
					{
						t.overlay = null;
						
						continue;
					}
					
				}
		}
	}
	
	final void createUnit(int qty, int current, int i, int k, int add, int c)
	{
		Unit u = new Unit(game);
		
		int pos = 0;
		
		// qty is the kind to match. If none matches, entry 0 is used.
		for (int l = 0; l < game.spriteIds[1].length; l++)
		{
			short id = game.spriteIds[1][l];
			int tmp;
			
			if (((tmp = this.tables.actionCodes[id]) >> 4 & 0x3F) == qty)
			{
				pos = l;
				
				break;
			}
		}
		
		short id = game.spriteIds[1][pos];
		
		int stats = this.tables.actionCodes[id];
		short[][] buffers = this.tables.sprites[id];
		
		if (buffers == null)
		{
			u.initArrays(false);
		} else
		{
			u.initArrays(true);
		}
		
		u.initSprites(k, add, buffers, stats, 0, id);
		
		game.units.addElement(u);
		
		u.state[8] = (byte)current;
		
		u.state[13] = (byte)i;
		
		u.applyLevel(1, c, false);
		
		u.setAction(u.state[11], u.state[11], 0);
		
		game.dirty |= 0x3;
	}
}
