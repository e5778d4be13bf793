/*
 * Tile and effect units on the 9x9 board, each reacting once per tick in update() according to its
 * type. A touch is recorded in active2, and most branches clear it with setActive(false) so each
 * touch is handled once. Branches score points, change both players' variant, rewrite their own
 * type, or mark the cell through engine.markTile. spawn places short-lived effect units in free
 * slots of engine.units. randomTile picks a replacement type that is not already on the grid. Many
 * branches also read and write the ResourceManager.TYPE_VALUES entry for their own type as a
 * one-shot switch.
 */
import javax.microedition.lcdui.Graphics;

public class Unit extends Widget
{

	/**
	 * Touch flag read by update. It is written only through setActive.
	 */
	public boolean active2 = false;
	public byte animFrame = 0;
	
	public Unit(Game engine, Level grid, int px, int py, byte id)
	{
		super(engine, grid, px, py, id);
	}

	public void paint(Graphics g)
	{
		// Reloads the frame data when type or variant points to a different ANIMATIONS entry, so
		// the picture follows state changes.
		if (animation != ResourceManager.ANIMATIONS[type][variant])
			setAnimation(ResourceManager.ANIMATIONS[type][variant]); 
		
		// The engine offsets are added to the unit's position, so the tile is drawn shifted with
		// the view.
		if (visible)
			owner.paint(g, x + engine.offX, y + engine.offY, frame, state);
	}
	
	/**
	 * Uses the first null slot of engine.units, so the effect is dropped silently when every slot
	 * is full. Effects are drawn 4 pixels up and left of the tile.
	 */
	public static void spawn(Level grid, int px, int py, byte id, byte dir)
	{
		int index = 0; 
		
		while (index < engine.units.length)
		{
			if (engine.units[index] == null)
				break;
			
			++index;
		}
		
		// no free slot left
		if (index >= engine.units.length)
			return;
		
		// The id goes into variant rather than the type, so every spawned unit is type 0.
		engine.units[index] = new Unit(engine, grid, px, py, (byte)0);
		engine.units[index].variant = id;
		engine.units[index].state = dir;
	}
	
	/**
	 * Draws until a value passes the grid check. The loop has no exit other than a passing draw.
	 */
	public static byte randomTile()
	{
		int dup = 0;
		int tileDup = 0;
		int max = 50;

		byte r = 0;
		
		while (true)
		{
			dup = 0;
		
			// The draw is always 30..55; for example, a remainder of 7 gives 37.
			r = (byte)((ResourceManager.randomNonNegativeInt() % 26) + 30);
		
			for (int i = 0; i < engine.grid.length; ++i)
				for (int j = 0; j < engine.grid[0].length; ++j)
				{
					if (engine.grid[i][j] == null)
						continue;
					
					// Draws 36..40 also need a tile of type r - 35 somewhere on the grid; for
					// example, 38 needs a type 3 tile.
					if (r >= 36 && r <= 40)
					{
						if (engine.grid[i][j].type <= 5)
							if (engine.grid[i][j].type == r - 35)
								tileDup = 1;
					}
					
					// Any tile already of type r rejects the draw. The break leaves only the inner
					// loop, but dup stays 1 for the rest of the scan.
					if (engine.grid[i][j].type == r)
					{
						dup = 1;
						tileDup = 0;
						break;
					}
				}
			// Draws of 30..32 pass the grid check but are returned as 55. Draws of 33..55 are
			// returned unchanged.
			if ((r >= 36 && r <= 40) ? (dup == 0 && tileDup != 0) : (dup == 0))
			{	
				if (r > 32 && r < 56)
					return r;
				
				return 55;
			}
		}
	}
		
	/**
	 * Types 32..55 first age on timer. Then the switch handles the current type, which several
	 * branches rewrite for later ticks.
	 */
	public void update()
	{
		if (this.type >= 32 && this.type <= 55)
		{
			++timer;
			
			// Visibility flips every two ticks. For example, timer 86 gives 43, which is odd, so
			// the tile is visible; timer 88 gives 44, so it is hidden. After 100 ticks the cell is
			// marked on every tick.
			if (timer >= 85)
			{
				// blink before the tile is removed
				if ((timer / 2) % 2 == 0)
					visible = false;
				else
					visible = true;
				
				if (timer > 100)
				{
					engine.markTile(xGrid, yGrid);
					Sprite.flags[2] = 1;
				}
			}
		}
		
		switch (type)
		{
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			{
				// Types 1..5 clear when player 0's variant matches TYPE_VALUES[type] or is 5. They
				// also clear without a touch when TYPE_VALUES[35 + type] is 1; for example, type 2
				// reads index 37.
				if ((active2 && (engine.players[0].variant == ResourceManager.TYPE_VALUES[type] || engine.players[0].variant == 5)) || ResourceManager.TYPE_VALUES[36 + (type - 1)] == 1)
				{						
					spawn(engine.currentLevel, x - 4, y - 4, type, state);
					
					engine.score += (20 * engine.speed);
					engine.markTile(xGrid, yGrid);
				}
				else
					setActive(false);
			}
			break;
			
			case 6:
			{
				if (active2)
				{
					spawn(engine.currentLevel, x - 4, y - 4, (byte)0, state);
					
					engine.score += (10 * engine.speed);
					setActive(false);
					
					// Remainders 3..5 of 6 keep the cell as a new randomTile pickup drawn with
					// nullOwner. Remainders 0..2 mark the cell instead.
					if ((ResourceManager.randomNonNegativeInt() % 6) >= 3)
					{
						this.type = randomTile();
						owner = engine.nullOwner;
					}
					else
						engine.markTile(xGrid, yGrid);
				}
			}
			break;
			
			case 7:
			{
				if (active2)
				{
					spawn(engine.currentLevel, x - 4, y - 4, (byte)0, state);
					
					engine.score += (10 * engine.speed);
					setActive(false);
					
					// Type 7 steps down to type 6 unless player 0's velocity[3] is 2 or 3, which
					// allows the removal or swap roll.
					if (engine.players[0].velocity[3] == 3 || engine.players[0].velocity[3] == 2)
					{
						if ((ResourceManager.randomNonNegativeInt() % 6) >= 3)
						{
							type = randomTile();
							owner = engine.nullOwner;
						}
						else
							engine.markTile(xGrid, yGrid);
					}
					else
						type = 6;
				}
			}
			break;
			
			case 8:
			{
				if (active2)
				{
					spawn(engine.currentLevel, x - 4, y - 4, (byte)0, state);
					
					engine.score += (10 * engine.speed);
					setActive(false);
					
					// Type 8 steps down to 7, or to 6 when velocity[3] is 2. Only a value of 3
					// allows the roll.
					if (engine.players[0].velocity[3] == 3)
					{
						if ((ResourceManager.randomNonNegativeInt() % 6) >= 3)
						{
							type = randomTile();
							owner = engine.nullOwner;
						}
						else
							engine.markTile(xGrid, yGrid);
					}
					else if (engine.players[0].velocity[3] == 2)
						type = 6;
					else
						type = 7;
				}
			}
			break;
			
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			{				
				if (active2)
				{
					// Types 9..13 become 1..5; for example, 11 becomes 3. In mode 0 the owner
					// follows the stage, so stage 1 reads ownerTable[0].
					type -= 8;
					
					if (engine.mode == 0)
						owner = engine.ownerTable[engine.stage - 1];
					else
						owner = engine.ownerTable[2];
						
					setActive(false);
					spawn(engine.currentLevel, x - 4, y - 4, (byte)7, state);
				}
			}
			break;
			
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			{
				
				if (active2)
				{
					// Changes the players only when player 0 is entirely above the tile (its
					// 13-pixel height ends at y). A variant of 5 blocks the change; the cases
					// at 58, 63 and 68 check below, left and right instead.
					if ((engine.players[0].variant != ResourceManager.TYPE_VALUES[type] && engine.players[0].variant != 5) && (engine.players[0].y + 13) <= y)
					{						
						engine.players[0].variant = ResourceManager.TYPE_VALUES[type];
						engine.players[1].variant = ResourceManager.TYPE_VALUES[type];
					
						setActive(false);
					
						spawn(engine.currentLevel, x - 4, y - 4, (byte)9, state);
					}
					else
						setActive(false);
				}
				else
					setActive(false);
			}
			break;
			
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			{
				if (active2)
				{
					// Unlike the directional cases, these types need no position test. Any touch
					// changes the variant unless it is already equal or is 5.
					if (engine.players[0].variant != 5 && engine.players[0].variant != ResourceManager.TYPE_VALUES[type] )
					{						
						engine.players[0].variant = ResourceManager.TYPE_VALUES[type];
						engine.players[1].variant = ResourceManager.TYPE_VALUES[type];
						
						spawn(engine.currentLevel, x - 4, y - 4, (byte)10, state);
						setActive(false);
					}
					else
						setActive(false);
				}		
				else
					setActive(false);
			}
			break;
			
			case 25:
			case 26:
			case 73:
			case 74:
			case 75:
			{
				if (ResourceManager.TYPE_VALUES[27] != 0)
				{
					type = (byte)timer;
					spawn(engine.currentLevel, x - 4, y - 4, (byte)10, state);
					setActive(false);
				}		
				else
					setActive(false);
			}
			break;
			
			case 27:
			{
				// Takes effect only while its TYPE_VALUES entry is 0, and then sets it to 1. Later
				// touches are just cleared.
				if (active2 && ResourceManager.TYPE_VALUES[type] == 0)
				{
					ResourceManager.TYPE_VALUES[type] = 1;
					
					variant = 1;
					setActive(false);
				}
				else
					setActive(false);
			}
			break;
			
			case 28:
			{
				// variant 2 ends this tile for good; after 150 ticks in variant 1 TYPE_VALUES[28] is
				// cleared and the flash values are put back.
				if (variant != 2)
				{
					// active is never cleared in this branch, so the flash values can be set only
					// once per tile.
					if (active2 && !active && ResourceManager.TYPE_VALUES[type] == 0)
					{
						active = true;
						variant = 1;
						ResourceManager.TYPE_VALUES[type] = 1;
					
						engine.flashOne = 6;
						engine.flashTwo = 12;
						engine.flashThree = 4;
						engine.flashFour = 10;
						setActive(false);
					}
					else
						setActive(false);
				
					if (variant == 1)
					{
						++timer;

						if (timer == 150)
						{
							variant = 2;
							ResourceManager.TYPE_VALUES[type] = 0;
							
							engine.flashOne = 4;
							engine.flashTwo = 10;
							engine.flashThree = 6;
							engine.flashFour = 12;
						}
					}
				}
			}
			break;
			
			case 29:
			{
				if (active2 && !active)
				{
					setActive(false);
					active = true;
				}
				
				if (active)
				{
					// The fuse counts only while the engine is not animating. The variant steps to
					// 1..4 at ticks 5, 25, 45 and 65, and the blast fires at tick 85.
					if (!engine.isAnimating())
						++timer;
						
					switch (timer)
					{
						case 5:
							variant = 1;
						break;
						case 25:
							variant = 2;
						break;
						case 45:
							variant = 3;
						break;
						case 65:
							variant = 4;
						break;
						case 85:
						{
							// blast along both axes of the grid
							for (int i = -2; i < 3; ++i)
							{
								// Offsets -2..2 are clamped to 0..8; for example, xGrid 1 covers
								// cells 0..3. Pixel x comes from yGrid and pixel y from xGrid,
								// matching the swapped axes in reset. The centre cell is spawned
								// by both loops.
								if (xGrid + i <= 8 && xGrid + i >= 0)
								{
									spawn(engine.currentLevel, yGrid * 16 - 4, (xGrid + i) * 16 - 4, (byte)8, state);
									// The test compares player 0's 13x13 box with the 16x16 cell.
									// A hit sets player state 1 and the outOfBoundsOwner.
									if (Sprite.overlaps(engine.players[0].x, engine.players[0].y, 13, 13, yGrid * 16, (xGrid + i) * 16, 16, 16))
									{
										engine.players[0].state = 1;
										engine.players[0].owner = engine.outOfBoundsOwner;
									}
								}
							}
						
							for (int i = -2; i < 3; ++i)
							{
								if (yGrid + i <= 8 && yGrid + i >= 0)
								{
									spawn(engine.currentLevel, (yGrid + i) * 16 - 4, xGrid * 16 - 4, (byte)8, state);
									if (Sprite.overlaps(engine.players[0].x, engine.players[0].y, 13, 13, (yGrid + i) * 16, xGrid * 16, 16, 16))
									{
										engine.players[0].state = 1;
										engine.players[0].owner = engine.outOfBoundsOwner;
									}
								}
							}
							ResourceManager.TYPE_VALUES[type] = 0;
							engine.markTile(xGrid, yGrid);
						}
						break;
						default:
						break;
					}
				}
			}
			break;
			
			case 30:
			{
				// A touch sets player 0 to state 1 with outOfBoundsOwner unless TYPE_VALUES[35] is
				// set.
				if (active2 && ResourceManager.TYPE_VALUES[35] == 0)
				{
					engine.players[0].state = 1;
					engine.players[0].owner = engine.outOfBoundsOwner;
				}
				setActive(false);
				
				// Once TYPE_VALUES[35] is set, the timer runs 1..150 and this tile does not idle the
				// player; then TYPE_VALUES[35] is cleared.
				if (ResourceManager.TYPE_VALUES[35] == 1 && timer == 0)
					timer = 1;
				
				if (timer != 0)
				{
					variant = 2;
					
					++timer;
					
					if (timer >= 150)
					{
						variant = 0;
						timer = 0;
						ResourceManager.TYPE_VALUES[35] = 0;
					}
				}
				else
				{
					// While idle, the variant 1 animation starts every 50 ticks and goes back to 0
					// when it finishes.
					if (engine.tick % 50 == 0)
						variant = 1;
				
					if (variant == 1 && isAnimationFinished(ResourceManager.ANIMATIONS[type][variant]))
						variant = 0;
				}
			}
			break;
			
			case 31:
			{									
				// The reset request is consumed here. Only after the variant 1 animation finishes
				// does touching the tile move the player.
				if (engine.resetRequested)
				{
					variant = 1;
					engine.resetRequested = false;
					ResourceManager.TYPE_VALUES[type] = 1;		
				}
				
				if (variant == 1 && isAnimationFinished(ResourceManager.ANIMATIONS[type][variant]))
					variant = 2;
				
				if (active2)
				{					
					if (variant == 2)
					{
						engine.players[0].state = 2;
						engine.players[0].owner = engine.exitOwner;
						// Only variant 2, reached after the opening animation, sends the player to
						// the exit owner at this tile's drawing position.
						engine.players[0].setPosition(x - 4, y - 4);
					}
				}
				
				if (active2)
					setActive(false);
			}
			break;
			
			case 32:
			{				
				if (active2)
				{							
					// The first trigger stores the grid types in savedTypes and turns every basic
					// tile (1..5) into type 56 or 57. Later triggers only spawn the effect.
					if (ResourceManager.TYPE_VALUES[type] != 1)
					{		
						Sprite.flags[3] = 1;
						ResourceManager.TYPE_VALUES[type] = 1;
						
						// The 9x9 copy matches the 0..8 cell bounds used elsewhere. Null cells
						// keep 0 in savedTypes.
						ResourceManager.savedTypes = new byte[9][9];
						
						spawn(engine.currentLevel, x - 4, y - 4, (byte)6, state);
						
						for (int i = 0; i < 9; ++i)
							for (int j = 0; j < 9; ++j)
							{
								if (engine.grid[i][j] != null)
								{
									ResourceManager.savedTypes[i][j] = engine.grid[i][j].type;
									
									if (engine.grid[i][j].type > 0 && engine.grid[i][j].type < 6)
									{
										engine.grid[i][j].owner = engine.nullOwner;
										// A remainder of 0 gives type 56 and a remainder of 1
										// gives type 57. Both are scored by the case at 713.
										engine.grid[i][j].type = (byte)((ResourceManager.randomNonNegativeInt() % 2) + 56);
									}
								}
							}
					}
					else
						spawn(engine.currentLevel, x - 4, y - 4, (byte)6, state);
					
					engine.tick = 0;
					
					engine.markTile(xGrid, yGrid);
				}
			}
			break;
			
			case 33:
			{
				if (active2)
				{
					Sprite.flags[3] = 1;
					ResourceManager.TYPE_VALUES[type] = 1;
					spawn(engine.currentLevel, x - 4, y - 4, (byte)6, state);
					engine.markTile(xGrid, yGrid);
				}
			}
			break;
			
			case 34:
			{
				if (active2)
				{
					Sprite.flags[3] = 1;
					
					spawn(engine.currentLevel, x - 4, y - 4, (byte)8, state);
					
					// Covers the 3x3 block around the tile, clamped to 0..8. Only neighbours with
					// a type below 6 get an effect and are marked, and the tile marks its own cell
					// afterwards.
					for (int i = -1; i < 2; ++i)
					{
						if (xGrid + i <= 8 && xGrid + i >= 0)
							for (int j = -1; j < 2; ++j)
							{
								if (yGrid + j <= 8 && yGrid + j >= 0)
								{	
									if (engine.grid[xGrid + i][yGrid + j] != null)
									{
										if (engine.grid[xGrid + i][yGrid + j].type < 6)
										{
											spawn(engine.currentLevel, engine.grid[xGrid + i][yGrid + j].x - 4, engine.grid[xGrid + i][yGrid + j].y - 4, (byte)8, state);
											engine.markTile(engine.grid[xGrid + i][yGrid + j].xGrid, engine.grid[xGrid + i][yGrid + j].yGrid);
										}
									}
								}
							}				
					}
					
					engine.markTile(xGrid, yGrid);
				}
			}
			break;
			
			case 35:
			{				
				if (active2)
				{
					Sprite.flags[3] = 1;
					spawn(engine.currentLevel, x - 4, y - 4, (byte)6, state);
				
					ResourceManager.TYPE_VALUES[type] = 1;
					engine.markTile(xGrid, yGrid);
				}
			}
			break;
			
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			{
				if (active2)
				{	
					Sprite.flags[3] = 1;
					ResourceManager.TYPE_VALUES[type] = 1;					
					spawn(engine.currentLevel, x - 4, y - 4, (byte)6, state);
					engine.markTile(xGrid, yGrid);
				}
			}
			break;
			
			case 41:
			{
				if (active2)
				{
					Sprite.flags[3] = 1;
					// Each touch raises velocity[4] by one, with a limit of 10.
					if (engine.players[0].velocity[4] < 10)
						engine.players[0].velocity[4]++;
						
					spawn(engine.currentLevel, x - 4, y - 4, (byte)6, state);
					engine.markTile(xGrid, yGrid);
				}
			}
			break;
			
			case 42:
			case 47:
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			{
				if (active2)
				{
					Sprite.flags[3] = 1;
					
					// Score is 5 x TYPE_VALUES value x speed, doubled for type 55, e.g. 4 and speed
					// 2 give 40.
					if (type == 55)
						engine.score += (10 * ResourceManager.TYPE_VALUES[type]) * engine.speed;
					else
						engine.score += (5 * ResourceManager.TYPE_VALUES[type]) * engine.speed;
						
					spawn(engine.currentLevel, x - 4, y - 4, (byte)6, state);
					engine.markTile(xGrid, yGrid);
				}
			}
			break;
			
			case 43:
			case 44:
			case 45:
			case 46:
			{
				if (active2)
				{
					Sprite.flags[3] = 1;
					// Types 43..46 set speed to 2..5. Because score adds multiply by speed, later
					// pickups are worth more.
					engine.speed = (byte)(type - 41);
						
					spawn(engine.currentLevel, x - 4, y - 4, (byte)6, state);
					engine.markTile(xGrid, yGrid);
				}
			}
			break;
			
			case 58:
			case 59:
			case 60:
			case 61:
			case 62:
			{
				if (active2)
				{
					if ((engine.players[0].variant != ResourceManager.TYPE_VALUES[type] && engine.players[0].variant != 5) && (engine.players[0].y >= y + 16))
					{							
						engine.players[0].variant = ResourceManager.TYPE_VALUES[type];
						engine.players[1].variant = ResourceManager.TYPE_VALUES[type];
					
						setActive(false);
					
						spawn(engine.currentLevel, x - 4, y - 4, (byte)9, state);
					}
					else
						setActive(false);
				}
				else
					setActive(false);
			}
			break;
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			{
				if (active2)
				{
					if ((engine.players[0].variant != ResourceManager.TYPE_VALUES[type] && engine.players[0].variant != 5) && (engine.players[0].x + 13) <= x)
					{						
						engine.players[0].variant = ResourceManager.TYPE_VALUES[type];
						engine.players[1].variant = ResourceManager.TYPE_VALUES[type];
					
						spawn(engine.currentLevel, x - 4, y - 4, (byte)9, state);
						setActive(false);
					}
					else
						setActive(false);
				}
				else
					setActive(false);
			}
			break;
			
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
			{
				if (active2)
				{
					if ((engine.players[0].variant != ResourceManager.TYPE_VALUES[type] && engine.players[0].variant != 5) && (engine.players[0].x >= x + 16))
					{							
						engine.players[0].variant = ResourceManager.TYPE_VALUES[type];
						engine.players[1].variant = ResourceManager.TYPE_VALUES[type];
					
						spawn(engine.currentLevel, x - 4, y - 4, (byte)9, state);
						setActive(false);
					}
					else
						setActive(false);
				}
				else
					setActive(false);
			}
			break;
			default:
			break;
		}
	}

	/**
	 * Writes only active2. The separate active flag, used by cases 28 and 29, is not changed here.
	 */
	public void setActive(boolean b)
	{
		active2 = b;
	}

	public void reset()
	{
		// Axes are swapped: xGrid comes from the vertical position and yGrid from the horizontal.
		// The +8 rounds to the nearest 16-pixel cell, e.g. y 40 gives 48/16 = 3.
		xGrid = (byte)( (y + 8) / 16);
		yGrid = (byte)( (x + 8) / 16);
		// update runs after the cell is recomputed, so any markTile call in it uses the new xGrid
		// and yGrid.
		advance();
		update();
	}
	
	public static byte STATE_ZERO = 0;
	public static byte STATE_ONE = 1;
	public static byte STATE_TWO = 2;
}
