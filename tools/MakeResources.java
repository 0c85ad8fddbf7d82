import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes the game's resources into src/main/resources: data.bin (actor templates, maps, level
 * headers, shared records), sound.bin, the images img0..img9, the tile sheets and the splash
 * logo. The art is a blank placeholder: flat colours, no drawing. Run from the repository root:
 * java tools/MakeResources.java
 */
public class MakeResources
{
    static final String OUT = "src/main/resources/";
    /** One 4444 ARGB palette for every image; entry 0 is transparent. */
    static final short PALETTE[] = { 0, (short)0xF36F, (short)0xF8AF, (short)0xF0DD, (short)0xFFFF, (short)0xFFE2,
            (short)0xF3B3, (short)0xFE22, (short)0xF811, (short)0xFD3D, (short)0xFF82, (short)0xF888, (short)0xF942,
            (short)0xF628, (short)0xF223, (short)0xF9A4 };
    static final int BLUE = 1, LIGHT = 2, CYAN = 3, WHITE = 4, YELLOW = 5, GREEN = 6, RED = 7, DARKRED = 8,
            MAGENTA = 9, ORANGE = 10, GREY = 11, BROWN = 12, PURPLE = 13, DARK = 14, OLIVE = 15;
    /** Per image, the rectangles laid out so far (x, y, width, height, colour) in scaled pixels. */
    static List<List<int[]>> images = new ArrayList<>();
    static int shelfX[] = new int[10], shelfY[] = new int[10], shelfH[] = new int[10];

    public static void main(String[] args) throws IOException
    {
        for (int i = 0; i < 10; i++)
            images.add(new ArrayList<>());
        // img0: the HUD pieces at the places GameScreen draws them from.
        int hud[][] = { { 56, 133, 9, 10, RED }, { 65, 133, 9, 10, DARKRED }, { 22, 113, 7, 7, RED },
                { 29, 113, 7, 7, WHITE }, { 41, 82, 14, 6, GREY }, { 42, 76, 18, 6, WHITE }, { 106, 117, 7, 12, GREEN },
                { 84, 0, 29, 29, BROWN }, { 76, 58, 36, 15, GREY } };
        for (int[] r : hud)
            images.get(0).add(r);
        byte templates[][] = new byte[29][];
        for (int kind = 0; kind < 29; kind++)
            templates[kind] = template(kind);
        writeImage("img0", images.get(0), 113, 143, 308);
        for (int i = 1; i < 10; i++)
            if (!images.get(i).isEmpty())
                writeImage("img" + i, images.get(i), 0, 0, i == 9 ? 410 : 308);
        writeTiles("street", GREY, BROWN, DARK, OLIVE);
        writeTiles("sewer", OLIVE, GREEN, DARK, PURPLE);
        writeTiles("churchyard", PURPLE, DARK, GREY, BROWN);
        // The splash logo under the name that GameScreen's splash state loads.
        Matcher m = Pattern.compile("loadSpriteByName\\(\"(\\w+)\", -1\\)")
                .matcher(new String(Files.readAllBytes(Paths.get("src/main/java/game/GameScreen.java"))));
        m.find();
        List<int[]> logo = new ArrayList<>();
        logo.add(new int[] { 0, 0, 64, 32, DARKRED });
        writeImage(m.group(1), logo, 64, 32, 256);

        List<byte[]> chunks = new ArrayList<>();
        for (byte[] t : templates)
            chunks.add(t);
        List<byte[]> headers = new ArrayList<>();
        for (int level = 0; level < 7; level++)
        {
            chunks.add(map(level));
            headers.add(header(level));
        }
        chunks.addAll(headers);
        ByteArrayOutputStream shared = new ByteArrayOutputStream();
        shared.write(le(33));
        // Pool groups: 0 red balls, 1 yellow balls, 2 items (types 0-3), 3 blue balls; the groups
        // that nothing spawns from hold red balls; 13 the level-name banners.
        int groups[] = { 3, 3, 4, 3, 2, 1, 2, 0, 0, 5, 2, 2, 2, 2, 2 };
        int groupKinds[] = { 10, 11, 5, 7, 10, 10, 10, 10, 10, 10, 10, 10, 10, 13, 10 };
        for (int g = 0; g < groups.length; g++)
            for (int i = 0; i < groups[g]; i++)
                shared.write(record(groupKinds[g], 0, g == 2 ? i : -1, 0, 0));
        chunks.add(shared.toByteArray());
        writeChunks("data.bin", chunks);

        List<byte[]> sounds = new ArrayList<>();
        for (int i = 0; i < 13; i++)
            sounds.add(tone(i));
        writeChunks("sound.bin", sounds);
    }

    /** Kind, image id, then the animations: a frame count and 7 bytes a frame. */
    static byte[] template(int kind)
    {
        int image = 0;
        List<int[][]> anims = new ArrayList<>();
        if (kind == 0)
        {
            image = 1;
            int body[] = { 20, 32, -10, -32 };
            int lying[] = { 32, 12, -16, -12 };
            int colours[][] = { { BLUE }, { BLUE, LIGHT }, { CYAN }, { WHITE, YELLOW }, { GREEN }, { RED }, { DARKRED },
                    { MAGENTA, YELLOW }, { ORANGE, YELLOW }, { YELLOW, ORANGE }, { GREY }, { WHITE, ORANGE }, { LIGHT, BLUE } };
            for (int a = 0; a < colours.length; a++)
                anims.add(frames(image, a == 6 || a == 9 || a == 10 ? lying : body, colours[a]));
        } else
        if (kind == 1 || kind == 2 || kind == 12 || kind == 16)
        {
            image = kind == 1 ? 3 : kind == 2 ? 4 : kind == 12 ? 5 : 6;
            int body[] = kind == 16 ? new int[] { 28, 40, -14, -40 } : new int[] { 20, 30, -10, -30 };
            int colour = kind == 1 ? GREEN : kind == 2 ? BROWN : kind == 12 ? OLIVE : PURPLE;
            int stand[][] = frames(image, body, new int[] { colour });
            anims.add(stand);
            anims.add(frames(image, body, new int[] { colour, GREY }));
            anims.add(stand);
            anims.add(frames(image, body, new int[] { ORANGE }));
            anims.add(stand);
            anims.add(frames(image, body, new int[] { RED }));
            anims.add(frames(image, new int[] { 30, 10, -15, -10 }, new int[] { DARKRED }));
        } else
        if (kind == 4)
        {
            image = 8;
            anims.add(frames(image, new int[] { 20, 20, -10, -20 }, new int[] { BROWN }));
        } else
        if (kind == 5 || kind == 7 || kind == 10 || kind == 11)
        {
            image = 8;
            int colour = kind == 5 ? WHITE : kind == 7 ? BLUE : kind == 10 ? RED : YELLOW;
            anims.add(frames(image, kind == 5 ? new int[] { 12, 8, -6, -8 } : new int[] { 8, 8, -4, -8 },
                    new int[] { colour, colour == WHITE ? GREY : WHITE }));
        } else
        if (kind == 25)
        {
            // The title scene fills the screen above the bottom band, in two alternating frames; its
            // record faces left, so the offset is mirrored: 75 + 53 - 128 = 0.
            image = 9;
            images.get(9).add(new int[] { 0, 0, 128, 112, DARKRED });
            images.get(9).add(new int[] { 0, 112, 128, 112, PURPLE });
            anims.add(new int[][] { { 0, 0, 128, 112, -53, -66, 8 }, { 0, 112, 128, 112, -53, -66, 8 } });
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(kind);
        out.write(image);
        out.write(anims.size());
        for (int[][] anim : anims)
        {
            out.write(anim.length);
            for (int[] f : anim)
                for (int v : f)
                    out.write(v);
        }
        return out.toByteArray();
    }

    /**
     * One frame a colour, each laid out in the image on shelves 128 pixels wide, 2 pixels apart so
     * that scaling mixes no colours.
     */
    static int[][] frames(int image, int size[], int colours[])
    {
        int result[][] = new int[colours.length][];
        for (int i = 0; i < colours.length; i++)
        {
            if (shelfX[image] + size[0] > 128)
            {
                shelfX[image] = 0;
                shelfY[image] += shelfH[image];
                shelfH[image] = 0;
            }
            int x = shelfX[image], y = shelfY[image];
            images.get(image).add(new int[] { x, y, size[0], size[1], colours[i] });
            shelfX[image] += size[0] + 2;
            shelfH[image] = Math.max(shelfH[image], size[1] + 2);
            result[i] = new int[] { x, y, size[0], size[1], size[2], size[3], 4 };
        }
        return result;
    }

    /**
     * As readSprite reads it: palette rows and columns, width, height, the palette, then 4-bit
     * pixels. The source is sized so that scaling by scale/256 gives at least the rectangles'
     * extent (or minW by minH), and each rectangle is painted where the scaled image shows it.
     */
    static void writeImage(String name, List<int[]> rects, int minW, int minH, int scale) throws IOException
    {
        int w = minW, h = minH;
        for (int[] r : rects)
        {
            w = Math.max(w, r[0] + r[2]);
            h = Math.max(h, r[1] + r[3]);
        }
        int srcW = (w * 256 + scale - 1) / scale, srcH = (h * 256 + scale - 1) / scale;
        byte pixels[] = new byte[srcW * srcH];
        for (int[] r : rects)
            for (int y = r[1]; y < r[1] + r[3]; y++)
                for (int x = r[0]; x < r[0] + r[2]; x++)
                    pixels[((y * 256 + scale / 2) / scale) * srcW + (x * 256 + scale / 2) / scale] = (byte)r[4];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);
        out.writeShort(16);
        out.writeShort(srcW);
        out.writeShort(srcH);
        for (short c : PALETTE)
            out.writeShort(c);
        for (int i = 0; i < pixels.length; i += 2)
            out.write(pixels[i] << 4 | (i + 1 < pixels.length ? pixels[i + 1] : 0));
        write(name + ".bin", bytes.toByteArray());
    }

    /** A tile sheet: four 48x96 tiles once scaled, each its own flat colour. */
    static void writeTiles(String name, int... colours) throws IOException
    {
        List<int[]> rects = new ArrayList<>();
        for (int i = 0; i < 4; i++)
            rects.add(new int[] { i * 48, 0, 48, 96, colours[i] });
        writeImage(name, rects, 192, 96, 308);
    }

    /** Big-endian width and height, then a byte a tile: bits 0-5 the tile, bit 6 mirrored. */
    static byte[] map(int level)
    {
        byte map[] = new byte[4 + 20];
        map[1] = 20;
        map[3] = 1;
        for (int i = 0; i < 20; i++)
            map[4 + i] = (byte)((i * 3 + level) % 4 | (i % 5 == 4 ? 64 : 0));
        return map;
    }

    /** kind, flags, parameter, x and y big-endian, then the stats. */
    static byte[] record(int kind, int flags, int param, int x, int y, int... stats)
    {
        byte r[] = new byte[2 + 12];
        r[0] = 12;
        r[2] = (byte)kind;
        r[3] = (byte)flags;
        r[4] = (byte)param;
        r[5] = (byte)(x >> 8);
        r[6] = (byte)x;
        r[7] = (byte)(y >> 8);
        r[8] = (byte)y;
        for (int i = 0; i < stats.length; i++)
            r[9 + i] = (byte)stats[i];
        return r;
    }

    /** The level's own actors as kind, parameter, x, y and the stats; all built at level load. */
    static List<int[]> actors(int level)
    {
        List<int[]> list = new ArrayList<>();
        list.add(new int[] { 0, -1, 30, 76 });
        if (level == 0)
            return list;
        int count = 3 + level;
        int kinds[][] = { {}, { 1 }, { 1, 2 }, { 12, 1 }, { 12, 2 }, { 2, 12 }, { 12, 2 } };
        for (int i = 0; i < count; i++)
        {
            int kind = kinds[level][i % kinds[level].length];
            // From level 5 on, every other enemy is the stronger variant.
            int variant = level >= 5 && i % 2 == 1 ? (kind == 12 ? 2 : 1) : 0;
            list.add(new int[] { kind, -1, 180 + i * 680 / count, i % 2 == 0 ? 68 : 86, 0, 0, kind == 12 ? variant : 0,
                    kind == 2 ? variant : 0 });
        }
        list.add(new int[] { 4, 2, 240, 80, (level - 1) % 4 });
        if (level > 1)
            list.add(new int[] { 4, 1, 600, 72 });
        for (int x : new int[] { 120, 330, 450 + level * 20, 700 })
            list.add(new int[] { 10, -1, x, 78 });
        if (level <= 3)
            list.add(new int[] { 7, -1, 500, 76 });
        if (level == 1)
        {
            list.add(new int[] { 11, -1, 660, 84 });
            int hints[][] = { { 0, 60 }, { 1, 150 }, { 2, 230 }, { 6, 310 }, { 3, 390 }, { 7, 470 }, { 4, 570 }, { 5, 650 } };
            for (int[] hint : hints)
                list.add(new int[] { 14, hint[0], hint[1], 60 });
        } else
            list.add(new int[] { 14, level == 2 ? 10 : level <= 4 ? 11 : level == 5 ? 13 : 12, level == 6 ? 860 : 200, 60 });
        if (level == 6)
            list.add(new int[] { 16, -1, 900, 76 });
        return list;
    }

    /**
     * 4 zero bytes, the size of the cell table, the cell table (cell width and height, cell count,
     * then per cell the actors that run while the view's left edge is in it), the shared and the
     * total record counts, then the level's records.
     */
    static byte[] header(int level) throws IOException
    {
        List<int[]> list = actors(level);
        ByteArrayOutputStream cells = new ByteArrayOutputStream();
        cells.write(le(128));
        cells.write(le(96));
        cells.write(7);
        for (int c = 0; c < 7; c++)
        {
            List<Integer> ids = new ArrayList<>();
            // The pool slots that can be spawned: balls and items (0-12) and the banners.
            for (int i = 0; i <= 12; i++)
                ids.add(i);
            ids.add(29);
            ids.add(30);
            for (int i = 0; i < list.size(); i++)
            {
                int x = list.get(i)[2];
                if (i == 0 || x >= c * 128 - 96 && x < c * 128 + 288)
                    ids.add(33 + i);
            }
            if (ids.size() > 30)
                throw new IllegalStateException("level " + level + " cell " + c + " lists more than 30 actors");
            cells.write(ids.size());
            for (int id : ids)
                cells.write(id);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[4]);
        out.write(le(cells.size()));
        out.write(cells.toByteArray());
        out.write(le(33));
        out.write(le(33 + list.size()));
        for (int[] a : list)
        {
            int stats[] = new int[a.length - 4];
            System.arraycopy(a, 4, stats, 0, stats.length);
            // Enemies face left, toward the hero coming from the left.
            out.write(record(a[0], a[0] == 1 || a[0] == 2 || a[0] == 12 || a[0] == 16 ? 3 : 2, a[1], a[2], a[3], stats));
        }
        return out.toByteArray();
    }

    /**
     * A Nokia ringing tone: two commands (ringing tone programming, sound), a basic song without a
     * title, one pattern of a few notes, then the end command.
     */
    static byte[] tone(int index)
    {
        BitWriter bits = new BitWriter();
        bits.put(0x02, 8);
        bits.put(0x4A, 8);
        bits.put(0x3A, 8);
        bits.put(1, 3); // basic song type
        bits.put(0, 4); // title length
        bits.put(1, 8); // pattern count
        bits.put(0, 3); // pattern header
        bits.put(0, 2); // pattern A
        bits.put(0, 4); // no loop
        int notes = 2 + index % 3;
        bits.put(1 + notes, 8); // instructions: the tempo, then the notes
        bits.put(4, 3);
        bits.put(16, 5); // tempo
        for (int i = 0; i < notes; i++)
        {
            bits.put(1, 3); // note
            bits.put(1 + (index + i * 4) % 12, 4);
            bits.put(4, 3); // 1/16
            bits.put(0, 2);
        }
        bits.flush();
        bits.put(0, 8); // command end
        return bits.out.toByteArray();
    }

    static class BitWriter
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int current, count;

        void put(int value, int width)
        {
            for (int i = width - 1; i >= 0; i--)
            {
                current = current << 1 | (value >> i & 1);
                if (++count == 8)
                    flush();
            }
        }

        void flush()
        {
            if (count > 0)
                out.write(current << (8 - count));
            current = count = 0;
        }
    }

    /** Little-endian count N, N offsets from the end of the index, then the chunks. */
    static void writeChunks(String name, List<byte[]> chunks) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(le32(chunks.size() + 1));
        int offset = 0;
        for (byte[] c : chunks)
        {
            out.write(le32(offset));
            offset += c.length;
        }
        out.write(le32(offset));
        for (byte[] c : chunks)
            out.write(c);
        write(name, out.toByteArray());
    }

    static byte[] le(int v)
    {
        return new byte[] { (byte)v, (byte)(v >> 8) };
    }

    static byte[] le32(int v)
    {
        return new byte[] { (byte)v, (byte)(v >> 8), (byte)(v >> 16), (byte)(v >> 24) };
    }

    static void write(String name, byte data[]) throws IOException
    {
        Files.createDirectories(Paths.get(OUT));
        try (FileOutputStream out = new FileOutputStream(OUT + name))
        {
            out.write(data);
        }
    }
}
