/*
 * Holds a tile map of 48 by 96 pixel tiles and draws the part of it seen through a 128 by 96 view.
 * The constructor reads the map from bytes and takes a pixel sheet in ARGB 4444 format. Each
 * frame, followTarget or scrollTo moves the view, then paint works out which tiles are visible and
 * drawTile copies each one from the sheet. scrollTo limits each step to 4 pixels, keeps a
 * rightward limit and a trailing floor, adds shake offsets and clamps the view to the level edges.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class TileMap {
    public short[] pixels;
    public int tilesPerRow;
    public short[] mapData;
    public int mapWidth;
    public int mapHeight;
    public int scrollX;
    public int scrollY;
    public static int levelWidth;
    public static int levelHeight;
    boolean frozen;
    Actor target;
    public boolean hasLimit;
    public int limit;
    int minScroll;
    int shake;
    int shakeX;
    int shakeY;

    public TileMap(short[] pixels, byte[] map) {
        frozen = false;
        hasLimit = false;
        limit = -1;
        minScroll = 0;
        shake = -1;
        shakeX = 0;
        shakeY = 0;
        int pos = 0;
        // The header is two big-endian 16-bit values, width then height in tiles; for example,
        // bytes 0x01 and 0x02 give 258.
        mapWidth = ((map[pos] & 0xFF) << 8) + (map[pos + 1] & 0xFF);
        pos += 2;
        mapHeight = ((map[pos] & 0xFF) << 8) + (map[pos + 1] & 0xFF);
        pos += 2;
        mapData = new short[mapWidth * mapHeight];
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                // Each cell is one signed byte, so 0xFF reads as -1, which paint skips as an empty
                // cell.
                mapData[(row * mapWidth) + col] = (short) map[pos];
                pos++;
            }
        }
        // the last two entries of the pixel array hold the sheet width and height
        tilesPerRow = pixels[pixels.length - 2] / 48;
        this.pixels = pixels;
        // Level size in pixels; being static, it reflects the most recently built map.
        levelWidth = mapWidth * 48;
        levelHeight = mapHeight * 96;
    }

    protected void drawTile(Graphics g, int index, int x, int y) {
        
        // The low six bits choose the tile (0 to 63), and bit 6 mirrors it horizontally.
        int tileNum = index & 0x3F;
        boolean flip = (index & 64) != 0;
        
        int clipY = y;
        if (clipY < 0) {
            clipY = 0;
        }
        // The tile's place in the sheet; with 4 tiles per row, tile 6 is at sx 96, sy 96.
        int sx = (tileNum % tilesPerRow) * 48;
        int sy = (tileNum / tilesPerRow) * 96;
        // The clip limits drawing to the tile's cell, so drawing the whole sheet shifted by the
        // source position shows only this tile.
        g.setClip(x, clipY, 48, 96);
        if (tileNum < 0) {
            g.setColor(255, 0, 0);
            g.fillRect(x, y, 48, 96);
        } else {
            DirectGraphics accelerated = DirectUtils.getDirectGraphics(g);
            short width = pixels[pixels.length - 2];
            short height = pixels[pixels.length - 1];
            if (flip) {
                // Mirroring flips the whole sheet, so the tile's column is measured from the right
                // edge, and width minus sx minus 48 lines it up with x.
                accelerated.drawPixels(pixels, true, 0, width, x - ((width - sx) - 48), y - sy, width, height,
                        DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
            } else {
                accelerated.drawPixels(pixels, true, 0, width, x - sx, y - sy, width, height,
                        0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }

        }
    }

    public int getTile(int x, int y) {
        // Cells past the map edge, and any index the array rejects, give -1.
        if (x <= mapWidth && y <= mapHeight) {
            try {
                return mapData[(y * mapWidth) + x];
            } catch (Exception ex) {
                return -1;
            }
        } else {
            return -1;
        }
    }

    public void scrollTo(int x, int y) {
        if (this.frozen) {
            return;
        }
        if (GameScreen.playing && this.shake < 0) {
            return;
        }
        // Each call moves the view at most 4 pixels horizontally; from scrollX 100, a request for
        // 120 gives 104.
        int maxX = this.scrollX + 4;
        int minX = this.scrollX - 4;
        if (x > maxX) {
            x = maxX;
        } else if (x < minX) {
            x = minX;
        }
        if (this.hasLimit && this.limit < x) {
            x = this.limit;
        }
        // minScroll only grows and trails the furthest x by 40 pixels, so the view can move back
        // at most 40; at x 200 it becomes at least 160.
        int trailing = x - 40;
        if (trailing >= 0 && this.minScroll < trailing) {
            this.minScroll = trailing;
        }
        if (x < this.minScroll) {
            x = this.minScroll;
        }
        // Shake offsets are added after the smoothing and limits but before the level-edge clamp.
        if (this.shake >= 0) {
            updateShake();
            x += this.shakeX;
            y += this.shakeY;
        }
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        if (y > levelHeight - 96) {
            y = levelHeight - 96;
        }
        if (x > levelWidth - 128) {
            x = levelWidth - 128;
        }
        this.scrollX = x;
        this.scrollY = y;
    }

    int getScrollX() {
        return this.scrollX;
    }

    int getScrollY() {
        return this.scrollY;
    }

    protected void paint(Graphics g) {
        
        // From level 5 on, the view is first filled white behind the tiles.
        if (GameScreen.level >= 5) {
            g.setColor(255, 255, 255);
            g.setClip(0, 0, 128, 96);
            g.fillRect(0, 0, 128, 96);
        }
        
        // Tiles covering the view; scrollX 50 gives columns 1 to 3, since 177 / 48 is 3.
        int startX = this.scrollX / 48;
        int endX = (this.scrollX + 128 - 1) / 48;
        int startY = this.scrollY / 96;
        int endY = (this.scrollY + 96 - 1) / 96;
        for (int y = startY; y <= endY; y++) {
            for (int x = startX; x <= endX; x++) {
                int index = getTile(x, y);
                if (-1 != index) {
                    drawTile(g, index, (x * 48) - this.scrollX, (y * 96) - this.scrollY);
                }
            }
        }
    }

    /**
     * The shake runs while the counter stays non-negative, so t gives t + 1 shaken scrollTo calls.
     */
    void setShake(int t) {
        this.shake = t;
    }

    void updateShake() {
        this.shake--;
        // The offsets come from the counter; for example, shake 5 becomes 4, giving shakeX 1 and
        // shakeY 0.
        this.shakeX = 1 - (this.shake % 2);
        this.shakeY = 1 - (this.shake % 3);
    }

    void followTarget() {
        if (this.target == null) {
            scrollTo(0, 0);
        } else {
            // Bit 0 of the target's flags picks a horizontal offset of 51 or 76, and the target
            // sits 72 pixels below the top of the view.
            int x;
            // positions are fixed-point with 8 fractional bits
            if ((this.target.flags & 1) == 0) {
                x = (this.target.posX >> 8) - 51;
            } else {
                x = (this.target.posX >> 8) - 76;
            }
            scrollTo(x, (this.target.posY >> 8) - 72);
        }

    }
    
    boolean isVisible( Actor actor ){
        // Tests the actor against the current view rectangle, in level pixels.
        return actor.intersects(getScrollX(), getScrollY(), 128, 96);
    }
}
