/*
 * Holds the actors of a map and the menu: level records become actors through fromBytes, and init
 * readies each one with a fresh id, the ACTIVE flag, a standing action and health from
 * GameScreen.actorCost. Each frame, updateLogic counts timer up and picks hero, enemy, pickup or
 * text logic by kind, and tick steps the animation frame. updateView then turns the frame into a
 * world rectangle that draw and intersects use. Fighting runs through strike, which finds targets
 * and calls hurt on them. The static fields carry the item, exit and pause state that all actors
 * and GameScreen share.
 */
package game;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Graphics;

/**
 * Everything that moves or shows on a map, and the menu: built from a level record by fromBytes,
 * animated from the template of its kind. Kinds with behaviour: 0 hero; 1, 2, 12 enemies and 16
 * the boss; 4 box; 5 item; 7 blue, 10 red, 11 yellow ball; 13 banner; 14 text; 25 title scene;
 * 28 menu. Actions (the animation index): 0 stand, 1 walk, 2 jump, 3 strike, 4 block, 5 hurt,
 * 6 lying, 7 bloody ballerina, 8 lost judgement, 9 kick of furies, 10 dead, 11 counterattack, 12
 * getting up.
 */
public class Actor
{
    /** Templates by kind, filled by loadTemplate. */
    static Actor templates[] = new Actor[29];
    /**
     * -1 means no item. A pickup sets it to the item's param, and while it is set every hero hit
     * does double damage.
     */
    static int itemType = -1;
    /**
     * Hits left with the item. A pickup sets it to 10, and when it reaches 0 the item is gone.
     */
    static int itemCount;
    /**
     * While set, updateHero reads no keys and only moves GameScreen from state 2 to state 7.
     */
    static boolean exitReached;
    /**
     * When set during play, updateMenu opens the pause list just as key bit 512 does. The main
     * menu clears it.
     */
    static boolean pauseRequested;
    /**
     * Each init takes the next id, so an actor that is set up again gets a new id.
     */
    static int nextActorId = 10000;
    /**
     * Gives the scroll position for the hero's bounds and the jump edges, and the visibility check
     * for enemies.
     */
    static TileMap activeMap;
    static Actor mainActor;
    /** Set in flags while the actor runs and shows; bit 0 is facing left, bit 1 built at load. */
    static final int ACTIVE = 0x80;
    /** The street's depth: feet stay between these rows. */
    static final int TOP = 60 << 8;
    /**
     * Only updateHero clamps to these rows. Enemies just follow the hero's posY.
     */
    static final int BOTTOM = 92 << 8;

    // A template's part: its image and, per animation, 7 values a frame: source x, y, width,
    // height, offset x, offset y from the position, ticks shown.
    byte templateId;
    short anims[][];

    /**
     * Indexes templates and picks the logic in updateLogic, the targets in strike and the drawing
     * in draw.
     */
    short kind;
    int flags;
    /**
     * A box's pool group for spawn, an item's type, or a text actor's index into tutorialTexts.
     */
    byte param;
    /** Pixels << 8; posZ is the height above the ground. */
    int posX;
    int posY;
    int posZ;
    int velX;
    int velZ;
    int targetX;
    int targetY;
    /**
     * The feet row, or 1000 for banners and text, as updateView sets it.
     */
    int depth;
    /**
     * Hit points for fighters. A banner uses it as the number of frames left to show.
     */
    int health;
    /**
     * The record's bytes after the first 7. A box hands stats[0] to the item it drops.
     */
    byte stats[];
    String label;
    int id;
    /**
     * For the menu, the open list (1 pause, 2 main, 3 difficulty). For banners and text, 1 means
     * the text shows.
     */
    int state;
    int action;
    /**
     * Frames since the last setAction or setState. updateLogic raises it once per frame, and the
     * timed changes compare against it.
     */
    int timer;
    int frame;
    int frameTicks;
    /**
     * frameX to frameH is the frame's world rectangle set by updateView. A frameW of 0 means
     * nothing is drawn or hit.
     */
    int frameX;
    int frameY;
    int frameW;
    int frameH;
    int srcX;
    int srcY;
    /**
     * The highlighted index into menuEntries.
     */
    int selected;
    /**
     * Enemy frames until the next strike. It is set to 15 after each strike.
     */
    int cooldown;
    /**
     * 1 after a jump from the ground and 2 after the double jump, which stops a third.
     */
    int jumps;
    /**
     * Open for 8 frames after a fresh bit-4 press. A strike inside that window becomes the bloody
     * ballerina when skill 1 is owned.
     */
    int comboTimer;
    /**
     * Open for 10 frames after a block stops a hit. A strike inside that window becomes the
     * counterattack.
     */
    int counterTimer;
    /**
     * Frames in which hurt does nothing and draw shows only every other frame.
     */
    int untouchable;
    /**
     * Set once the current action's hit has landed. setAction clears it.
     */
    boolean hitDone;

    /** Layout: kind, image id, animation count, then per animation a frame count and its frames. */
    static void loadTemplate(byte data[])
    {
        Actor t = new Actor();
        t.kind = data[0];
        t.templateId = data[1];
        int pos = 3;
        t.anims = new short[data[2]][];
        for (int a = 0; a < t.anims.length; a++)
        {
            // Each frame takes 7 bytes, so a count of 3 reads 21 bytes.
            t.anims[a] = new short[data[pos++] * 7];
            // Values 4 and 5, the offsets, keep their sign, so the byte 0xFE gives -2. The other
            // values read as 0..255, so a width of 200 stays 200.
            for (int i = 0; i < t.anims[a].length; i++, pos++)
                t.anims[a][i] = (i % 7 == 4 || i % 7 == 5) ? data[pos] : (short)(data[pos] & 0xff);
        }
        // A later template of the same kind replaces the earlier one.
        templates[t.kind] = t;
    }

    /** Byte 0 kind, 1 flags, 2 parameter, 3-4 x and 5-6 y (big-endian), 7 on the stats. */
    static Actor fromBytes(byte record[])
    {
        Actor actor = new Actor();
        actor.kind = record[0];
        // Only bits 0 and 1 are kept, so ACTIVE stays clear until init.
        actor.flags = record[1] & 3;
        actor.param = record[2];
        // Two bytes give 0..65535 pixels, shifted into <<8 fixed point. For example, 0x01 0x2C is
        // 300 px, so posX is 76800.
        actor.posX = ((record[3] & 0xff) << 8 | (record[4] & 0xff)) << 8;
        actor.posY = ((record[5] & 0xff) << 8 | (record[6] & 0xff)) << 8;
        // A record needs at least 7 bytes. The rest, possibly none, become stats.
        actor.stats = new byte[record.length - 7];
        System.arraycopy(record, 7, actor.stats, 0, actor.stats.length);
        return actor;
    }

    void init()
    {
        id = nextActorId++;
        setFlag(true);
        state = 0;
        setAction(0);
        // posX and posY are kept, as fromBytes or spawn placed them.
        posZ = velX = velZ = cooldown = untouchable = 0;
        health = GameScreen.actorCost(this);
        if (kind == 0)
            GameScreen.hero = this;
    }

    void release()
    {
        // Only ACTIVE is cleared. Every other field keeps its value.
        setFlag(false);
    }

    boolean isActive()
    {
        return (flags & ACTIVE) != 0;
    }

    void setFlag(boolean active)
    {
        flags = active ? flags | ACTIVE : flags & ~ACTIVE;
    }

    void setState(byte s)
    {
        state = s;
        // Logic timed from the change then counts from 0.
        timer = 0;
    }

    void setAction(int a)
    {
        action = a;
        // The animation restarts at frame 0, and the new action may land its own hit.
        timer = frame = frameTicks = 0;
        hitDone = false;
        if (a == 12)
            untouchable = 30;
    }

    short[] animation()
    {
        // The animation comes from the template of the actor's kind, so all actors of one kind
        // share its frames.
        Actor t = templates[kind];
        if (t == null || t.anims.length == 0)
            return null;
        // An action beyond the template's animations falls back to animation 0.
        short anim[] = t.anims[action < t.anims.length ? action : 0];
        // A frame index left over from a longer animation is reset to 0 here.
        if (frame * 7 >= anim.length)
            frame = 0;
        return anim;
    }

    /** Steps the animation; the menu, drawn by GameScreen.drawMenu, also takes its keys here. */
    void tick()
    {
        // The menu has no animation; its tick handles its keys.
        if (kind == 28)
        {
            updateMenu();
            return;
        }
        short anim[] = animation();
        // Value 6 is the number of ticks the frame shows. A frame with value 2 shows for two
        // ticks, and a frame with value 0 still lasts one tick.
        if (anim != null && ++frameTicks >= anim[frame * 7 + 6])
        {
            frameTicks = 0;
            // The frame wraps around. For 4 frames (28 values) it runs 0, 1, 2, 3, 0.
            frame = (frame + 1) % (anim.length / 7);
        }
    }

    /** Depth for the draw order and the frame's rectangle in the world. */
    void updateView()
    {
        // Banners and text take depth 1000, far above any street row. Every other actor uses its
        // feet row.
        depth = (kind == 13 || kind == 14) ? 1000 : posY >> 8;
        short anim[] = animation();
        // With no animation frameW stays 0, so intersects is false and nothing is drawn.
        frameW = 0;
        if (anim == null)
            return;
        int f = frame * 7;
        srcX = anim[f];
        srcY = anim[f + 1];
        frameW = anim[f + 2];
        frameH = anim[f + 3];
        // Facing left mirrors the offset about posX. At x 100 with offset 4 and width 20, facing
        // left gives 100-4-20 = 76 and facing right gives 104.
        frameX = (flags & 1) != 0 ? (posX >> 8) - anim[f + 4] - frameW : (posX >> 8) + anim[f + 4];
        // posZ lifts the sprite: 10 px up in a jump draws 10 px higher while posY, the depth,
        // stays the same.
        frameY = ((posY - posZ) >> 8) + anim[f + 5];
    }

    /**
     * (x1,y1)-(x2,y2) is the area to draw. Sprites outside it are skipped.
     */
    void draw(int x1, int y1, int x2, int y2, Graphics g)
    {
        if (kind == 28)
            drawMenu(g);
        else
        if (kind == 13 || kind == 14)
        {
            // Text shows only in state 1. A banner draws its label in white; a text actor draws
            // the tutorial text its param picks.
            if (state == 1)
                GameScreen.drawText(kind == 13 ? label : GameScreen.tutorialTexts[param], 64, kind == 13 ? 34 : 2, g, 2,
                        kind == 13 ? 0xffffff : 1);
        } else
        // Blinks while untouchable.
        if (untouchable % 2 == 0 && intersects(x1, y1, x2 - x1, y2 - y1))
            GameScreen.drawSpriteFrame(frameX, frameY, frameW, frameH, templates[kind].templateId, srcX, srcY,
                    (flags & 1) != 0 ? 0x4000 : 0, g);
    }

    boolean intersects(int x, int y, int width, int height)
    {
        // The rectangles overlap only if each one starts before the other ends on both axes, so
        // touching edges do not count.
        return frameW > 0 && frameX < x + width && x < frameX + frameW && frameY < y + height && y < frameY + frameH;
    }

    void updateLogic()
    {
        // Counting comes before the dispatch, so every kind's timed checks see the frame already
        // counted.
        timer++;
        switch (kind)
        {
            case 0:
                updateHero();
                break;

            case 1:
            case 2:
            case 12:
            case 16:
                updateEnemy();
                break;

            case 5:
            case 7:
            case 10:
            case 11:
                updatePickup();
                break;

            case 13:
                // The banner shows its label for health frames.
                if (--health <= 0)
                    release();
                break;

            case 14:
                // The text shows while the hero is within 40 px sideways, whatever his row.
                state = Math.abs(GameScreen.hero.posX - posX) < (40 << 8) ? 1 : 0;
                break;
        }
    }

    void updateHero()
    {
        GameScreen screen = GameScreen.instance;
        if (exitReached)
        {
            // Only a GameScreen still in state 2 is moved on, so the state is asked for once.
            if (screen.nextState == 2)
                screen.setNextState(7);
            return;
        }
        // The keys held as this frame's updateKeys saw them, so that a press arriving during the
        // frame is first seen as new on the next one.
        int keys = GameScreen.prevKeyState;
        int pressed = GameScreen.pressedKeys;
        if (untouchable > 0)
            untouchable--;
        if (comboTimer > 0)
            comboTimer--;
        if (counterTimer > 0)
            counterTimer--;
        // A fresh bit-4 press, which is also walking up, opens the combo window.
        if ((pressed & 4) != 0)
            comboTimer = 8;
        boolean left = (flags & 1) != 0;
        switch (action)
        {
            // Dead: after 26 frames die decides what follows. The early return skips the bounds
            // below.
            case 10:
                if (timer > 25)
                    die(screen);
                return;

            case 5:
                if (timer > 6)
                    setAction(0);
                break;

            // Lying: a key-32 press within 20 frames turns into the kick of furies; otherwise he
            // gets up on frame 21.
            case 6:
                if ((pressed & 32) != 0)
                    setAction(9);
                else
                if (timer > 20)
                    setAction(12);
                break;

            case 12:
                if (timer > 8)
                    setAction(0);
                break;

            // The block lasts only while key 32 is held.
            case 4:
                if ((keys & 32) == 0)
                    setAction(0);
                break;

            case 2:
                updateJump(pressed);
                break;

            case 3:
            case 7:
            case 8:
            case 9:
            case 11:
                updateAttack(keys);
                break;

            default:
                // Bit 4096 jumps left and bit 16 jumps right.
                if ((pressed & (4096 | 16)) != 0)
                {
                    left = (pressed & 4096) != 0;
                    jump(left);
                    jumps = 1;
                } else
                if ((pressed & 32) != 0)
                    setAction(counterTimer > 0 ? 11 : comboTimer > 0 && GameScreen.skills[1] ? 7 : 3);
                else
                if ((pressed & 64) != 0 && GameScreen.skills[2])
                    setAction(8);
                else
                if ((keys & 32) != 0)
                    setAction(4);
                else
                {
                    // He moves 2 px a frame sideways and 1 row up or down. Left beats right and up
                    // beats down.
                    int walk = (keys & 1) != 0 ? -2 : (keys & 2) != 0 ? 2 : 0;
                    if (walk != 0)
                        left = walk < 0;
                    posX += walk << 8;
                    posY += (keys & 4) != 0 ? -256 : (keys & 8) != 0 ? 256 : 0;
                    // Any held direction counts as walking, even when a bound stops him.
                    int moving = (keys & 15) != 0 ? 1 : 0;
                    // Only a change restarts the action; otherwise walking would stay on frame 0.
                    if (action != moving)
                        setAction(moving);
                }
                // A jump or attack started this frame consumes the keys. Jumps play their own
                // sound, and a block plays none.
                if (action != 0 && action != 1)
                {
                    if (action != 2 && action != 4)
                        GameScreen.playSound(0);
                    GameScreen.consumeKeys();
                }
                break;
        }
        flags = left ? flags | 1 : flags & ~1;
        // The hero stays within the view, the level and the street.
        int scroll = activeMap.getScrollX() << 8;
        // With the scroll at 100, posX stays between 106 and 222 px, never under 6 px and never
        // past levelWidth - 6.
        posX = Math.max(Math.max(posX, scroll + (6 << 8)), 6 << 8);
        posX = Math.min(Math.min(posX, scroll + (122 << 8)), (TileMap.levelWidth - 6) << 8);
        posY = Math.max(TOP, Math.min(BOTTOM, posY));
        // The end timer starts at 10 once the hero is within 16 px of the level's end, and only
        // while it is negative.
        if ((posX >> 8) >= TileMap.levelWidth - 16 && GameScreen.delayTimer < 0)
            GameScreen.delayTimer = 10;
    }

    void jump(boolean left)
    {
        setAction(2);
        // Height gains velZ and then velZ drops by 96 each frame, so from 6 px per frame he lands
        // on the 33rd updateJump, when 1536*33 - 48*33*32 = 0.
        velZ = 6 << 8;
        velX = left ? -3 << 8 : 3 << 8;
        flags = left ? flags | 1 : flags & ~1;
        GameScreen.playSound(2);
    }

    void updateJump(int pressed)
    {
        int edge = (posX >> 8) - activeMap.getScrollX();
        // Off the screen's edge the other jump key bounces back; the double jump needs its skill.
        if (edge <= 10 && (pressed & 16) != 0 || edge >= 118 && (pressed & 4096) != 0)
            jump(edge > 64);
        else
        if ((pressed & (4096 | 16)) != 0 && jumps == 1 && GameScreen.skills[0])
        {
            // The double jump gives 5 px per frame upward once, keeping the sideways speed.
            jumps = 2;
            velZ = 5 << 8;
            GameScreen.playSound(2);
        }
        posX += velX;
        posZ += velZ;
        velZ -= 96;
        // Landing on an enemy kicks it.
        if (velZ < 0 && !hitDone && posZ < (20 << 8))
            hitDone = strike(14, 0, 10) > 0;
        // Only one kick per jump, while falling below 20 px, reaching 14 px on both sides for 10
        // damage.
        if (posZ <= 0)
        {
            posZ = 0;
            setAction(0);
        }
    }

    void updateAttack(int keys)
    {
        // Lost judgement dashes forward.
        if (action == 8)
            posX += (flags & 1) != 0 ? -4 << 8 : 4 << 8;
        // The hit lands at timer 3, and the ballerina hits again at 6.
        if (timer == 3 || (action == 7 && timer == 6))
        {
            // A strike does 10, lost judgement and the counter 20, the ballerina and the kick 15.
            // An item doubles these, so a strike with an item does 20.
            int damage = action == 3 ? 10 : action == 8 || action == 11 ? 20 : 15;
            if (itemType >= 0)
                damage *= 2;
            // A strike that lands with an item uses it up; type 1 has no count.
            if (strike(action == 8 ? 40 : 30, action == 7 || action == 9 ? 0 : 1, damage) > 0 && itemType >= 0
                    && itemType != 1)
            {
                if (--itemCount <= 0)
                    itemType = -1;
                GameScreen.hudDirty = true;
            }
        }
        // After 8 frames the kick gets up, any other attack turns into a block if key 32 is held,
        // and otherwise he stands.
        if (timer >= 8)
            setAction(action == 9 ? 12 : (keys & 32) != 0 ? 4 : 0);
    }

    /**
     * Hits every enemy and box (or, for an enemy, the hero) within reach: ahead only (dir 1) or on
     * both sides (dir 0). Returns how many were hit.
     */
    int strike(int reach, int dir, int damage)
    {
        int hits = 0;
        // The hero searches all actors; an enemy checks only the hero.
        Actor list[] = kind == 0 ? GameScreen.actors : new Actor[] { GameScreen.hero };
        for (int i = 0; i < list.length; i++)
        {
            Actor a = list[i];
            // Each side only hits the other: the hero never hits himself and enemies never hit
            // each other.
            if (a == null || a == this || !a.isActive() || (kind == 0) == (a.kind == 0))
                continue;
            // Only fighters and boxes are hit. Pickups, banners, text and the menu are passed
            // over.
            if (a.kind != 0 && a.kind != 1 && a.kind != 2 && a.kind != 4 && a.kind != 12 && a.kind != 16)
                continue;
            // Flipped when facing left, so a positive dx is always ahead.
            int dx = (a.posX - posX) >> 8;
            if ((flags & 1) != 0)
                dx = -dx;
            // A target must be within 8 rows and 20 px of height. Ahead mode accepts dx from -4 to
            // reach; both-sides mode accepts -reach to reach. With reach 30 facing right, 25 px
            // ahead hits and 6 px behind misses.
            if (Math.abs(a.posY - posY) <= (8 << 8) && Math.abs(a.posZ - posZ) <= (20 << 8)
                    && (dir == 0 ? Math.abs(dx) : dx) <= reach && dx >= (dir == 0 ? -reach : -4))
            {
                a.hurt(damage, this);
                hits++;
            }
        }
        return hits;
    }

    void hurt(int damage, Actor from)
    {
        boolean fromLeft = from.posX < posX;
        // A box breaks on any hit, whatever the damage.
        if (kind == 4)
        {
            breakBox();
            return;
        }
        // No damage while untouchable or dead, or while an enemy is already lying.
        if (action == 6 && kind != 0 || action == 10 || untouchable > 0)
            return;
        if (kind == 0)
        {
            // A block stops a hit from the side he faces, and opens a counterattack.
            if (action == 4 && fromLeft == ((flags & 1) != 0))
            {
                counterTimer = 10;
                GameScreen.playSound(3);
                return;
            }
            if (GameScreen.vibrationOn)
                DeviceControl.startVibra(50, 200);
            GameScreen.hudDirty = true;
        } else
            GameScreen.hitCount++;
        health -= damage;
        // The target is knocked 6 px away from the attacker and put back on the ground.
        posX += fromLeft ? 6 << 8 : -6 << 8;
        posZ = 0;
        GameScreen.playSound(1);
        if (health <= 0)
        {
            health = 0;
            // The hero dies (10). An enemy lies down (6) and is released after 12 frames.
            setAction(kind == 0 ? 10 : 6);
            GameScreen.playSound(5);
        } else
            setAction(kind == 0 && damage >= 15 ? 6 : 5);
    }

    /** A life brings him back; without one the continue screen takes a credit, else YOU DIED. */
    void die(GameScreen screen)
    {
        if (GameScreen.lives > 0)
        {
            GameScreen.lives--;
            health = GameScreen.actorCost(this);
            GameScreen.hudDirty = true;
            // Getting up also gives 30 untouchable frames.
            setAction(12);
        } else
        if (GameScreen.credits > 0)
        {
            GameScreen.credits--;
            screen.setNextState(8);
        } else
            screen.setNextState(15);
    }

    void updateEnemy()
    {
        Actor hero = GameScreen.hero;
        if (cooldown > 0)
            cooldown--;
        switch (action)
        {
            // Lying for 13 frames, then the enemy leaves. The boss also starts a 30-frame delay,
            // and a random draw may spawn from pool group 0.
            case 6:
                if (timer > 12)
                {
                    release();
                    GameScreen.playSound(10);
                    if (kind == 16)
                        GameScreen.delayTimer = 30;
                    if (GameScreen.randomRange(0, 2) == 0)
                        spawn(0);
                }
                return;

            case 5:
                if (timer > 6)
                    setAction(0);
                return;

            // The hit comes at timer 4, reaching 28 px ahead. The boss does 15, kind 12 does 10,
            // kind 2 does 8 and the rest 5. A 15-frame cooldown follows.
            case 3:
                if (timer == 4)
                    strike(28, 1, kind == 16 ? 15 : kind == 12 ? 10 : kind == 2 ? 8 : 5);
                if (timer > 8)
                {
                    setAction(0);
                    cooldown = 15;
                }
                return;
        }
        // Off the screen, or once the hero is dead, the enemy stands still.
        if (!activeMap.isVisible(this) || hero.action == 10)
        {
            if (action != 0)
                setAction(0);
            return;
        }
        boolean heroLeft = hero.posX < posX;
        flags = heroLeft ? flags | 1 : flags & ~1;
        // The enemy aims 20 px to the hero's near side. With the enemy at 50 and the hero at 100,
        // it heads for 80.
        int dx = hero.posX + (heroLeft ? 20 << 8 : -20 << 8) - posX;
        int dy = hero.posY - posY;
        // Within 2 px on both axes it strikes if the cooldown is over, otherwise it waits
        // standing.
        if (Math.abs(dx) <= 512 && Math.abs(dy) <= 512)
        {
            if (cooldown == 0)
                setAction(3);
            else
            if (action != 0)
                setAction(0);
            return;
        }
        // Kind 12 moves 1.5 px a frame, kind 2 1.25 px and the rest 1 px, at half speed in depth.
        int speed = kind == 12 ? 384 : kind == 2 ? 320 : 256;
        // The step is capped at the distance, so it stops on the target instead of overshooting.
        posX += dx > 0 ? Math.min(dx, speed) : Math.max(dx, -speed);
        posY += dy > 0 ? Math.min(dy, speed / 2) : Math.max(dy, -speed / 2);
        if (action != 1)
            setAction(1);
    }

    /** Takes an idle actor of the pool group to this actor's place. */
    Actor spawn(int group)
    {
        // Returns null when no idle actor is found. Only the position is set here.
        Actor a = GameScreen.findIdleActor(group);
        if (a != null)
        {
            a.posX = posX;
            a.posY = posY;
        }
        return a;
    }

    void breakBox()
    {
        release();
        GameScreen.playSound(9);
        // The box's param names the pool group to drop from.
        Actor a = spawn(param);
        // An item from a box is of the type its first stat names.
        if (a != null && a.kind == 5)
            a.param = stats[0];
    }

    void updatePickup()
    {
        Actor hero = GameScreen.hero;
        // Taken when the hero is within 12 px and 8 rows, unless he is dead.
        if (Math.abs(hero.posX - posX) >= (12 << 8) || Math.abs(hero.posY - posY) >= (8 << 8) || hero.action == 10)
            return;
        switch (kind)
        {
            case 10:
                // Every 10 coins give a life.
                if (++GameScreen.coins % 10 == 0)
                    GameScreen.lives++;
                break;

            case 11:
                // A yellow ball refills the hero's health.
                hero.health = GameScreen.actorCost(hero);
                break;

            case 7:
                // A blue ball gives the first missing skill in index order and shows tutorial text
                // 7 + i for 60 frames. With every skill owned it still disappears.
                for (int i = 0; i < GameScreen.skills.length; i++)
                {
                    if (!GameScreen.skills[i])
                    {
                        GameScreen.skills[i] = true;
                        Actor banner = GameScreen.findIdleActor(13);
                        if (banner != null)
                        {
                            banner.label = GameScreen.tutorialTexts[7 + i];
                            banner.health = 60;
                            banner.setState((byte)1);
                        }
                        break;
                    }
                }
                break;

            case 5:
                itemType = param;
                // An item's type comes from its param, with 10 uses.
                itemCount = 10;
                break;
        }
        GameScreen.hudDirty = true;
        GameScreen.playSound(6);
        release();
    }

    /** Label indices of the open list: 1 pause, 2 main menu, 3 difficulty. */
    int[] menuEntries()
    {
        // Labels 2/3 and 4/5 show the current sound and vibration setting.
        int sound = GameScreen.soundOn ? 2 : 3;
        int vib = GameScreen.vibrationOn ? 4 : 5;
        if (state == 1)
            return new int[] { 9, sound, vib, 10, 8 };
        if (state == 3)
            return new int[] { 12, 13, 14 };
        // CONTINUE (label 1) appears only after introDone.
        if (GameScreen.introDone)
            return new int[] { 0, 1, sound, vib, 10, 11, 7 };
        return new int[] { 0, sound, vib, 10, 11, 7 };
    }

    /**
     * On the main menu the list is always open. In play it is closed until the left soft key or a
     * hidden screen pauses the game.
     */
    void updateMenu()
    {
        GameScreen screen = GameScreen.instance;
        if (screen.state == 0)
        {
            pauseRequested = false;
            // On the main menu list 2 is opened again if the menu was closed or left on the pause
            // list.
            if (!isActive() || state == 1)
                open(2);
        } else
        if (screen.state == 2 && !GameScreen.playing)
        {
            if (isActive())
                release();
            if ((GameScreen.pressedKeys & 512) != 0 || pauseRequested)
            {
                pauseRequested = false;
                // playing stays true while the pause list is open. RESUME and MAIN MENU clear it.
                GameScreen.playing = true;
                GameScreen.consumeKeys();
                open(1);
            }
            return;
        } else
        if (screen.state != 2)
            return;
        int entries[] = menuEntries();
        // The highlight wraps around the list in both directions.
        if (GameScreen.upLeftPressed())
            selected = GameScreen.wrapIndex(selected, entries.length, -1);
        else
        if (GameScreen.downRightPressed())
            selected = GameScreen.wrapIndex(selected, entries.length, 1);
        else
        if (GameScreen.strikePressed())
            choose(screen, entries[selected]);
    }

    void open(int list)
    {
        setFlag(true);
        setState((byte)list);
        selected = 0;
    }

    void choose(GameScreen screen, int labelIndex)
    {
        GameScreen.playSound(12);
        switch (labelIndex)
        {
            case 0:
                open(3);
                // The difficulty list starts on the current difficulty.
                selected = GameScreen.difficulty;
                break;

            case 1:
                // Counters are reset before state 6 loads the level.
                screen.resetCounters();
                screen.setNextState(6);
                break;

            case 2:
            case 3:
                // Both sound labels toggle the setting, and turning sound off stops what is
                // playing.
                GameScreen.soundOn = !GameScreen.soundOn;
                if (!GameScreen.soundOn)
                    GameScreen.stopSounds();
                break;

            case 4:
            case 5:
                GameScreen.vibrationOn = !GameScreen.vibrationOn;
                break;

            case 7:
                GameScreen.running = false;
                break;

            case 8:
                GameScreen.playing = false;
                screen.setNextState(0);
                break;

            case 9:
                GameScreen.playing = false;
                GameScreen.hudDirty = true;
                release();
                break;

            case 10:
                screen.setNextState(11);
                break;

            case 11:
                screen.setNextState(12);
                break;

            default:
                // Labels 12 to 14 give difficulty 0 to 2. HARD, label 14, gives 2, followed by a
                // fresh session and state 4.
                GameScreen.difficulty = labelIndex - 12;
                screen.resetSession();
                GameScreen.introDone = true;
                screen.setNextState(4);
                break;
        }
    }

    void drawMenu(Graphics g)
    {
        if (!isActive())
            return;
        int entries[] = menuEntries();
        // The list is centred on row 50 with 12 rows per entry: 5 entries start at row 20 and 7 at
        // row 8.
        int top = 50 - entries.length * 6;
        // The menu is drawn over the whole 128x128 screen.
        g.setClip(0, 0, 128, 128);
        g.setColor(0x090833);
        g.fillRect(14, top - 3, 100, entries.length * 12 + 4);
        for (int i = 0; i < entries.length; i++)
            GameScreen.drawText(GameScreen.menuLabels[entries[i]], 64, top + i * 12, g, 2, i == selected ? 0xffff00 : 1);
    }
}
