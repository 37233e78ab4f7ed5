/*
 * Runs battle-side rules on one shared GameState: skill effects, the player's turn, item drops and
 * script commands. Skill effects sit in a Vector kept sorted by y, and finished entries are reused
 * before new ones are made. The player's turn takes two calls, switched by a static toggle.
 * collectSpawns rolls drop records around a unit into spawns, and processTurn pays them out when
 * the player comes near. dispatchCommand, runCommand and createUnit create units, move them, set
 * quest state and choose overlays, finding units by state[8] or state[13].
 */
package game.battle;

import java.util.Vector;

public final class GameLogic
{
	/**
	 * Same object as the GameState's data, taken once in the constructor.
	 */
	private DataTables tables;
	private GameState game;
	
	/**
	 * Kept in ascending coords[1] order by insertSorted; an entry whose attrs[3] is negative can
	 * be relaunched by enqueueEntry.
	 */
	protected Vector queue;
	/**
	 * Each record is a short[5]: value, cell x, cell y, category code and count, filled by
	 * collectSpawns and removed by processTurn once addReward accepts it.
	 */
	protected Vector spawns = new Vector();

	// cell offsets: the cell itself, then the four neighbours
	protected byte[][] offsets;
	
	/**
	 * Static, so every GameLogic shares one turn phase; it flips only when processTurn runs to its
	 * end.
	 */
	static boolean toggled = false;

	
	public GameLogic(GameState g)
	{
		// collectSpawns indexes this table with dir from 0 to 4, so it needs exactly these five
		// rows.
		this.offsets = new byte[][]
		{
			{0,0},
			{0,1},
			{1,0},
			{0,-1},
			{-1,0},
		};
		
		this.game = g;
		this.tables = g.data;
	}
	
	/**
	 * Relaunches a finished effect if the queue has one, else makes a new one, and files either by
	 * its y through insertSorted.
	 */
	protected final void enqueueEntry(int x, int y, int direction, int type, int skillId, Unit source)
	{				
		int index = 0;
		// Picks the first table entry whose 6-bit kind field (bits 4 to 9) equals type. If none
		// matches, index 0 is used. For example, attrs 0x2A5 gives kind 42.
		for (int i = 0; i < game.spriteIds[1].length; i++)
		{
			short id = game.spriteIds[1][i];
			
			if ((this.tables.actionCodes[id] >> 4 & 0x3F) == type)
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
			
			// Entries with non-negative attrs[3] are skipped; the first negative one is taken.
			if ((eff = (SkillEffect)this.queue.elementAt(i)).attrs[3] >= 0)
			{
				i++;
				continue;
			}
			
			// Removed before relaunch so the binary search in insertSorted sees a sorted queue
			// that does not hold this effect twice.
			this.queue.removeElementAt(i);
			
			present = true;
			
			short id = game.spriteIds[1][index];
			
			eff.launch(x, y, this.tables.sprites[id], this.tables.actionCodes[id], type, direction, skillId, source, i);
			this.insertSorted(eff, true);
			
			break;
		}
		
		if (!present)
		{
			SkillEffect eff = new SkillEffect(game);
			
			short id = game.spriteIds[1][index];
			
			// A new effect gets queue size plus one in the last argument, where a reused one gets
			// its old position i.
			eff.launch(x, y, this.tables.sprites[id], this.tables.actionCodes[id], type, direction, skillId, source, this.queue.size() + 1);
			this.insertSorted(eff, true);
		}
	}

	/**
	 * Each full turn takes two calls: the first sets action 12 and flips toggled, the second moves
	 * the player one step and collects nearby drops.
	 */
	public final void processTurn(byte facing, Unit p)
	{
		int mapId;
		
		// These maps allow only the second half of the two-step turn. When toggled is false,
		// nothing happens.
		if (((mapId = game.setMode(2, 0, false)) == 8) || (mapId == 16) || (mapId == 20) || (mapId == 24) || (mapId == 34) || (mapId == 39) || (mapId == 45) || (mapId == 50) || (mapId == 54) || (mapId == 55) || (mapId == 56) || (mapId == 57) || (mapId == 58) || (mapId == 59) || (mapId == 60) || (mapId == 62) || (mapId == 63))
		{
			if (!toggled)
			{
				return;
			}
		}
		
		int action;
		
		// The phase check reads p's state, but everything after it acts on game.player.
		if (((action = p.state[10]) != 0) && (action != 1) && (action != 11) && (action != 12))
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
		
		// Second half: if another unit stands on the next cell, the method returns before the
		// flip, so the next call tries the second half again.
		if (toggled)
		{
			short[] pos = game.nextStep(game.player.attrs[0], game.player.attrs[1], game.player.state[22], game.player.state[9]);
			
			short nowx = pos[0];
			short nowy = pos[1];
			
			// busy is raised only around findUnit and is lowered on both the blocked and the free
			// path.
			game.busy = true;
			
			if (game.findUnit(nowx, nowy, game.player, true, null, 3) != null)
			{
				game.busy = false;
				
				return;
			}
			
			game.busy = false;
			
			game.player.state[22] = game.player.state[32];
			
			game.player.setAction(facing, facing, 0);
			
			for (int i = 0; i < this.spawns.size(); i++)
			{
				short[] n = (short[])this.spawns.elementAt(i);
				
				// A record at cell (20,30) gives the box 13,23 to 27,37: seven either side of its
				// cell.
				short[] area = new short[] { (short)(n[1] - 7), (short)(n[2] - 7), (short)(n[1] + 7), (short)(n[2] + 7) };
				
				if (game.player.hitsArea(area))
				{
					if (game.player.addReward(n[0], n[3], n[4], true))
					{
						// The i-- makes the record that slides into slot i get checked as well.
						this.spawns.removeElementAt(i--);
					}
				}
			}
		} else
		{
			game.player.setAction(facing, facing, 12);
		}
		
		toggled = !toggled;
	}
	
	public final boolean applyEffect(Unit attacker, byte[] skill, byte facing)
	{
		// Pending input is cleared even when the state check below rejects the attack.
		game.player.clearPending();
		
		int action;
		
		// Only attacker action states 0, 1, 4 and 7 may start a skill.
		if (((action = attacker.state[10]) != 0) && (action != 1) && (action != 4) && (action != 7))
		{
			return false;
		}
		
		// skill[3] chooses the action: 9 to 11 give 60 to 62, 13 gives 63, 12 gives 64, 15 to 18
		// give 65 to 68, 20 to 26 give 69 to 75, and 14 or 19 give 6. Any other code sets nothing
		// but still returns true.
		switch (skill[3])
		{
			case 9:
				attacker.setAction(facing, facing, 60);
				break;
			case 10:
				attacker.setAction(facing, facing, 61);
				break;
			case 11:
				attacker.setAction(facing, facing, 62);
				break;
			case 12:
				// Codes 12 and 13 also reset movement state before acting; only 12 clears
				// state[21].
				attacker.state[21] = 0;
				attacker.state[22] = 0;
				attacker.state[42] = 4;
				attacker.state[6] = 0;
				attacker.setAction(facing, facing, 64);
				break;
			case 13:
				attacker.state[22] = 0;
				attacker.state[42] = 5;
				attacker.state[6] = 0;
				attacker.setAction(facing, facing, 63);
				break;
			case 14:
			case 19:
				attacker.setAction(facing, facing, 6);
				break;
			case 15:
				attacker.setAction(facing, facing, 65);
				break;
			case 16:
				attacker.setAction(facing, facing, 66);
				break;
			case 17:
				attacker.setAction(facing, facing, 67);
				break;
			case 18:
				attacker.setAction(facing, facing, 68);
				break;
			case 20:
				attacker.setAction(facing, facing, 69);
				break;
			case 21:
				attacker.setAction(facing, facing, 70);
				break;
			case 22:
				attacker.setAction(facing, facing, 71);
				break;
			case 23:
				attacker.setAction(facing, facing, 72);
				break;
			case 24:
				attacker.setAction(facing, facing, 73);
				break;
			case 25:
				attacker.setAction(facing, facing, 74);
				break;
			case 26:
				attacker.setAction(facing, facing, 75);
				break;
			default:
				break;
		}
		
		return true;
	}
	
	
	// keeps the queue ordered by the effect's y coordinate (binary search)
	private boolean insertSorted(SkillEffect e, boolean strict)
	{
		// A finished effect is not queued, and false tells the caller so.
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
		int max = x;
		int size = max - min;
		int mid = (max + min) / 2;
		int top = 0;
		
		short vy = e.coords[1];
		
		// Ties with the first entry go in front; ties with the last go behind it.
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
			
			// top always points at an entry with y below vy and max at one with y above. Example:
			// y values 2,5,8,11 and vy 7 give top 0, then 1, max 2, size 1, so 7 goes in at index
			// 2.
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
	
	/**
	 * Gives 1 for the nine listed tile values and 0 for any other.
	 */
	static byte tileFlag(byte value)
	{
		return (byte)((value == 5) || (value == 6) || (value == 7) || (value == 14) || (value == 16) || (value == 17) || (value == 23) || (value == 24) || (value == 25) ? 1 : 0);
	}
	
	final void collectSpawns(Unit source)
	{
		byte dir = 0;
		
		int max = 6;
		
		short[] cell = new short[2];
		
		// Slot i selects the per-slot arrays. dir advances only when a spawn is recorded, so the
		// first spawn uses the source's own cell and at most five follow the offsets table.
		for (int i = 0; (i < max) && (dir < 5); i++)
		{
			// A roll is made for every slot, even one later rejected by bounds or tile checks.
			int r = game.random(100);
			
			int cx = source.state[0] + this.offsets[dir][0];
			int cy = source.state[1] + this.offsets[dir][1];
			
			if ((cx >= 0) && (cx < game.map[0].length) && (cy >= 0) && (cy < game.map.length))
			{
				// current is doubled, so values below 2 mean the packed field is zero, and field 3
				// looks up flags[5].
				int current = game.map[cy][cx] >> game.shifts[1] & game.masks[0];
				
				current <<= 1;
				
				int entity = game.map[cy][cx] >> game.shifts[2] & game.masks[1];
				
				// A cell holding an entity of kind 10 gets no drop.
				if ((entity > 0) && (((this.tables.actionCodes[game.spriteIds[0][entity - 1]] >> 4) & 0x3F) == 10))
				{
					continue;
				}
				
				if ((current < 2) || ((game.flags[current - 1] & 0xF) != 0))
				{
					continue;
				}
				
				short[] w = new short[5];
				
				int extra = 1;

				// state[i+49] picks the rule, state[i+14] is the chance the roll must beat,
				// attrs[i+15] is the value. In Java, continue inside the switch moves on to the
				// next slot without advancing dir.
				switch (source.state[i + 49])
				{
					case 2:
						if ((r >= source.state[i + 14]) || (source.attrs[i + 15] < 0))
						{
							continue;
						}
						
						w[3] = 5;

						extra = (byte)(game.random(source.state[i + 55]) + 1);
						
						w[0] = source.attrs[i + 15];
						
						break;
					case 0:
						if ((r >= source.state[i + 14]) || (source.attrs[i + 15] <= 0))
						{
							continue;
						}
						
						w[3] = 4;

						// The value varies by c percent, c from game.random(31) minus 15. Example:
						// 200 with c = -10 gives 180.
						int c = game.random(31) - 15;

						w[0] = (short)(source.attrs[i + 15] + (source.attrs[i + 15] * c / 100));
						
						break;
					case 1:
						if ((r >= source.state[i + 14]) || (source.attrs[i + 15] < 0))
						{
							continue;
						}
						
						// Values below stockBase use category 0 with count 1. Values from
						// stockBase up to stockBase+span use category 6 with a rolled count.
						// Higher values are dropped.
						if (source.attrs[i + 15] < game.player.stockBase)
						{
							w[3] = 0;
						} else
						{
							if (source.attrs[i + 15] >= game.player.stockBase + game.player.span)
							{
								continue;
							}
							
							w[3] = 6;

							extra = (byte)(game.random(source.state[i + 55]) + 1);
						}
						
						w[0] = source.attrs[i + 15];
						
						break;
					case 9:
						continue;
					// Unknown rules still record a drop, with value 0, category 0 and count 1.
					default:
						break;
				}
				
				dir++;
				
				// findFreeCell writes the chosen cell into cell, which is reused for every drop.
				game.findFreeCell(cx, cy, cell);
				
				w[1] = cell[0];
				w[2] = cell[1];
				
				w[4] = (byte)extra;
				
				this.spawns.addElement(w);
			}
		}
	}
	
	final boolean adjustCounter(int row, int kind, int delta, boolean flag)
	{
		// For kind above 7, only crossings of zero change activeCount. A rise counts only from a
		// non-positive row value, and a fall counts only if the row would reach zero or below.
		if (kind > 7)
		{
			if (delta > 0)
			{
				if (game.player.inventory[row][2] <= 0)
				{
					game.player.activeCount += 1;
				}
			} else if ((delta < 0) && (game.player.inventory[row][2] + delta <= 0))
			{
				game.player.activeCount -= 1;
			}
		} else
		{
			// For kind 7 or below, any delta that is not positive, zero included, lowers the
			// count.
			if (delta > 0)
			{
				game.player.activeCount += 1;
			} else
			{
				game.player.activeCount -= 1;
			}
		}
		
		// Unless flag is set, the count is clipped to maxActive and false is returned. Example:
		// max 5 and count 6 give 5 and false.
		if ((game.player.activeCount > game.player.maxActive) && !flag)
		{
			game.player.activeCount = game.player.maxActive;
			
			return false;
		}
		
		return true;
	}
	
	final void dispatchCommand(int pick, int action, byte argA, byte argB)
	{
		Unit u = null;
		
		// pick 1 is the player; a larger pick is the first unit with frames whose state[13] equals
		// it; zero or less finds no unit.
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
			// Here pick is an index into spriteIds[1], not a tag. Kind 50, or no frames, gets
			// initArrays(false).
			case 1:
				Unit copy = new Unit(game);
				
				short id = game.spriteIds[1][pick];
				
				int info = this.tables.actionCodes[id];
				short[][] frames = this.tables.sprites[id];
				
				if ((frames == null) || ((info >> 4 & 0x3F) == 50))
				{
					copy.initArrays(false);
				} else
				{
					copy.initArrays(true);
				}
				
				copy.initSprites(0, 0, frames, info, 0, id);
				
				game.units.addElement(copy);
				
				copy.state[8] = argB;
				
				copy.state[13] = argA;
				
				break;
			case 0:
				game.player.state[0] = argA;
				game.player.state[1] = argB;
				
				game.tileToPixel(argA, argB, game.player.attrs);
				
				return;
			// Actions 2 and 3 read u, so pick must name the player or a matching unit. Action 2
			// sets state[0..1] and state[2..3] to the same cell.
			case 2:
				u.state[2] = argA;
				u.state[0] = argA;
				
				u.state[3] = argB;
				u.state[1] = argB;
				
				game.tileToPixel(argA, argB, u.attrs);
				
				return;
			case 3:
				u.applyLevel(argA, argB, false);
				u.setAction(0, 0, 0);
		}
	}
	
	final void runCommand(Unit actor, int sub, int slot, int value, int extra)
	{
		Unit t;
		
		switch (sub)
		{
			case 6:
				if (value == 1)
				{
					game.quests[slot][0] = 1;
				} else
				{
					game.quests[slot][0] = (byte)value;
				}
				return;
			// slot 1 means the player; any other slot sets only the first unit with frames whose
			// state[8] equals slot.
			case 7:
				if (slot == 1)
				{
					game.player.castFrames = (byte)(value + 1);
				} else
				{
					for (int j = 0; j < game.units.size(); j++)
					{
						if ((((Unit)game.units.elementAt(j)).frames != null) && (((Unit)game.units.elementAt(j)).state[8] == slot))
						{
							((Unit)game.units.elementAt(j)).castFrames = (byte)(value + 1);
							
							return;
						}
					}
				}
				return;
			case 3:
				// Progress is added only while the quest's state is 1 or 2.
				if ((game.quests[slot][0] == 1) || (game.quests[slot][0] == 2))
				{
					game.quests[slot][4] += value;
				} else
				{
					return;
				}
				
				game.refresh(slot);
				
				return;
			// Uses the frames of the first kind-53 entry, or entry 0. If quests[slot][1] is 1 or
			// 3, canAfford picks frame 4 or 3. Otherwise the quest state plus 2 is used, so state
			// 1 gives frame 3 and state 2 gives frame 4.
			case 5:
			{
				if ((game.quests[slot][0] != 1) && (game.quests[slot][0] != 2))
				{
					return;
				}
				
				int pos = 0;
				
				for (int j = 0; j < game.spriteIds[1].length; j++)
				{
					short id = game.spriteIds[1][j];
					if ((this.tables.actionCodes[id] >> 4 & 0x3F) == 53)
					{
						pos = j;
						
						break;
					}
				}
				
				if ((game.quests[slot][1] == 1) || (game.quests[slot][1] == 3))
				{
					if (game.player.canAfford(extra, value, game.quests[slot][3]))
					{
						actor.overlay = this.tables.sprites[game.spriteIds[1][pos]][4];
					} else
					{
						actor.overlay = this.tables.sprites[game.spriteIds[1][pos]][3];
					}
					
					return;
				}
				actor.overlay = this.tables.sprites[game.spriteIds[1][pos]][(game.quests[slot][0] + 2)];
				
				break;
			}
			// Every matching unit is changed, not just the first as in case 7.
			case 0:
				for (int j = 0; j < game.units.size(); j++)
				{
					if (((t = (Unit)game.units.elementAt(j)).frames == null) || (t.state[8] != slot))
					{
						continue;
					}
					
					// A value of 5 or more clears the overlay instead of choosing a frame.
					if (value < 5)
					{
						int pos = 0;
						
						for (int k = 0; k < game.spriteIds[1].length; k++)
						{
							short id = game.spriteIds[1][k];
							if ((game.data.actionCodes[id] >> 4 & 0x3F) == 53)
							{
								pos = k;
								
								break;
							}
						}
						
						t.overlay = game.data.sprites[game.spriteIds[1][pos]][value];
					} else
					{
						t.overlay = null;
						
						continue;
					}
					
				}
		}
	}
	
	/**
	 * Finds units later through state[8] (runCommand slots) and state[13] (dispatchCommand picks).
	 */
	final void createUnit(int kind, int scriptId, int tag, int col, int row, int unitId)
	{
		Unit u = new Unit(game);
		
		int pos = 0;
		
		// kind is the kind to match. If none matches, entry 0 is used.
		for (int l = 0; l < game.spriteIds[1].length; l++)
		{
			short id = game.spriteIds[1][l];
			if ((this.tables.actionCodes[id] >> 4 & 0x3F) == kind)
			{
				pos = l;
				
				break;
			}
		}
		
		short id = game.spriteIds[1][pos];
		
		int info = this.tables.actionCodes[id];
		short[][] frames = this.tables.sprites[id];
		
		if (frames == null)
		{
			u.initArrays(false);
		} else
		{
			u.initArrays(true);
		}
		
		u.initSprites(col, row, frames, info, 0, id);
		
		game.units.addElement(u);
		
		u.state[8] = (byte)scriptId;
		
		u.state[13] = (byte)tag;
		
		u.applyLevel(1, unitId, false);
		
		// The unit starts in action 0, facing its own state[11].
		u.setAction(u.state[11], u.state[11], 0);
		
		// Sets the two low bits of dirty and leaves the others as they are.
		game.dirty |= 0x3;
	}
}
