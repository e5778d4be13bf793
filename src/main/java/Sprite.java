import javax.microedition.lcdui.Graphics;

/**
 * Kind 0 sprites move by velocity with bounds and tile collisions; kind 1 sprites play a frame row
 * chosen from the shared flags.
 */
public class Sprite extends Widget {

    public byte direction = Sprite.facingLeft;

    /** Drawing mode passed to the owner. */
    public byte transform = Sprite.stateNormal;

    public static byte walkFrames = 2;
    public static byte jumpFrames = 3;
    public static byte fallFrames = 4;
    public static byte hurtFrames = 5;
    public static byte idleFrames = 2;
    public static byte runFrames = 3;

    public static byte[][] frameTable = new byte[][]{
        {4, 8, 0, 2, 4},
        {4, 6, 1, 3, 4},
        {4, 10, 2, 1, 4}
    };

    public static byte facingLeft = 0x00;

    public static byte maxHealth = 5;

    /** Frame sequences of kind 0 sprites, by variant and state. */
    public static byte[][][] moveTable = new byte[][][]{
        {{0, 1, 2, 3},
         {0,
            0, 0, 1, 1, 1, 0,
            0, 0, 1, 1, 1, 0,
            0, 0, 1, 1, 1,
            10, 10, 10, 11, 11},
         {0, 0, 1, 1, 2, 2, 3, 3, 3, 3},
         {10, 10, 10, 11, 11, 11, 11, 11, 11, 10, 10, 10, 10, 10, 1, 0}},
        {{4, 5, 6, 7},
         {2,
            2, 2, 3, 3, 3, 2,
            2, 2, 3, 3, 3, 2,
            2, 2, 3, 3, 3,
            10, 10, 10, 11, 11},
         {0, 0, 1, 1, 2, 2, 3, 3, 3, 3},
         {10, 10, 10, 11, 11, 11, 11, 11, 11, 10, 10, 10, 10, 10, 3, 2}},
        {{8, 9, 10, 11},
         {4,
            4, 4, 5, 5, 5, 4,
            4, 4, 5, 5, 5, 4,
            4, 4, 5, 5, 5,
            10, 10, 10, 11, 11},
         {0, 0, 1, 1, 2, 2, 3, 3, 3, 3},
         {10, 10, 10, 11, 11, 11, 11, 11, 11, 10, 10, 10, 10, 10, 5, 4}},
        {{12, 13, 14, 15},
         {6,
            6, 6, 7, 7, 7, 6,
            6, 6, 7, 7, 7, 6,
            6, 6, 7, 7, 7,
            10, 10, 10, 11, 11},
         {0, 0, 1, 1, 2, 2, 3, 3, 3, 3},
         {3, 3, 3, 3, 2, 2, 1, 1, 0, 0}},
        {{16, 17, 18, 19},
         {8, 8, 8, 9, 9, 9, 8, 8, 8, 9, 9, 9, 8, 8, 8, 9, 9, 9, 10, 10, 10, 11, 11},
         {0, 0, 1, 1, 2, 2, 3, 3, 3, 3},
         {10, 10, 10, 11, 11, 11, 11, 11, 11, 10, 10, 10, 10, 10, 7, 6}},
        {{0, 5, 10, 15, 16},
         {0, 2, 4, 1, 3, 5, 2, 4, 6, 3, 5, 7, 4, 6, 8, 5, 7, 9, 10, 10, 11, 11},
         {0, 0, 1, 1, 2, 2, 3, 3, 3, 3},
         {10, 10, 10, 11, 11, 11, 11, 11, 11, 10, 10, 10, 10, 10, 9, 8}}
    };


    /** Frame sequences of kind 1 sprites, by variant and state. */
    public static byte[][][] animTable = new byte[][][]{
        {{6, 6, 6, 6, 7, 7, 7, 7},
         {4, 4, 4, 4, 5, 5, 5, 5},
         {4, 4, 4, 4, 5, 5, 5, 5},
         {2, 2, 2, 2, 3, 3, 3, 3},
         {12, 12, 12, 12, 13, 13, 13, 13, 14, 14, 14, 14},
         {0, 0, 0, 0, 1, 1, 1, 1}},
        {{14, 14, 14, 14, 15, 15, 15, 15},
         {18, 18, 18, 18, 19, 19, 19, 19},
         {12, 12, 12, 12, 13, 13, 13, 13},
         {10, 10, 10, 10, 11, 11, 11, 11},
         {27, 27, 27, 27, 28, 28, 28, 28, 29, 29, 29, 29},
         {8, 8, 8, 8, 9, 9, 9, 9}},
        {{22, 22, 22, 22, 23, 23, 23, 23},
         {30, 30, 30, 30, 31, 31, 31, 31},
         {20, 20, 20, 20, 21, 21, 21, 21},
         {18, 18, 18, 18, 19, 19, 19, 19},
         {42, 42, 42, 42, 43, 43, 43, 43, 44, 44, 44, 44},
         {16, 16, 16, 16, 17, 17, 17, 17}},
        {{30, 30, 30, 30, 31, 31, 31, 31},
         {42, 42, 42, 42, 43, 43, 43, 43},
         {28, 28, 28, 28, 29, 29, 29, 29},
         {26, 26, 26, 26, 27, 27, 27, 27},
         {57, 57, 57, 57, 58, 58, 58, 58, 59, 59, 59, 59},
         {24, 24, 24, 24, 25, 25, 25, 25}},
        {{38, 38, 38, 38, 39, 39, 39, 39},
         {54, 54, 54, 54, 55, 55, 55, 55},
         {36, 36, 36, 36, 37, 37, 37, 37},
         {34, 34, 34, 34, 35, 35, 35, 35},
         {72, 72, 72, 72, 73, 73, 73, 73, 74, 74, 74, 74},
         {32, 32, 32, 32, 33, 33, 33, 33}}
    };

    public static byte stateNormal = 0;
    public static byte stateRecover = 1;
    public static byte stateHurt = 2;
    public static byte stateDying = 1;
    public static byte stateDead = 4;
    public static byte stateRespawn = 4;
    public static byte stateIdle = 0;
    public static byte stateSpecial = 1;
    public static byte stateBonus = 3;

    /** Speed in x and y; index 4 counts the remaining tries. */
    public byte[] velocity;

    /** State flags; the first set one (the second to last aside) picks the state of kind 1 sprites. */
    public static byte[] flags = new byte[]{0, 0, 0, 0, 0, 1};

    public Sprite(Game engine, Level owner, int x, int y, byte kind) {
        super(engine, owner, x, y, kind);
    }

    public void paint(Graphics g) {
        if (visible) {
            owner.paint(g, x + Game.offX, y + Game.offY, frame, transform);
        }
    }

    /** Resolve collisions. */
    public void resolveCollision(Sprite obj, int oX, int oY, int oWidth, int oHeight) {
        // The moved object is treated as a 13 by 13 box and is only pushed while its state is
        // 0. Each push is clamped to the range 0 to 144, e.g. right x 131 plus 13 gives 144. A
        // vertical push also flips the speed so it points away from the box.
        if (obj != null && obj.state == 0 && Sprite.overlaps(obj.x, obj.y, 13, 13, oX, oY, oWidth, oHeight)) {
            if (obj.x < oX) { // left
                obj.setPosition(oX - 15, obj.y);
                if (obj.x < 0) obj.setPosition(0, obj.y);
            } else if (obj.x > oX + oWidth - 4) { // right
                obj.setPosition(oX + oWidth + 1, obj.y);
                if (obj.x + 13 > 144) obj.setPosition(131, obj.y);
            }
            if (obj.y < oY) { // top
                obj.setPosition(obj.x, oY - 13);
                if (obj.velocity[1] > 0) obj.velocity[1] *= -1;
            } else if (obj.y > oY + oHeight - 5) { // bottom
                obj.setPosition(obj.x, oY + oHeight + 5);
                if (obj.velocity[1] < 0) obj.velocity[1] *= -1;
            }
        }
    }

    /** Returns whether or not the two objects overlap. */
    public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges are inclusive, so touching boxes overlap: x1 0 with w1 13 against x2 13 gives 13
        // >= 13.
        if (y1 + h1 >= y2 && y1 <= y2 + h2 && x1 + w1 >= x2 && x1 <= x2 + w2) {
            return true;
        }
        return false;
    }

    /** Update the sprite. */
    public void update() {
        switch (type) {
            case 0:
                // Rows are compared by reference, so setAnimation runs only when variant or state
                // selects a different row.
                if (animation != moveTable[variant][state]) {
                    setAnimation(moveTable[variant][state]);
                }
                if (state == 0) {
                    // More than 7 px past an edge switches to state 1 under outOfBoundsOwner, but
                    // the clamping below still runs this tick.
                    if (x < -7 || x + 7 > 144 || y < -7 || y + 7 > 144) {
                        state = 1;
                        owner = engine.outOfBoundsOwner;
                    }
                    if (x < 0) { // left
                        x = 0;
                    } else if (x + 13 > 144) { // right
                        x = 131;
                    }
                    if (y < 0) { // top
                        y = 0;
                        velocity[1] = (byte) -velocity[1];
                    } else if (y + 13 > 144) { // bottom
                        y = 131;
                        velocity[1] = (byte) -velocity[1];
                    }
                    // check collision left
                    if (engine.checkLeft(Game.leftKey, Game.leftKeyAlt)) {
                        // Tiles are indexed by row, then column. The row is the one reset found,
                        // and the column is the probed edge divided by 16; the bound check keeps
                        // it from going negative. A tile of kind 32 to 57 is activated, but the
                        // sprite does not move this tick. Any other tile snaps it flush against
                        // that tile.
                        if (x - velocity[0] < 0) {
                            x = 0;
                        } else if (engine.grid[row][(x - velocity[0]) / 16] != null) {
                            engine.grid[row][(x - velocity[0]) / 16].setActive(true);
                            if (engine.grid[row][(x - velocity[0]) / 16].type < 32 || engine.grid[row][(x - velocity[0]) / 16].type >= 58) {
                                x = engine.grid[row][(x - velocity[0]) / 16].x + 16;
                            }
                        } else {
                            x -= velocity[0];
                        }
                    }
                    // check collision right
                    if (engine.checkRight(engine.rightKey, engine.rightKeyAlt)) {
                        // The right edge is probed at x + 13 plus the speed.
                        if (x + velocity[0] + 14 > 144) {
                            x = 130;
                        } else if (engine.grid[row][(x + 13 + velocity[0]) / 16] != null) {
                            engine.grid[row][(x + 13 + velocity[0]) / 16].setActive(true);
                            if (engine.grid[row][(x + 13 + velocity[0]) / 16].type < 32 || engine.grid[row][(x + 13 + velocity[0]) / 16].type >= 58) {
                                x = engine.grid[row][(x + 13 + velocity[0]) / 16].x - 13;
                            }
                        } else {
                            x += velocity[0];
                        }
                    }
                    // check collision up and down
                    if (y + 14 + velocity[1] > 144) {
                        y = 130;
                        velocity[1] *= -1;
                    } else if (y + velocity[1] < 0) {
                        y = 0;
                        velocity[1] *= -1;
                    } else if (velocity[1] < 0) {
                        if (engine.grid[(y + velocity[1]) / 16][column] != null) {
                            engine.grid[(y + velocity[1]) / 16][column].setActive(true);
                            if (engine.grid[(y + velocity[1]) / 16][column].type < 32 || engine.grid[(y + velocity[1]) / 16][column].type >= 58) {
                                y = engine.grid[(y + velocity[1]) / 16][column].y + 16;
                                velocity[1] *= -1;
                            }
                        } else {
                            y += (velocity[1]);
                        }
                    } else {
                        if (engine.grid[(y + 13 + velocity[1]) / 16][column] != null) {
                            engine.grid[(y + 13 + velocity[1]) / 16][column].setActive(true);
                            if (engine.grid[(y + 13 + velocity[1]) / 16][column].type < 32 || engine.grid[(y + 13 + velocity[1]) / 16][column].type >= 58) {
                                y = engine.grid[(y + 13 + velocity[1]) / 16][column].y - 13;
                                velocity[1] *= -1;
                            }
                        } else {
                            y += (velocity[1]);
                        }
                    }
                } else if (state == 2) {
                    // goneTimer is reset only once it has passed 30.
                    if (isAnimationFinished(moveTable[variant][state])) {
                        engine.spriteGone = true;
                        if (engine.goneTimer > 30) {
                            engine.goneTimer = 0;
                        }
                        setVisible(false);
                    }
                } else if (state == 1) { // left the screen
                    // While set, this shared flag stops the periodic flag reset in kind 1 sprites
                    // and makes them pick row 0.
                    flags[0] = 1;
                    if (isAnimationFinished(moveTable[variant][1])) { // gone off the screen
                        // velocity[4] counts tries; at zero, screen 7 is set instead of recovery.
                        velocity[4]--; // lower life
                        engine.players[1].variant = engine.currentVariant;
                        variant = engine.currentVariant;
                        setVisible(false);
                        if (velocity[4] > 0) {
                            state = 3;
                        } else {
                            engine.setState((byte) 7);
                            engine.screenTimer = 0;
                        }
                        // put Avatar back inside screen
                        if (engine.mode == 1 ||
                            (engine.mode == 0 && engine.stage != 5)) {
                            // The table gives a cell, so it is scaled by 16 to pixels.
                            engine.players[0].setPosition(ResourceManager.LAYOUTS[engine.mode][engine.world][engine.stage][0] * 16,
                            ResourceManager.LAYOUTS[engine.mode][engine.world][engine.stage][1] * 16);
                        }
                    }
                } else if (state == 3) { // recover
                    flags[0] = 0;
                    flags[5] = 1;
                    timer++;
                    // The sprite stays hidden for the first 10 recovery ticks.
                    if (timer > 10) {
                        setVisible(true);
                        if (isAnimationFinished(moveTable[variant][state])) {
                            state = 0;
                            engine.players[0].owner = engine.defaultOwner;
                            timer = 0;
                        }
                    }
                }
                // While code 33 is set, use variant 5 for 150 ticks
                if (ResourceManager.TYPE_VALUES[33] == 1) {
                    if (variant != 5) {
                        // savedVariant keeps the variant to restore after the 150 ticks.
                        ResourceManager.savedVariant = variant;
                        variant = 5;
                    }
                    // This is the same timer state 3 advances, so both count in a recovering tick.
                    if (++timer == 150) {
                        variant = ResourceManager.savedVariant;
                        ResourceManager.TYPE_VALUES[33] = 0;
                        timer = 0;
                    }
                }
            break;
            case 1:
                if (animation != animTable[variant][state]) {
                    setAnimation(animTable[variant][state]);
                }
                if (flags[0] == 0) {
                    // The array is replaced for every sprite, leaving only index 5 set.
                    if (Game.tick % 100 == 0) flags = new byte[]{0, 0, 0, 0, 0, 1};
                }
                // The first set flag, skipping the second to last, becomes state; if none is
                // set, state is unchanged.
                for (byte i = 0; i < flags.length; i++) {
                    if (i != flags.length - 2 && flags[i] != 0) {
                        state = i;
                        break;
                    }
                }
            break;
        }
    }

    /** Finds the tile cell under the sprite, then updates and advances it. */
    public void reset() {
        // The cell holds the sprite's centre: x 20 gives (20 + 7) / 16 = 1.
        row = (byte) ((y + 7) / 16);
        column = (byte) ((x + 7) / 16);
        update();
        advance();
    }
}
