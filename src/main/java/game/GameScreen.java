/*
 * Runs the whole game as one full-screen canvas. A thread in run repaints at a fixed frame delay,
 * and paint switches on an integer state to draw the logo, the story pages, the loading bar,
 * menus, play, the continue countdown and the end screens. Code asks for a new state through
 * setNextState; changeState applies it only between frames, freeing or loading level data, sprites
 * and actors. Key events set bits in a shared keyState mask, which updateKeys turns into per-frame
 * presses that helpers consume. Data comes from indexed chunk files and from images of 4-bit
 * palette pixels, which are expanded into 16-bit ARGB4444 arrays whose last two entries hold width
 * and height.
 */
package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends FullCanvas implements Runnable
{
    /**
     * Minimum milliseconds per frame. run busy-waits until this much time has passed since the
     * frame started.
     */
    public static int frameDelay = 70;
    /**
     * Tick unit for timed screens. State 8 starts its counter at -delayUnit*10 and shows
     * stateTicks/delayUnit, so it counts down from 10 to 0. The credits page also ignores strikes
     * for this many ticks.
     */
    public static int delayUnit = 10;
    int state;
    /**
     * Current level, used to index backdropNames and levelNames and to pick the level chunks in
     * data.bin. advanceLevel moves it through 1..6.
     */
    static int level = -1;
    static int lives;
    static int coins;
    static int hitCount;
    static int credits;
    /**
     * In state 2 the HUD strip is drawn only while this is set, then it is cleared. Anything that
     * changes HUD values or exposes the screen sets it again.
     */
    static boolean hudDirty = true;
    /**
     * Picks which of two regions of sprite sheet 0 drawHud shows next to the lives count: negative
     * picks one, any other value the other.
     */
    static int blinkPhase = -1;
    static int stateTicks;
    static int subState;
    /**
     * Counted down once per scene frame by drawScene. When it reaches 0, Actor.exitReached is set
     * on every later frame. Any negative value, such as the -1 set by startLevel, disables it.
     */
    static int delayTimer = -1;
    /**
     * Index read by actorCost: 0 lowers enemy costs and raises kind 0's, 2 does the reverse, and
     * any other value, such as the default 1, leaves the base costs unchanged.
     */
    static int difficulty = 1;
    static boolean soundOn;
    static boolean vibrationOn;
    static boolean playing;
    static boolean introDone;
    static boolean loadPending;
    static boolean[] skills = { false, false, false };
    static GameScreen instance;
    static TileMap camera;
    static Actor player;
    static Actor hero;
    static Actor menuScene;
    static Actor menu;
    static Actor foreground;
    static Actor target = null;
    static Actor statusActor = null;
    static int actorCount;
    /**
     * Level actors in level-record order. tileActors cells hold indices into this array, and
     * findIdleActor treats runs of it as groups sized by actorGroupSizes.
     */
    static Actor actors[];
    static short tileWidth;
    static short tileHeight;
    static short tileIndex;
    static short cellCount;
    /**
     * tileCounts[i] is the number of actor indices stored in tileActors[i]. Both arrays have one
     * entry per grid cell and are filled by readLevelHeader.
     */
    static short tileCounts[];
    static byte tileActors[][];
    short logoImage[] = null;
    public static final byte spawnTypes[] = { 0, 2, 10, 11, 7 };
    public static final byte blockFrames[] = { 9, 8, 10, 2, 7 };
    Font font = null;
    /**
     * Mask of a key that was pressed and released within the same tick. updateKeys adds it back
     * once, so a tap shorter than a frame still counts as a press.
     */
    static int releasedKeys;
    static int keyPressTick = 0;
    static int lastKey = 0;
    static boolean running = true;
    int nextState;
    int prevState;
    public static int maxHealth = 5;
    static short spareFrames[] = null;
    /**
     * When set, drawText clips lines to the band from textTop to textBottom instead of the full
     * 128x128 screen. Callers set it just before drawing and clear it just after.
     */
    static boolean textboxMode = false;
    static int textTop;
    static int textBottom;
    static Font textFont = null;
    static String imagePath;
    static int paletteIndex;
    static int imageScaleW;
    static int imageScaleH;
    /**
     * Stage of the one image load that loadStep advances each frame: 0 idle, 1 open the stream, 2
     * read the header, palettes and packed pixels, 3 decode, 4 scale and store in sprites.
     */
    static int loadStage;
    static int packedWidth;
    static int packedHeight;
    static int loadingImageId;
    static DataInputStream loadStream;
    static short loadedImage[];
    static byte packedPixels[] = null;
    static short packedPalettes[][] = null;
    static byte levelData[];
    /**
     * The loading bar is (progressDone*progressScale)>>8 pixels wide. loadActors uses
     * 16384/actorCount, so all actors give 64, the frame width. loadTemplates uses 564, so 29
     * templates give 16356>>8 = 63.
     */
    static int progressScale = 0;
    static int progressDone = 0;
    /**
     * Byte records that loadActorFromTemplate passes to Actor.fromBytes. Row 0 serves template 25,
     * row 1 template 28 and row 2 template 9, and each row's first byte equals that id.
     */
    static final byte actorTemplates[][] = {
            { 25, 3, -1, 0, 75, 0, 66, 0, 0, 0, 0, 0 },
            { 28, 3, -1, 0, 120, 0, 60, 0, 0, 0, 0, 0 },
            { 9, 3, 33, 0, 65, 0, 65, 0, 0, 0, 0, 0 }
    };
    /**
     * Number of consecutive actors slots in each group. findIdleActor finds a group's first slot
     * by summing the sizes before it: group 13 starts at 29 and spans slots 29 and 30.
     */
    public static final byte actorGroupSizes[] = { 3, 3, 4, 3, 2, 1, 2, 0, 0, 5, 2, 2, 2, 2, 2 };
    static Random random = new Random();
    /**
     * One tone sound per chunk of sound.bin, filled by loadSounds from chunks 0 to 12.
     */
    public static Sound[] sounds = new Sound[13];
    public static final short difficultyValues[][] = { { 30, 50 }, { 70, 500 }, { 100, 1000 } };
    public static final String tutorialTexts[] = {
            "PRESS 2. 4. 6. 8&TO WALK",
            "PRESS 5 TO&STRIKE",
            "GET 10 RED BALLS&TO GAIN 1 LIFE",
            "STRIKE BOX, PRESS&5 TO GET ITEM",
            "KEEP 5 PRESSED TO&BLOCK",
            "GET YELLOW BALL&TO RESTORE LIFE",
            "PRESS 1 AND 3 TO&JUMP AND KICK",
            "GET BLUE BALL&GAIN A NEW SKILL&PRESS JUMP TWICE&TO DOUBLE JUMP",
            "NEW SKILL!&PRESS 2 AND THEN&5 TO PERFORM THE&BLOODY BALLERINA",
            "NEW SKILL!&PRESS 7 OR 9 TO&USE LOST JUDGEMENT",
            "GU...GU...",
            "AO...AO...",
            "IT'S TOO LATE.&THE CITY IS MINE.",
            "WOOOO..."
    };
    public static final String controlHelp[] = {
            "MOVE- 2. 4. 6. 8&STRIKE- 5&JUMP- 1 AND 3",
            "DOUBLE JUMP-&PRESS JUMP TWICE",
            "CONTRARY JUMP-&JUMP TO THE EDGE&OF SCREEN 1 OR 3",
            "BLOCK- KEEP 5&PRESSED",
            "COUNTERATTACK-&PRESS 5 AFTER BL-&OCKING AN ATTACK",
            "LOST JUDGEMENT-&7 OR 9",
            "PRESS 2 AND THEN&5 TO PERFORM THE&BLOODY BALLERINA",
            "KICK OF FURIES-&PRESS 5 WHEN&LYING DOWN"
    };
    public static final String levelNames[] = {
            "LEVEL 0& BJ",
            "LEVEL 1& WENCESLAS SQUARE",
            "LEVEL 2& THE ROYAL MILE",
            "LEVEL 3& VLTAVA SEWER",
            "LEVEL 4& ST. VITUS SEWER",
            "LEVEL 5& SMICHOV CEMETERY",
            "LEVEL 6& OLSANKE CEMETERY"
    };
    public static final String menuLabels[] = { "NEW GAME", "CONTINUE", "SOUND : ON", "SOUND : OFF", "VIB : ON", "VIB : OFF",
            "HIGH SCORES", "EXIT", "MAIN MENU", "RESUME", "CONTROLS", "ABOUT", "EASY", "NORMAL", "HARD" };
    static final int spriteSizes[] = { 4, 32 };
    public static final int controlPageCount = controlHelp.length;
    /**
     * Holds the active actors of the current cell for one frame. They are sorted by depth and
     * drawn in order, at most 30 per frame.
     */
    static Actor drawQueue[] = new Actor[30];
    public static int drawCount = 0;
    /**
     * Full health for each actor kind, indexed by kind. actorCost scales it by difficulty and
     * variant.
     */
    static final byte baseCosts[] = { 30, 10, 45, 0, 1, 0, 0, 0, 1, 1, 0, 0, 20, 0, 0, 0, 50, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    static final byte typeWeights[] = { 1, 1, 1, 100, 1, 2, 8, 1, 1, 1, 2, 2, 2, 100, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 100, 1, 1 };
    /**
     * One image per template id, 10 slots. Slot 0 survives unloadLevel, which clears slots 1 and
     * up, so it holds the shared HUD and screen graphics. Slot 9 holds menuScene's sheet.
     */
    static short sprites[][] = null;
    /**
     * Palette index last loaded into each sprites slot. queueImageLoad skips a reload when the
     * requested palette already matches.
     */
    public static byte spritePalettes[] = null;
    /**
     * Backdrop tile image for each level index; loadLevel passes it to loadSpriteByName.
     */
    final String backdropNames[] = { "street", "street", "street", "sewer", "sewer", "churchyard", "churchyard" };
    public static int keyState = 0;
    public static int prevKeyState = 0;
    public static int pressedKeys = 0;
    public static final int scoreSteps[] = { 10, 20, 30, 40, 50, 60, 70, 80 };
    public static int comboCount = 0;

    /**
     * Sets instance before anything else, because static loaders call instance.repaint to show
     * progress. The first changeState call in run then switches to logo state 16.
     */
    public GameScreen()
    {
        instance = this;
        initSettings();
        setNextState(16);
        sprites = new short[10][];
        spritePalettes = new byte[10];
        random.setSeed(System.currentTimeMillis());
    }

    /**
     * Defaults for a fresh program: sound and vibration on, not playing, then a new session.
     */
    void initSettings()
    {
        playing = false;
        soundOn = true;
        vibrationOn = true;
        resetSession();
    }

    /**
     * Starts a new game from level 1 with default counters, no learned skills and 5 credits.
     */
    void resetSession()
    {
        level = 1;
        resetCounters();
        introDone = false;
        loadPending = false;
        for (int i = 0; i < skills.length; i++)
            skills[i] = false;

        credits = 5;
    }

    /**
     * Resets per-life counters. The continue screen calls this on its own, so level and skills are
     * kept.
     */
    void resetCounters()
    {
        lives = 2;
        coins = 0;
        hitCount = 0;
        comboCount = 0;
    }

    /**
     * Moves to the next level and picks the next state. Example: from level 4 the next is 5, which
     * shows story state 14 first; from level 6 the next is 7, above 6, so the ending (state 5)
     * starts and level stays 6. Other levels go straight to loading state 6.
     */
    void advanceLevel()
    {
        int next = level + 1;
        if (next > 6)
        {
            setNextState(5);
            return;
        }
        if (next == 5)
        {
            level = next;
            setNextState(14);
            return;
        }
        level = next;
        setNextState(6);
    }

    /**
     * True if key 5 (mask 32) or the right soft key (mask 128) was newly pressed this frame. A
     * true result consumes every pressed key, so later checks in the same frame see nothing.
     */
    static boolean strikePressed()
    {
        boolean p = (pressedKeys & 32) != 0 || (pressedKeys & 128) != 0;
        if (p)
            consumeKeys();

        return p;
    }

    /**
     * Jump is key 1 (mask 4096) or key 3 (mask 16). Like the other helpers, a hit consumes all
     * presses of this frame.
     */
    static boolean jumpPressed()
    {
        boolean p = (pressedKeys & 4096) != 0 || (pressedKeys & 16) != 0;
        if (p)
            consumeKeys();

        return p;
    }

    /**
     * Only the right soft key (mask 128) counts. Key 5 does not, unlike strikePressed.
     */
    static boolean selectPressed()
    {
        boolean p = (pressedKeys & 128) != 0;
        if (p)
        {
            consumeKeys();
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Masks 1 and 4 come from key 4 and from key 2 or the up arrow, as mapped in keyToMask.
     */
    static boolean upLeftPressed()
    {
        boolean p = (pressedKeys & 1) != 0 || (pressedKeys & 4) != 0;
        if (p)
            consumeKeys();

        return p;
    }

    /**
     * Masks 2 and 8 come from key 6 and from key 8 or the down arrow.
     */
    static boolean downRightPressed()
    {
        boolean p = (pressedKeys & 2) != 0 || (pressedKeys & 8) != 0;
        if (p)
            consumeKeys();

        return p;
    }

    /**
     * Draws the top status strip: lives, health bar, coins and the held item with its count. The
     * bar is hero.health*45/actorCost(hero) pixels over a 45-pixel red base, so 15 of 30 health
     * gives 22 yellow pixels.
     */
    void drawHud(Graphics g)
    {
        fillScreen(g, 0);
        if (blinkPhase < 0)
            drawSprite(sprites[0], 56, 133, 9, 10, 1, 4, g, 20);
        else
            drawSprite(sprites[0], 65, 133, 9, 10, 1, 4, g, 20);
        drawText(Integer.toString(lives), 13, 4, g, 0, 1);
        g.setColor(255, 0, 0);
        g.fillRect(21, 5, 45, 5);
        int health = (hero.health * 45) / actorCost(hero);
        g.setColor(255, 255, 84);
        g.fillRect(21, 5, health, 5);
        g.setColor(0, 0, 0);
        g.drawRect(21, 5, 45, 5);
        drawText(padNumber(coins, 2), 113, 4, g, 0, 1);
        drawSprite(sprites[0], 22, 113, 7, 7, 104, 5, g, 20);
        // A negative itemType means no item. Type 1 has no icon here and no count, while types 0,
        // 2 and 3 show an icon and a two-digit count.
        if (Actor.itemType >= 0)
        {
            switch (Actor.itemType)
            {
                case 0:
                    drawSprite(sprites[0], 41, 82, 14, 6, 69, 5, g, 20);
                    break;

                case 2:
                    drawSprite(sprites[0], 42, 76, 18, 6, 69, 5, g, 20);
                    break;

                case 3:
                    drawSprite(sprites[0], 106, 117, 7, 12, 77, 1, g, 20);
                    break;
            }
            if (Actor.itemType != 1)
                drawText(padNumber(Actor.itemCount, 2), 87, 4, g, 0, 1);
        }
    }

    /**
     * The caller has already translated the graphics 16 pixels down, so the map and actors are
     * drawn below the HUD. The camera follows its target before painting, so actors are culled
     * against the updated scroll.
     */
    void drawScene(Graphics g)
    {
        camera.followTarget();
        camera.paint(g);
        drawActorsInTile(camera.getScrollX(), camera.getScrollY(), 128, 96, g);
        // The exit timer runs only while the scene is drawn, so it pauses on other screens.
        if (delayTimer > 0)
            delayTimer--;
        else
        if (delayTimer == 0)
            Actor.exitReached = true;
    }

    /**
     * Menu background: the animated menuScene actor over a dark fill, with a 16-pixel black band
     * at the bottom for the notice line.
     */
    void drawLogo(Graphics g)
    {
        fillScreen(g, 0x200504);
        menuScene.tick();
        menuScene.updateView();
        menuScene.draw(0, 0, 128, 128, g);
        g.setClip(0, 112, 128, 16);
        g.setColor(0);
        g.fillRect(0, 112, 128, 16);
        // The font is created once, on first use, and kept in the field.
        if (font == null)
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        g.setFont(font);
        g.setColor(0xffffff);
        g.drawString("2003 \251 Northwind", 64, 112, 17);
    }

    /**
     * Safe to call before the menu actor exists; the startup state only creates it in changeState
     * case 13.
     */
    void drawMenu(Graphics g)
    {
        if (menu == null)
            return;
        menu.tick();
        menu.updateView();
        menu.draw(0, 0, 128, 96, g);
    }

    /**
     * Scrolls a multi-line text up 2 pixels per tick, starting at y 113 and clipped to the band
     * from 20 to 108. It returns true once the last line has moved above y 23, which callers treat
     * as the end of the page.
     */
    boolean drawTextBox(Graphics g, String s, int color)
    {
        textboxMode = true;
        textTop = 20;
        textBottom = 108;
        boolean flag = drawText(s, 5, 113 - stateTicks * 2, g, 2, color);
        textboxMode = false;
        return flag;
    }

    /**
     * Called once per frame through run's serviceRepaints. Every exception is swallowed, so a
     * failed frame is simply skipped.
     */
    public void paint(Graphics g)
    {
        try
        {
        // Each frame moves any queued image load one stage forward, spreading the work over
        // several frames.
        loadStep();
        updateKeys(keyState);
        // stateTicks counts frames since the last state change; many screens ignore strikes until
        // it passes a threshold.
        stateTicks++;
        switch (state)
        {
        default:
            break;

        case 4:
            switch (subState)
            {
            // Sub-screen 0 shows the title line and ignores strikes for the first 15 ticks, so the
            // press that opened it can't skip it.
            case 0:
                if (stateTicks > 15 && strikePressed())
                {
                    subState = 1;
                    stateTicks = 0;
                }
                fillScreen(g, 0);
                g.setColor(255, 255, 255);
                g.drawString("PRAGUE 1850", 64, 64, 33);
                break;

            case 1:
                clearBackground(g);
                boolean finished = drawTextBox(g, "AFTER MANY YEARS&STUDYING ABROAD,&JACK SPADE&RETURNS TO&PRAGUE WITH&HIS YOUNG BRIDE.&OF HIS CZECH&CHILDHOOD, HE HAS&ONLY A VAGUE&MEMORY AND THE&NIGHTMARES THAT&NOW BEDEVIL HIS&SLUMBER. ONE NIGHT&HE AWAKES TO FIND&THAT HIS WIFE IS&NO LONGER BY HIS&SIDE. GUIDED BY&INTUITION, HE&VENTURES THROUGH&THE DARK LABYRIN-&TH OF STREETS -&ONLY TO REALIZE&THAT THE CITY IS&SWARMING WITH&LOATHSOME&CREATURES ...&", 1);
                // The page ends either on a strike after 10 ticks or when the text has scrolled
                // out, and then the first level loads.
                if ((stateTicks > 10 && strikePressed()) || (finished))
                    setNextState(6);
                break;
            }
            break;

        case 0:
            drawLogo(g);
            drawMenu(g);
            break;

        case 16:
            switch (subState)
            {
            default:
                break;

            case 0:
                // The logo stays for 80 ticks or until a strike.
                if (strikePressed() || stateTicks > 80)
                {
                    subState++;
                    stateTicks = 0;
                }
                if (logoImage != null)
                {
                    fillScreen(g, 0xffffff);
                    g.setClip(0, 0, 128, 128);
                    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                    // The image array's last two entries hold width and height. The image is
                    // centred: a 64-wide logo is drawn at x (128-64)/2 = 32.
                    short w = logoImage[logoImage.length - 2];
                    short h = logoImage[logoImage.length - 1];
                    dg.drawPixels(logoImage, true, 0, w, (128 - w) / 2, (128 - h) / 2, w, h,
                            0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                }
                break;

            case 1:
                if (logoImage != null)
                {
                    // Drops the logo image before the next screen so the memory can be reclaimed.
                    logoImage = null;
                    System.gc();
                }
                fillScreen(g, 0);
                textboxMode = true;
                textTop = 20;
                textBottom = 113;
                // This text scrolls 3 pixels per tick, faster than drawTextBox's 2. Startup
                // loading (state 13) begins when it scrolls out or on a strike.
                boolean complete16 = drawText("\251 2003 NORTHWIND.&ALL RIGHTS&RESERVED.&&NORTHWIND AND THE&NORTHWIND LOGO&ARE REGISTERED&TRADEMARKS OF&NORTHWIND.&&NIGHTMARE&CREATURES IS A&TRADEMARK OF&ORCHARD&INTERACTIVE&IN THE US AND OR&OTHER COUNTRIES.&", 10, 113 - stateTicks * 3, g, 2, 1);
                textboxMode = false;
                if (strikePressed() || complete16)
                    setNextState(13);
                break;
            }
            break;

        case 13:
        case 6:
            clearBackground(g);
            // State 13 (startup) and state 6 (level) share this screen. It is redrawn by the
            // repaint calls inside loadTemplates and loadActors while changeState is still
            // running.
            drawOutlinedText(g, 255, 17, 0, "LOADING", 0, 0, 0, 64, 55, 17);
            g.setColor(255, 255, 0);
            // Progress bar inside a 64-pixel frame; see progressScale for the width formula.
            g.fillRect(32, 69, progressDone * progressScale >> 8, 6);
            g.setColor(255, 17, 0);
            g.drawRect(32, 69, 64, 6);
            break;

        case 2:
            // The HUD strips are redrawn only when flagged, to save time during play.
            if (hudDirty)
            {
                g.setColor(0);
                int clipWidth = getWidth();
                g.setClip(0, 0, clipWidth, getHeight());
                g.fillRect(0, 0, clipWidth, 16);
                g.fillRect(0, 144, clipWidth, 16);
                drawHud(g);
                hudDirty = false;
            }
            // The scene is drawn with its origin 16 pixels down. The translation is then fully
            // undone by subtracting the current translate, whatever it has built up to.
            g.translate(0, 16);
            drawScene(g);
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, 128, 128);
            g.setColor(0);
            g.drawLine(0, 112, 128, 112);
            drawMenu(g);
            break;

        case 8:
            // Continue screen. The left soft key (512) means NO, and the right soft key (128)
            // means YES, which revives the hero on the current level without reloading it.
            if ((pressedKeys & 512) != 0)
                setNextState(15);
            else
            if ((pressedKeys & 128) != 0)
            {
                resetCounters();
                resetHero();
                hero.setAction(12);
                // changeState sees prevState 8 and skips startLevel, so the level and its actors
                // stay as they were.
                setNextState(2);
                break;
            }
            // stateTicks starts at -100 with delayUnit 10, so -countdown shows 10 down to 0. When
            // stateTicks becomes positive the game ends in state 15.
            int countdown = stateTicks / delayUnit;
            if (stateTicks > 0)
                setNextState(15);
            String countdownText = Integer.toString(-countdown);
            fillScreen(g, 0);
            drawOutlinedText(g, 255, 17, 0, "CONTINUE", 0, 0, 0, 64, 20, 17);
            drawOutlinedText(g, 255, 255, 0, countdownText, 0, 0, 0, 64, 40, 17);
            drawText("YES", 124, 113, g, 1, 1);
            drawText("NO", 4, 113, g, 0, 1);
            drawText((new StringBuffer()).append("CREDITS ").append(credits).toString(), 64, 113, g, 2, 1);
            drawSprite(sprites[0], 76, 58, 36, 15, 50, 70, g, 20);
            break;

        // Ending text on a white background; after it, or a strike after 15 ticks, the credits
        // page follows.
        case 5:
            fillScreen(g, 0xffffff);
            boolean complete5 = drawTextBox(g, "AS JACK THRUSTS&HIS SWORD ONE&LAST TIME INTO&THE SORCERER'S&LIFELESS BODY, HE&IS SUFFUSED WITH&A DEEP SENSE OF&CALM. HIS BEL-&OVED'S SOUL NOW&RESTS IN PEACE.&PRAGUE GLOWS WITH&THE FIRST MORNING&RAYS. AND HE,JACK&SPADE, HAS SAVED&THE CITY FROM&DOOM!", 0x2222aa);
            if ((stateTicks > 15 && strikePressed()) || (complete5))
                setNextState(12);
            break;

        case 15:
            // Game-over screen; a strike returns to the main menu (state 0).
            if (strikePressed())
                setNextState(0);
            clearBackground(g);
            drawOutlinedText(g, 255, 17, 0, "YOU DIED", 255, 255, 255, 64, 64, 33);
            break;

        case 11:
            // Controls pages. A strike after 3 ticks turns to the next page, clamped at the last
            // one. The left soft key leaves.
            if (stateTicks > 3 && strikePressed())
            {
                consumeKeys();
                subState++;
                stateTicks = 0;
                if (subState > controlPageCount - 1)
                    subState = controlPageCount - 1;
            } else
            if ((pressedKeys & 512) != 0)
            {
                player.targetX = 0;
                player.targetY = 0;
                // When resuming play, state and nextState are set directly, so changeState does
                // not run and nothing is reset or unloaded.
                if (playing)
                {
                    hudDirty = true;
                    state = nextState = 2;
                    menu.setFlag(true);
                    menu.setState((byte)1);
                    break;
                }
                setNextState(0);
                break;
            }
            if (playing)
            {
                // While playing, the player's target follows the camera scroll shifted left by 8
                // bits (times 256).
                player.targetY = camera.getScrollY() << 8;
                player.targetX = camera.getScrollX() << 8;
            }
            clearBackground(g);
            drawText("CONTROLS", 10, 35, g, 2, 1);
            drawText(controlHelp[subState], 10, 55, g, 2, 1);
            break;

        case 12:
            clearBackground(g);
            boolean complete12 = drawTextBox(g, "INFO AND SUPPORT&WWW.NORTHWIND.EXAMPLE&&SUPPORT@&NORTHWIND.EXAMPLE&&VERSION 1.2.1&&&CREDITS&&PROJECT MANAGER&MARA VELLINI&TOM ASHBY&&GAME DESIGN&TOM ASHBY&&GRAPHICS&ELLA MORROW&KEN DALE&RAY OSTEN&NINA PORTE&&ANIMATION&TOM ASHBY&&PROGRAM&OWEN LARK&LEO BRANT&&TEST&IVY CROSS&SAM WELDON&ADA FINCH&PIERRE-ALAIN&DUMONT&GREG HOLLIS&PAUL MERCER&HUGO TAVERNE&MARC-ANDRE&FONTAINE&&SOUND&LUC RENARD&&STORY&MARA VELLINI&&DESIGN DIRECTION&VICTOR HALE&&ART DIRECTION&FELIX MARSH&&STUDIO MANAGER&DAN WHITLOW&&PRODUCTION MANAGER&OSCAR PELL&&&&2003 \251NORTHWIND", 1);
            if ((stateTicks > delayUnit && strikePressed()) || (complete12))
                setNextState(0);
            break;

        // Story page shown before level 5; afterwards that level loads.
        case 14:
            clearBackground(g);
            boolean complete14 = drawTextBox(g, "WHEN HE TRIES TO&KILL ONE OF THE&MONSTERS,IT TAKES&ON THE APPEARANCE&OF HIS WIFE.&SUDDENLY, HIS&REPRESSED&MEMORIES BURST TO&THE SURFACE. AS A&CHILD, HE WAS&CAPTURED AND USED&AS A GUINEA-PIG.&HIS WIFE SUFFERED&THE SAME FATE.BUT&WHILE SHE DIED,HE&SURVIVED AND&MANAGED TO ESCAPE&\"ALAS,\" SHE SAYS,&\"I AM BUT A TOOL&IN THE DEVIL'S&HANDS. YOU TOO&RISK BECOMING ONE&OF HIS SLAVES.SET&US BOTH FREE, AND&SAVE PRAGUE!\"", 1);
            if ((stateTicks > 20 && strikePressed()) || (complete14))
                setNextState(6);
            break;

        case 7:
            // Any new key press leaves the level summary and moves on through advanceLevel.
            if (pressedKeys != 0)
            {
                consumeKeys();
                advanceLevel();
            }
            clearBackground(g);
            drawSprite(sprites[0], 84, 0, 29, 29, 27, 54, g, 20);
            drawText("CONGRATULATIONS", 10, 30, g, 2, 1);
            drawSprite(sprites[0], 22, 113, 7, 7, 68, 50, g, 20);
            drawSprite(sprites[0], 29, 113, 7, 7, 68, 62, g, 20);
            drawSprite(sprites[0], 56, 133, 8, 10, 68, 74, g, 20);
            drawText(padNumber(coins, 2), 82, 50, g, 0, 1);
            drawText(padNumber(hitCount, 2), 82, 62, g, 0, 1);
            drawText(padNumber(lives, 2), 82, 74, g, 0, 1);
            break;
        }
        int cursorX = 121;
        int cursorY = 123;
        // The bottom-right arrow bobs one pixel, toggling every 4 ticks. It stays still only in
        // state 2 when not playing.
        if (state != 2 || playing)
            cursorY -= (stateTicks / 4) % 2;
        // Loading, logo, continue and controls screens don't show the general arrow; the controls
        // screen draws its own arrows and labels below.
        if (state != 6 && state != 13 && state != 16 && state != 8 && state != 11)
        {
            g.setClip(0, 0, 128, 128);
            DirectUtils.getDirectGraphics(g).fillTriangle(cursorX, cursorY, cursorX - 3, cursorY - 3, cursorX + 3, cursorY - 3, -8409859);
        }
        if (state == 11)
        {
            g.setClip(0, 0, 128, 128);
            // The NEXT arrow and label are hidden on the last controls page, where a strike no
            // longer turns the page.
            if (subState < controlPageCount - 1)
                DirectUtils.getDirectGraphics(g).fillTriangle(cursorX, cursorY, cursorX - 3, cursorY - 3, cursorX + 3, cursorY - 3, -8409859);
            int backX = 5;
            DirectUtils.getDirectGraphics(g).fillTriangle(backX, cursorY, backX - 3, cursorY - 3, backX + 3, cursorY - 3, -8409859);
            int backY = 117;
            drawText("BACK", 11, backY, g, 0, 1);
            if (subState < controlPageCount - 1)
                drawText("NEXT", 118, backY, g, 1, 1);
        }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * A key counts as pressed on the frame its bit turns on; held keys don't repeat. Example: prev
     * 0b0100, now 0b0110 gives pressed 0b0010. Quick taps saved in releasedKeys are added once and
     * then cleared.
     */
    public static void updateKeys(int keyState)
    {
        pressedKeys = (~prevKeyState) & keyState;
        if (releasedKeys != 0)
        {
            pressedKeys |= releasedKeys;
            releasedKeys = 0;
        }
        prevKeyState = keyState;
    }

    /**
     * Marks this frame's presses as already held, so they stop counting until the key is released
     * and pressed again.
     */
    static void consumeKeys()
    {
        prevKeyState |= pressedKeys;
        pressedKeys = 0;
    }

    /**
     * Maps a device key code to the bit the game uses. Unmapped keys give 0 and are ignored by the
     * key handlers. Keys 7 and 9 share mask 64.
     */
    int keyToMask(int keyCode)
    {
        int mask = 0;
        switch (keyCode)
        {
        case KEY_SOFTKEY2:
            mask = 128;
            break;

        case KEY_SOFTKEY1:
            mask = 512;
            break;

        case KEY_DOWN_ARROW:
        case KEY_NUM8:
            mask = 8;
            break;

        case KEY_UP_ARROW:
        case KEY_NUM2:
            mask = 4;
            break;

        case KEY_POUND:
            mask = 256;
            break;

        case KEY_STAR:
            mask = 1024;
            break;

        case KEY_NUM0:
            mask = 2048;
            break;

        case KEY_NUM1:
            mask = 4096;
            break;

        case KEY_NUM3:
            mask = 16;
            break;

        case KEY_NUM4:
            mask = 1;
            break;

        case KEY_NUM5:
            mask = 32;
            break;

        case KEY_NUM6:
            mask = 2;
            break;

        case KEY_NUM7:
        case KEY_NUM9:
            mask = 64;
            break;
        }
        return mask;
    }

    /**
     * Runs on the event thread and only sets bits in keyState; paint turns them into presses on
     * the next frame.
     */
    protected void keyPressed(int keyCode)
    {
        int mask = keyToMask(keyCode);
        if (mask != 0)
        {
            keyState |= mask;
            keyPressTick = stateTicks;
            lastKey = mask;
        }
    }

    protected void keyReleased(int keyCode)
    {
        int mask = keyToMask(keyCode);
        if (mask != 0)
        {
            keyState &= ~mask;
            // If the key goes up in the same tick it went down, paint would never see its bit set,
            // so it is kept in releasedKeys for updateKeys.
            if (keyPressTick == stateTicks && lastKey == mask)
                releasedKeys = mask;
        }
    }

    /**
     * Losing the display asks the game logic to pause, but only while playing is false.
     */
    protected void hideNotify()
    {
        if (!playing)
            Actor.pauseRequested = true;
    }

    /**
     * Clears all key state so keys held while the canvas was hidden neither stay stuck nor fire on
     * return.
     */
    protected void showNotify()
    {
        hudDirty = true;
        GameScreen.prevKeyState = 0;
        pressedKeys = 0;
        releasedKeys = 0;
        keyState = 0;
    }

    /**
     * Main loop: paint a frame, apply any pending state change, then busy-wait (yielding) until
     * frameDelay ms have passed since the frame started. When running becomes false, the app is
     * destroyed. Exceptions end the loop silently.
     */
    public void run()
    {
        try
        {
        while (running)
        {
            long endTime = System.currentTimeMillis() + frameDelay;
            repaint();
            serviceRepaints();
            if (state != nextState)
                changeState();
            while (endTime > System.currentTimeMillis()) 
                Thread.yield();
        }
        NC_MIDlet.instance.destroyApp(false);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Applies nextState. Tick and sub-state counters restart at 0. Loads done here repaint with
     * the new state already set, so the loading screen shows progress.
     */
    void changeState()
    {
        prevState = state;
        state = nextState;
        stateTicks = subState = 0;
        if (player != null)
            player.setState((byte)0);
        // Entering play or level loading frees the menu background and its sprite slot 9. Every
        // state other than controls (11) and continue (8) unloads the level, so those two can
        // return to play intact.
        if (state == 2 || state == 6)
        {
            if (menuScene != null)
            {
                sprites[9] = null;
                menuScene = null;
                System.gc();
            }
        } else
        if (state != 11 && state != 8)
            unloadLevel();
        switch (state)
        {
        case 0:
            menuScene = loadActorFromTemplate((byte)25);
            break;

        case 4:
        case 14:
            player.setState((byte)1);
            break;

        case 15:
            player.setState((byte)1);
            break;

        case 6:
            // Loads the level, then asks for state 2, which will run startLevel.
            unloadLevel();
            loadLevel(level);
            setNextState(2);
            break;

        case 2:
            if (prevState != 8)
                startLevel();
            hudDirty = true;
            break;
            
        case 8:
            // Starts the continue countdown at -delayUnit*10 ticks; paint moves to state 15 once
            // it rises above 0.
            stateTicks = -delayUnit * 10;
            break;

        // One-time startup load. loadTemplates parses the 29 template chunks and drives the
        // LOADING bar.
        case 13:
            menu = loadActorFromTemplate((byte)28);
            player = loadActorFromTemplate((byte)9);
            statusActor = loadActorFromTemplate((byte)9);
            statusActor.release();
            loadTemplates("/data.bin");
            loadSounds();
            setNextState(0);
            playSound(11);
            break;

        case 16:
            // Loaded unscaled; state 16's paint draws it centred until it is dropped in sub-screen
            // 1.
            logoImage = loadSpriteByName("gameloft", -1);
            break;
        }
        // Collects garbage after every transition, since most of them drop large arrays.
        System.gc();
    }

    /**
     * Prepares a freshly loaded level: hero at full health with no item, camera following the
     * hero, exit flag cleared. A free actor from group 13 is labelled with the level name, given
     * health 35 and set to state 1.
     */
    void startLevel()
    {
        delayTimer = -1;
        resetHero();
        camera.target = hero;
        Actor.exitReached = false;
        foreground = null;
        Actor actor = findIdleActor(13);
        if (actor != null)
        {
            actor.label = levelNames[level];
            actor.health = 35;
            actor.setState((byte)1);
        }
        playSound(4);
    }

    /**
     * Full health is actorCost(hero), the same value drawHud uses as the bar's 100%.
     */
    static void resetHero()
    {
        Actor.itemType = -1;
        Actor.itemCount = 0;
        hudDirty = true;
        hero.health = actorCost(hero);
    }

    /**
     * Consumes this frame's presses so the key that caused the change does not also act on the new
     * screen.
     */
    void setNextState(int state)
    {
        nextState = state;
        consumeKeys();
    }

    static boolean drawText(String text, int x, int y, Graphics g, int align, int color)
    {
        int start = 0;
        int i = 0;
        int ly = y;
        while (true)
        {
            // Scans to the next '&' or the end. A trailing '&' adds no empty line, because the
            // method returns once i reaches the length; "&&" inside gives an empty line.
            if (i < text.length() && text.charAt(i) != '&')
            {
                i++;
                continue;
            }
            String line = text.substring(start, i);
            if (0 <= ly && ly <= 128)
            {
                if (textFont == null)
                    textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                if (textboxMode)
                    g.setClip(0, textTop, 128, textBottom - textTop);
                else
                    g.setClip(0, 0, 128, 128);
                g.setColor(color != 1 ? color : 0x88acfd);
                g.setFont(textFont);
                if (align == 2)
                    g.drawString(line, 64, ly, 17);
                else
                if (align == 1)
                    g.drawString(line, x, ly, 24);
                else
                    g.drawString(line, x, ly, 20);
            }
            ly += 12;
            start = ++i;
            if (i >= text.length())
                return ly < 23;
        }
    }

    void fillScreen(Graphics g, int color)
    {
        g.setClip(0, 0, 128, 128);
        g.setColor(color);
        g.fillRect(0, 0, 128, 128);
    }

    void clearBackground(Graphics g)
    {
        fillScreen(g, 0x090833);
    }

    static void placeholder(int value)
    {
    }

    /**
     * Draws text four times in the second colour, offset one pixel left, right, up and down, then
     * once on top in the first colour, which outlines it.
     */
    public static void drawOutlinedText(Graphics g, int colorRed, int colorGreen, int colorBlue, String text, int colorRed2,
            int colorGreen2, int colorBlue2, int x, int y, int anchor)
    {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setClip(0, 0, 128, 128);
        g.setFont(font);
        g.setColor(colorRed2, colorGreen2, colorBlue2);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(colorRed, colorGreen, colorBlue);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws the width x height region of a sheet whose top-left is (originX, originY) at (targetX,
     * targetY). The whole sheet is offset so the region lands there, and the clip hides the rest.
     * A negative target shrinks the clip instead of moving it; the clip ends reset to the 128x96
     * play area.
     */
    public static void drawSprite(short sprite[], int originX, int originY, int width, int height, int targetX, int targetY,
            Graphics g, int offset)
    {
        int clipX = targetX;
        int clipY = targetY;
        int clipWidth = width;
        int clipHeight = height;
        if (targetX < 0)
        {
            clipX = 0;
            clipWidth += targetX;
        }
        if (targetY < 0)
        {
            clipY = 0;
            clipHeight += targetY;
        }
        if (clipWidth > 0 && clipHeight > 0)
        {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            short sw = sprite[sprite.length - 2];
            dg.drawPixels(sprite, true, 0, sw, targetX - originX, targetY - originY, sw, sprite[sprite.length - 1],
                    0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            g.setClip(0, 0, 128, 96);
        }
    }

    /**
     * Reads an image file in one go: four shorts (palette rows, palette columns, width, height),
     * the palette table, then pixels packed two per byte. (w*h+1)/2 rounds up, so an odd pixel
     * count still gets its last nibble. Returns null on any error.
     */
    static short[] readSprite(String path, int paletteIdx, int scaleW, int scaleH)
    {
        try
        {
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(
                    (new StringBuffer()).append(path).append(".bin").toString()));
            int paletteRows = stream.readShort();
            int paletteCols = stream.readShort();
            short imgW = stream.readShort();
            short imgH = stream.readShort();
            short palettes[][] = new short[paletteRows][paletteCols];
            for (int i = 0; i < paletteRows; i++)
                for (int j = 0; j < paletteCols; j++)
                    palettes[i][j] = stream.readShort();

            byte pixelData[] = new byte[(imgW * imgH + 1) / 2];
            stream.read(pixelData);
            stream.close();
            return decodePixels(imgW, imgH, scaleW, scaleH, pixelData, palettes, paletteIdx);
        }
        catch (Exception exception)
        {
            return null;
        }
    }

    /**
     * Nearest-neighbour resize in place, where 256 means 1.0. Rows must already use the output
     * width as stride, which decodePixels provides. Filling from the last pixel backwards keeps
     * source pixels unread-over when enlarging. Example: width 40 at 410 gives 40*410/256 = 64,
     * and output x 63 reads source x (63*256+205)/410 = 39.
     */
    static void scaleSprite(short sprite[], int scaleW, int scaleH)
    {
        if (scaleW == 256 && scaleH == 256)
            return;
        int outW = (sprite[sprite.length - 2] * scaleW) / 256;
        int outH = (sprite[sprite.length - 1] * scaleH) / 256;
        sprite[sprite.length - 2] = (short)outW;
        sprite[sprite.length - 1] = (short)outH;
        int outPos = outH * outW;
        int inPos = 0;
        int half = scaleW / 2;
        int halfH = scaleH / 2;
        for (int y = outH - 1; y >= 0; y--)
        {
            inPos = (((y << 8) + halfH) / scaleH) * outW;
            for (int x = outW - 1; x >= 0; x--)
            {
                outPos--;
                sprite[outPos] = sprite[inPos + (((x << 8) + half) / scaleW)];
            }
        }
    }

    /**
     * Picks the scale for an image by name: 410 for img9, 256 (unscaled) for the logo shown in
     * state 16, and 308 for everything else, so a 40-wide image becomes 40*308/256 = 48.
     */
    static short[] loadSpriteByName(String name, int templateId)
    {
        if (name.indexOf("img9") != -1)
            return loadScaledSprite(name, 0, 410, 410, templateId);
        if (name.indexOf("gameloft") != -1)
            return loadScaledSprite(name, 0, 256, 256, templateId);
        else
            return loadScaledSprite(name, 0, 308, 308, templateId);
    }

    /**
     * Queues an image for loadStep to load over the next frames instead of loading it now. It does
     * nothing while another load is running, or when the slot already records the requested
     * palette. The slot is emptied at once, so it draws nothing until stage 4 completes.
     */
    static void queueImageLoad(int index, int paletteIdx, int scaleW, int scaleH)
    {
        byte templateId = Actor.templates[index].templateId;
        if (loadStage != 0)
        {
            return;
        } else
        {
            if (paletteIdx == spritePalettes[templateId])
                return;
            sprites[templateId] = null;
            System.gc();
            paletteIndex = paletteIdx;
            imagePath = (new StringBuffer()).append("/img").append(templateId).toString();
            spritePalettes[templateId] = (byte)paletteIdx;
            imageScaleW = scaleW;
            imageScaleH = scaleH;
            loadingImageId = templateId;
            loadStage = 1;
            return;
        }
    }

    /**
     * Expands 4-bit pixels, high nibble first, through one palette row into ARGB4444 shorts. The
     * array is sized for the scaled output and each source row is padded to the output width,
     * ready for scaleSprite. The trailing entries hold the source size, which scaleSprite replaces
     * with the scaled size, so the two must be used together.
     */
    static short[] decodePixels(int srcW, int srcH, int scaleW, int scaleH, byte pixelData[], short palettes[][], int paletteIdx)
    {
        int outW = (srcW * scaleW) / 256;
        int outH = (srcH * scaleH) / 256;
        short sprite[] = new short[2 + (outW * outH)];
        int inPos = 0;
        int outPos = 0;
        for (int y = 0; y < srcH; y++)
        {
            for (int x = 0; x < srcW; x++)
            {
                int color;
                if (inPos % 2 == 0)
                    color = (pixelData[inPos / 2] & 0xf0) >> 4;
                else
                    color = pixelData[inPos / 2] & 0xf;
                sprite[outPos] = palettes[paletteIdx][color];
                outPos++;
                inPos++;
            }

            outPos += outW - srcW;
        }

        sprite[sprite.length - 2] = (short)srcW;
        sprite[sprite.length - 1] = (short)srcH;
        return sprite;
    }

    /**
     * Advances the queued image load by one stage per call; see loadStage. An exception is
     * swallowed before the stage counter moves.
     */
    static void loadStep()
    {
        try
        {
        switch (loadStage)
        {
        case 0:
        default:
            break;
            
        case 1:
            loadStream = new DataInputStream(imagePath.getClass().getResourceAsStream(
                    (new StringBuffer()).append(imagePath).append(".bin").toString()));
            loadStage++;
            break;

        case 2:
            packedWidth = packedHeight = 0;
            int paletteRows = loadStream.readShort();
            int paletteCols = loadStream.readShort();
            packedWidth = loadStream.readShort();
            packedHeight = loadStream.readShort();
            packedPalettes = new short[paletteRows][paletteCols];
            for (int i = 0; i < paletteRows; i++)
                for (int j = 0; j < paletteCols; j++)
                    packedPalettes[i][j] = loadStream.readShort();

            // Rounds up so an odd pixel count still gets its last half byte.
            packedPixels = new byte[(packedWidth * packedHeight + 1) / 2];
            loadStream.read(packedPixels);
            loadStream.close();
            loadStream = null;
            loadStage++;
            break;
            
        case 3:
            loadedImage = decodePixels(packedWidth, packedHeight, imageScaleW, imageScaleH, packedPixels, packedPalettes,
                    paletteIndex);
            packedPalettes = null;
            loadStage++;
            break;

        case 4:
            // The image is placed in its slot only after scaling, so drawSpriteFrame never sees a
            // half-made image.
            scaleSprite(loadedImage, imageScaleW, imageScaleH);
            sprites[loadingImageId] = loadedImage;
            loadedImage = null;
            loadStage = 0;
            break;
        }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Loads synchronously from "/" + name + ".bin" and scales. A templateId of -1 means the image
     * belongs to no sprites slot, so no palette is recorded.
     */
    static short[] loadScaledSprite(String name, int paletteIdx, int scaleW, int scaleH, int templateId)
    {
        String path = (new StringBuffer()).append("/").append(name).toString();
        if (templateId != -1)
            spritePalettes[templateId] = (byte)paletteIdx;
        short sprite[] = readSprite(path, paletteIdx, scaleW, scaleH);
        scaleSprite(sprite, scaleW, scaleH);
        return sprite;
    }

    /**
     * Each of the 13 tone sounds comes from the matching sound.bin chunk, which must fit the
     * 600-byte buffer. The buffer is reused, so each sound gets its own array copied to the chunk
     * length.
     */
    static void loadSounds()
    {
        byte buffer[] = new byte[600];
        for (int i = 0; i < sounds.length; i++)
        {
            byte data[] = new byte[readDataChunk("/sound.bin", i, buffer)];
            System.arraycopy(buffer, 0, data, 0, data.length);
            Sound sound = new Sound(data, Sound.FORMAT_TONE);
            sounds[i] = sound;
        }
    }

    /**
     * Does nothing when sound is off. An already playing sound is stopped first so it restarts,
     * and play(1) plays it once. Errors are ignored.
     */
    public static void playSound(int soundIdx)
    {
        if (!soundOn)
            return;
        try
        {
            if (sounds[soundIdx].getState() == Sound.SOUND_PLAYING)
                sounds[soundIdx].stop();
            sounds[soundIdx].play(1);
        }
        catch (Exception exception)
        {
        }
    }

    static void stopSounds()
    {
        for (int i = 0; i < sounds.length; i++)
            sounds[i].stop();
    }

    /**
     * Loads a template's image immediately unless it is present or the queued load is already
     * fetching it. Loading template 2's image first drops slots 4, 5 and 7 to free memory, and
     * those reload on demand.
     */
    static void ensureSprite(int templateIdx)
    {
        byte templateId = Actor.templates[templateIdx].templateId;
        if (sprites[templateId] != null)
            return;
        if (loadingImageId == templateId && loadStage != 0)
            return;
        if (templateId == 2)
        {
            sprites[4] = null;
            sprites[5] = null;
            sprites[7] = null;
            System.gc();
        }
        sprites[templateId] = loadSpriteByName((new StringBuffer()).append("img").append(templateId).toString(), templateId);
    }

    /**
     * Parses a template's record from data.bin (chunk index = template id) only the first time,
     * then makes sure its image is loaded. Records must fit the 3000-byte buffer.
     */
    static void loadActorData(byte templateId)
    {
        if (Actor.templates[templateId] == null)
        {
            System.gc();
            byte buffer[] = new byte[3000];
            readDataChunk("/data.bin", templateId, buffer);
            Actor.loadTemplate(buffer);
        }
        ensureSprite(templateId);
    }

    /**
     * Draws one frame of a template's sheet at world coordinates. Camera scroll is subtracted when
     * a map exists, and frames fully off screen are skipped. Flag 0x4000 flips horizontally,
     * 0x8000 vertically, and both rotate by 180.
     */
    static void drawSpriteFrame(int targetX, int targetY, int width, int height, int templateIdx, int originX, int originY, int flags,
            Graphics g)
    {
        short sprite[] = sprites[templateIdx];
        if (sprite == null)
            return;
        TileMap map = camera;
        if (map != null)
        {
            targetX -= map.getScrollX();
            targetY -= map.getScrollY();
        }
        if (targetX < -width || targetX > 128 || targetY < -height || targetY > 128)
            return;
        int clipTop = targetY;
        int clipHeight = height;
        if (clipTop < 0)
        {
            clipHeight += clipTop;
            clipTop = 0;
        }
        // With a map, drawing stops at y 96, the bottom of the play area.
        if (map != null && clipTop + clipHeight >= 96)
            clipHeight = 96 - clipTop;
        g.setClip(targetX, clipTop, width, clipHeight);
        short sw = sprite[sprite.length - 2];
        short sh = sprite[sprite.length - 1];
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // A flipped sheet mirrors the frame's position: sheet width 100, frame x 10 and width 20
        // puts it at 100-10-20 = 70, so the offset uses that instead of originX.
        if ((flags & 0x4000) != 0 && (flags & 0x8000) != 0)
            dg.drawPixels(sprite, true, 0, sw, targetX - (sw - originX - width), targetY - (sh - originY - height), sw, sh,
                    DirectGraphics.ROTATE_180, DirectGraphics.TYPE_USHORT_4444_ARGB);
        else
        if ((flags & 0x4000) != 0)
            dg.drawPixels(sprite, true, 0, sw, targetX - (sw - originX - width), targetY - originY, sw, sh,
                    DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
        else
        if ((flags & 0x8000) != 0)
            dg.drawPixels(sprite, true, 0, sw, targetX - originX, targetY - (sh - originY - height), sw, sh,
                    DirectGraphics.FLIP_VERTICAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
        else
            dg.drawPixels(sprite, true, 0, sw, targetX - originX, targetY - originY, sw, sh,
                    0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /**
     * Frees everything level-bound: actors, draw queue, map, hero, grid, level data and every
     * image except slot 0. Palette records reset to 0 and actor ids restart at 10000. The calls
     * above may run again on an already empty level.
     */
    static void unloadLevel()
    {
        if (actors != null)
        {
            for (int i = 0; i < actors.length; i++)
            {
                Actor actor = actors[i];
                if (actor != null)
                    actor.release();
            }

        }
        if (drawQueue != null)
        {
            for (int i = 0; i < drawQueue.length; i++)
                drawQueue[i] = null;

        }
        Actor.nextActorId = 10000;
        camera = null;
        Actor.activeMap = null;
        Actor.mainActor = null;
        hero = null;
        tileCounts = null;
        tileActors = null;
        actors = null;
        for (int i = 1; i < sprites.length; i++)
            sprites[i] = null;

        for (int i = 0; i < spritePalettes.length; i++)
            spritePalettes[i] = 0;

        levelData = null;
        System.gc();
    }

    /**
     * Builds a level from data.bin: chunk 29+level is the tile map, 36+level the level header with
     * grid and records, and 43 the records shared by all levels. Actors are then created with
     * progress shown, and the map and hero are published to Actor.
     */
    void loadLevel(int levelIdx)
    {
        short tiles[] = loadSpriteByName(backdropNames[levelIdx], -1);
        System.gc();
        byte mapData[] = new byte[3000];
        byte levelHeader[] = new byte[2000];
        readDataChunk("/data.bin", 29 + levelIdx, mapData);
        camera = new TileMap(tiles, mapData);
        readDataChunk("/data.bin", 36 + levelIdx, levelHeader);
        // The first 4 header bytes are skipped; then comes the byte size of the grid block, which
        // is used to step past it.
        int offset = 4;
        short tileInfoSize = readShort(levelHeader, offset);
        offset += 2;
        readLevelHeader(levelHeader, offset);
        offset += tileInfoSize;
        int recordCount = readShort(levelHeader, offset);
        offset += 2;
        byte records[] = new byte[500];
        int recordsSize = readDataChunk("/data.bin", 43, records) - 2;
        // recordCount is reused as the number of shared records in chunk 43. The level's own
        // records are read starting from that index.
        recordCount = readShort(records, 0);
        int dataSize = skipLevelRecord(levelHeader, offset, recordCount);
        // levelData holds the level's total record count, then the shared records without their
        // count, then the level's records. loadActors can then read every record in order.
        levelData = new byte[recordsSize + dataSize];
        levelData[0] = levelHeader[offset];
        levelData[1] = levelHeader[offset + 1];
        System.arraycopy(records, 2, levelData, 2, recordsSize);
        System.arraycopy(levelHeader, offset + 2, levelData, recordsSize + 2, levelData.length - 2 - recordsSize);
        loadActors(true, -1);
        Actor.activeMap = camera;
        Actor.mainActor = hero;
    }

    /**
     * Grid block: cell width and height as shorts, an unsigned cell count, and for each cell a
     * byte count followed by that many actor indices.
     */
    void readLevelHeader(byte data[], int offset)
    {
        int pos = offset;
        tileWidth = readShort(data, pos);
        pos += 2;
        tileHeight = readShort(data, pos);
        pos += 2;
        cellCount = (short)(data[pos++] & 0xff);
        tileCounts = new short[cellCount];
        tileActors = new byte[cellCount][];
        for (int i = 0; i < cellCount; i++)
        {
            tileCounts[i] = (short)(data[pos++] & 0xff);
            tileActors[i] = new byte[tileCounts[i]];
            System.arraycopy(data, pos, tileActors[i], 0, tileCounts[i]);
            pos += tileCounts[i];
        }

    }

    /**
     * Cell index for a point, with a fixed 960-pixel map width. Example: cells 128x96 at (300,
     * 100) give column 2, row 1 and 960/128 = 7 per row, so 1*7+2 = 9.
     */
    void computeTileIndex(int x, int y)
    {
        int mapWidth = 960;
        int column = x / tileWidth;
        tileIndex = (short)(y / tileHeight * (mapWidth / tileWidth) + column);
    }

    /**
     * Draws the actors of the single cell holding the view's top-left corner. If the index is past
     * the grid, nothing is drawn. When not playing, each active actor first runs its logic and
     * tick, and only after all have done so does each one's view update. Otherwise only the
     * foreground actor animates and the cell's actors are just queued. The queue is drawn in
     * rising depth.
     */
    void drawActorsInTile(int x, int y, int width, int height, Graphics g)
    {
        computeTileIndex(x, y);
        drawCount = 0;
        if (tileIndex >= tileCounts.length)
            return;
        if (!playing)
        {
            for (int i = 0; i < tileCounts[tileIndex]; i++)
            {
                Actor actor = actors[tileActors[tileIndex][i]];
                if (actor != null && actor.isActive())
                {
                    actor.updateLogic();
                    actor.tick();
                    drawQueue[drawCount] = actor;
                    drawCount++;
                }
            }

            for (int i = 0; i < tileCounts[tileIndex]; i++)
            {
                Actor actor = actors[tileActors[tileIndex][i]];
                if (actor != null && actor.isActive())
                    actor.updateView();
            }

        } else
        {
            if (foreground != null)
            {
                foreground.tick();
                foreground.updateView();
            }
            for (int i = 0; i < tileCounts[tileIndex]; i++)
            {
                Actor actor = actors[tileActors[tileIndex][i]];
                if (actor != null && actor.isActive())
                {
                    drawQueue[drawCount] = actor;
                    drawCount++;
                }
            }

        }
        sortDrawQueue(0, drawCount - 1);
        for (int i = 0; i < drawCount; i++)
            drawQueue[i].draw(x, y, x + width, y + height, g);
    }

    // Sets actorCount from the record table and returns the byte size of the records from 'first' on.
    int skipLevelRecord(byte data[], int offset, int first)
    {
        // Reads from the second byte pair of each record onward: each record is a length short
        // followed by that many bytes.
        int pos = offset;
        actorCount = readShort(data, offset);
        pos += 2;
        for (int i = first; i < actorCount; i++)
        {
            short dataLen = readShort(data, pos);
            pos += 2;
            pos += dataLen;
        }

        return pos - offset;
    }

    /**
     * Little-endian: bytes 0x34,0x12 give 0x1234. The result is cast to short, so values of 32768
     * and up come out negative.
     */
    static short readShort(byte data[], int offset)
    {
        return (short)((data[offset + 1] & 0xff) * 256 + (data[offset] & 0xff));
    }

    /**
     * Walks the records in levelData, each a length short and its bytes. With loadAll, it creates
     * every record whose second byte has bit 2 set and updates the loading bar after each one.
     * Without it, it creates just the first record at or after startIndex and returns it.
     * Templates and images are loaded as needed. The actors array is allocated only if absent.
     */
    static Actor loadActors(boolean loadAll, int startIndex)
    {
        int pos = 0;
        byte data[] = levelData;
        actorCount = readShort(data, pos);
        pos += 2;
        if (actors == null)
            actors = new Actor[actorCount];
        if (loadAll)
        {
            progressScale = 16384 / actorCount;
            progressDone = 0;
        }
        for (int i = 0; i < actorCount; i++)
        {
            int dataLen = readShort(data, pos);
            pos += 2;
            pos += dataLen;
            if (!loadAll && i < startIndex)
                continue;
            byte actorData[] = new byte[dataLen];
            System.arraycopy(data, pos - dataLen, actorData, 0, dataLen);
            byte templateId = actorData[0];
            if (loadAll && (actorData[1] & 2) == 0)
                continue;
            loadActorData(templateId);
            actors[i] = Actor.fromBytes(actorData);
            actors[i].init();
            if (!loadAll)
                return actors[i];
            progressDone = i + 1;
            instance.repaint();
            instance.serviceRepaints();
        }

        return null;
    }

    /**
     * Builds a fixed actor from actorTemplates. Templates 25 and 28 load their data and image
     * first; template 9 does not. Any other id leaves the index at -1 and fails.
     */
    static Actor loadActorFromTemplate(byte templateId)
    {
        int templateIdx = -1;
        switch (templateId)
        {
        case 9:
            templateIdx = 2;
            break;

        case 25:
            loadActorData(templateId);
            templateIdx = 0;
            break;

        case 28:
            loadActorData(templateId);
            templateIdx = 1;
            break;
        }
        Actor actor = Actor.fromBytes(actorTemplates[templateIdx]);
        actor.init();
        return actor;
    }

    /**
     * Returns the first slot of the group that is empty, which is then loaded from levelData, or
     * whose actor is inactive. That actor is re-initialised, and a kind-6 actor is reset to state
     * 0. Returns null when every actor in the group is active.
     */
    static Actor findIdleActor(int group)
    {
        int start = 0;
        for (int groupIndex = 0; groupIndex < group; groupIndex++)
            start += actorGroupSizes[groupIndex];

        int end = start + actorGroupSizes[group];
        boolean found = false;
        for (int i = start; i < end; i++)
        {
            if (actors[i] == null)
            {
                found = true;
                loadActors(false, i);
            } else
            if (!actors[i].isActive())
                found = true;
            if (found)
            {
                actors[i].init();
                if (actors[i].kind == 6)
                    actors[i].setState((byte)0);
                return actors[i];
            }
        }
        return null;
    }

    /**
     * Quicksort on depth with the rightmost element as pivot, so lower depths end up first and are
     * drawn behind. The r != left guard stops the downward scan at the range start.
     */
    public static void sortDrawQueue(int left, int right)
    {
        if (right <= left)
            return;
        int l = left - 1;
        int r = right;
        int pivot = drawQueue[right].depth;
        do
        {
            do
                l++;
            while (drawQueue[l].depth < pivot);
            do
                r--;
            while (pivot < drawQueue[r].depth && r != left);
            if (l >= r)
                break;
            Actor tmp = drawQueue[l];
            drawQueue[l] = drawQueue[r];
            drawQueue[r] = tmp;
        } while (true);
        Actor tmp = drawQueue[l];
        drawQueue[l] = drawQueue[right];
        drawQueue[right] = tmp;
        sortDrawQueue(left, l - 1);
        sortDrawQueue(l + 1, right);
    }

    /**
     * Result lies from min to max-1: (2, 5) gives 2, 3 or 4. max must exceed min, since the
     * difference is the divisor.
     */
    static int randomRange(int min, int max)
    {
        return Math.abs(random.nextInt()) % (max - min) + min;
    }

    /**
     * Adds delta and wraps within 0..size-1: value 0, delta -1, size 3 gives 2. Adding size first
     * keeps the sum non-negative for any delta down to -size.
     */
    static int wrapIndex(int value, int size, int delta)
    {
        return (value + delta + size) % size;
    }

    /**
     * Little-endian 32-bit read. Adding 256 for negative bytes undoes Java's sign extension: bytes
     * 0xFF,0,0,0 give 255, not -1.
     */
    static int readInt(byte data[], int offset)
    {
        int val = 0;
        for (int i = 3; i >= 0; i--)
        {
            val = (val << 8) + data[i + offset];
            if (data[i + offset] < 0)
                val += 256;
        }

        return val;
    }

    /**
     * Chunk file: an int count, then count int offsets, then the data, all little-endian. Chunk i
     * spans offsets[i] to offsets[i+1], counted from the end of the index, so chunkIndex must be
     * below count-1. Copies the chunk into buffer, which must be large enough. Returns its length,
     * or 0 on a short read or any error.
     */
    static int readDataChunk(String path, int chunkIndex, byte buffer[])
    {
        InputStream stream = null;
        byte scratch[] = new byte[4];
        try
        {
        stream = path.getClass().getResourceAsStream(path);
        stream.read(scratch);
        int count = readInt(scratch, 0);
        int offsets[] = new int[count];
        byte indexData[] = new byte[4 * count];
        stream.read(indexData);
        for (int i = 0; i < count; i++)
            offsets[i] = readInt(indexData, 4 * i);

        int start = offsets[chunkIndex];
        int length = offsets[chunkIndex + 1] - offsets[chunkIndex];
        stream.skip(start);
        int read = stream.read(buffer, 0, length);
        stream.close();
        stream = null;
        if (read != length)
            return 0;
        else
        {
            return length;
        }
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Reads the first 29 chunks of data.bin in sequence without seeking, parsing each as a
     * template and advancing the loading bar. This relies on the chunks lying back to back right
     * after the index. Errors stop loading silently.
     */
    static void loadTemplates(String path)
    {
        InputStream stream = null;
        byte scratch[] = new byte[4];
        try
        {
        stream = path.getClass().getResourceAsStream(path);
        stream.read(scratch);
        int count = readInt(scratch, 0);
        int offsets[] = new int[count];
        byte indexData[] = new byte[4 * count];
        stream.read(indexData);
        for (int i = 0; i < count; i++)
            offsets[i] = readInt(indexData, 4 * i);

        progressScale = 564;
        progressDone = 0;
        byte buffer[] = new byte[3000];
        for (int i = 0; i < 29; i++)
        {
            stream.read(buffer, 0, offsets[i + 1] - offsets[i]);
            Actor.loadTemplate(buffer);
            progressDone = i + 1;
            instance.repaint();
            instance.serviceRepaints();
        }

        stream.close();
        stream = null;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Left-pads with zeros to at least length digits: (7, 2) gives "07", while 123 stays "123".
     */
    static String padNumber(int value, int length)
    {
        String str = Integer.toString(value);
        while (str.length() < length)
            str = (new StringBuffer()).append("0").append(str).toString();
        return str;
    }

    /**
     * Full health for an actor. The base comes from baseCosts[kind]; difficulty 0 gives kind 0 4/3
     * and others 2/3, difficulty 2 gives kind 0 2/3 and others 3/2. Example: kind 0 base 30 is 40
     * on easy and 20 on hard; kind 2 base 45 is 67 on hard. Some variants are then doubled.
     */
    static int actorCost(Actor actor)
    {
        short kind = actor.kind;
        int baseCost = baseCosts[kind];
        switch (difficulty)
        {
            default:
                break;

            case 0:
                if (kind == 0)
                    baseCost = (baseCost * 4) / 3;
                else
                    baseCost = (baseCost * 2) / 3;
                break;

            case 2:
                if (kind == 0)
                    baseCost = (baseCost * 2) / 3;
                else
                    baseCost = (baseCost * 3) / 2;
                break;
        }
        if ((kind == 12 && actor.stats[2] == 2) || (kind == 2 && actor.stats[3] == 1) || kind == 16)
            baseCost *= 2;
        return baseCost;
    }

}
