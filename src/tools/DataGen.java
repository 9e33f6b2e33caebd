/*
 * Builds every data file the game loads and writes it into the folder named by the first argument:
 * a string table ("tx"), packed palette images ("imNN"), sprite part and animation tables ("anN"),
 * three identical level files ("lv3" to "lv5") and two PNG agenda pictures. Images are drawn into
 * Cell grids of palette indices and packed by record and imageFile. Tables are nested int arrays
 * written by the bytes and shorts helpers, with each level of nesting prefixed by a two-byte
 * count. main sets dir before any save, since every writer resolves its file against it.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files into the folder given (src/main/resources): the text table, the
 * packed placeholder images, the sprite tables, the level and the two agenda pictures. All art is
 * a plain placeholder. Run: java src/tools/DataGen.java src/main/resources
 */
public class DataGen {

    /**
     * The output folder; it is null until main sets it, so save fails if called first.
     */
    static File dir;

    public static void main(String[] args) throws IOException {
        // args[0] is required; with no argument this throws before anything is written.
        dir = new File(args[0]);
        dir.mkdirs();
        texts();
        sprites();
        hudImages();
        tiles();
        // The same level is written three times, as lv3, lv4 and lv5.
        for (int n = 3; n <= 5; n++) {
            level(n);
        }
        // The agenda pictures are written as real PNGs, not in the packed palette format.
        ImageIO.write(picture(320, 380, 0xF4ECC8, 0x806040), "png", new File(dir, "AGENDA_BASE.png"));
        ImageIO.write(picture(48, 28, 0xB0B0B8, 0x404048), "png", new File(dir, "AGENDA_PINCE.PNG"));
    }

    // === Output helpers ===

    static void save(String name, ByteArrayOutputStream bytes) throws IOException {
        // try-with-resources closes the file even if writeTo fails.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bytes.writeTo(out);
        }
    }

    /**
     * Writes a two-byte count, then each value as one byte; writeByte keeps only the low 8 bits,
     * so -8 is stored as 0xF8 and 300 as 44.
     */
    static void bytes(DataOutputStream out, int... a) throws IOException {
        out.writeShort(a.length);
        for (int v : a) {
            out.writeByte(v);
        }
    }

    /**
     * Each nesting level adds its own two-byte count, so {{1, 2}, {3}} becomes 2, then 2, 1, 2,
     * then 1, 3.
     */
    static void bytes2(DataOutputStream out, int[][] a) throws IOException {
        out.writeShort(a.length);
        for (int[] v : a) {
            bytes(out, v);
        }
    }

    static void bytes3(DataOutputStream out, int[][][] a) throws IOException {
        out.writeShort(a.length);
        for (int[][] v : a) {
            bytes2(out, v);
        }
    }

    /**
     * Same layout as bytes, but each value takes two bytes, which is needed for text indexes above
     * 255 and for negative values.
     */
    static void shorts(DataOutputStream out, int... a) throws IOException {
        out.writeShort(a.length);
        for (int v : a) {
            out.writeShort(v);
        }
    }

    static void shorts2(DataOutputStream out, int[][] a) throws IOException {
        out.writeShort(a.length);
        for (int[] v : a) {
            shorts(out, v);
        }
    }

    static void shorts3(DataOutputStream out, int[][][] a) throws IOException {
        out.writeShort(a.length);
        for (int[][] v : a) {
            shorts2(out, v);
        }
    }

    /**
     * Varargs shorthand that returns the caller's array itself, used to write table rows inline.
     */
    static int[] a(int... v) {
        return v;
    }

    // === Texts ===

    static void texts() throws IOException {
        // 171 slots are filled with "" first, so every index not set below is written as an empty
        // string.
        String[] t = new String[171];
        java.util.Arrays.fill(t, "");
        String[] hints = {"New game", "Continue", "Sound", "Website", "Exit"};
        // The five title hints take slots 10 to 14, in the order of the title entries.
        System.arraycopy(hints, 0, t, 10, hints.length);
        // Choices take slots 20 to 29: three slots each for New game and Continue, then On, Off,
        // Open and Exit.
        String[] choices = {"Slot 1", "Slot 2", "Slot 3", "Slot 1", "Slot 2", "Slot 3", "On", "Off", "Open", "Exit"};
        System.arraycopy(choices, 0, t, 20, choices.length);
        t[30] = "Locked";
        String[] options = {"Sound on", "Sound off", "Title menu", "Exit"};
        System.arraycopy(options, 0, t, 40, options.length);
        t[50] = "Day";
        t[51] = "Score";
        t[52] = "Tries";
        t[60] = "Hall";
        t[61] = "Garden";
        t[62] = "Study";
        for (int i = 0; i < 8; i++) {
            t[70 + i] = "Person " + (i + 1);
            t[80 + i] = "Person " + (i + 1) + " lives in the house and goes from room to room as the day goes by."
                    + " This text is long enough to need more than one page of the character sheet, so that it"
                    + " can be scrolled up and down with the keys, line by line, to its end.";
            // Each bio is repeated four times and then doubled, giving eight copies of the base
            // text so that it needs scrolling; writeUTF still allows up to 65535 bytes.
            t[80 + i] = t[80 + i] + " " + t[80 + i] + " " + t[80 + i] + " " + t[80 + i];
            t[80 + i] = t[80 + i] + " " + t[80 + i];
        }
        t[90] = "Welcome to the house.";
        t[91] = "Walk up to things and press FIRE.";
        t[92] = "A note on the desk.";
        t[97] = "Menu";
        t[98] = "Items";
        t[100] = "Back";
        t[101] = "Page";
        t[102] = "Options";
        t[110] = "Key";
        t[111] = "Letter";
        t[153] = "Characters";
        t[162] = "You";
        t[163] = "You have just come to the house. Meet the people who live here.";
        t[164] = "Affinity";
        String[] levels = {"cold", "cool", "fair", "warm", "close", "best"};
        System.arraycopy(levels, 0, t, 165, levels.length);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: a two-byte count, then each string as writeUTF writes it, a two-byte length
        // followed by modified UTF-8.
        out.writeShort(t.length);
        for (String s : t) {
            out.writeUTF(s);
        }
        save("tx", bytes);
    }

    // === Packed images: "/imNN", records of cells of palette indices ===

    /** A cell: width, height and one palette index a pixel (0 transparent). */
    static class Cell {
        /**
         * w and h are later written as single bytes, so a cell is at most 255 pixels on each side.
         */
        int w, h;
        byte[] px;

        Cell(int w, int h) {
            this.w = w;
            this.h = h;
            px = new byte[w * h];
        }

        /**
         * Pixels outside the cell are skipped, so a rectangle may overhang an edge. Index 0 is
         * transparent, so filling with 0 cuts a hole.
         */
        Cell fill(int x0, int y0, int w0, int h0, int index) {
            for (int y = y0; y < y0 + h0; y++) {
                for (int x = x0; x < x0 + w0; x++) {
                    if (x >= 0 && y >= 0 && x < w && y < h) {
                        px[y * w + x] = (byte) index;
                    }
                }
            }
            return this;
        }

        /**
         * Fills the whole cell with the edge index, then overwrites all but the 1-pixel border
         * with the inner index.
         */
        Cell box(int index, int edge) {
            fill(0, 0, w, h, edge);
            return fill(1, 1, w - 2, h - 2, index);
        }

        Cell disc(int index, int edge) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // dx and dy scale pixel centres to the range -1..1, so r <= 1 is the ellipse
                    // inscribed in the cell. The band 0.7 < r <= 1 is drawn in the edge index.
                    double dx = (x + 0.5 - w / 2.0) / (w / 2.0);
                    double dy = (y + 0.5 - h / 2.0) / (h / 2.0);
                    double r = dx * dx + dy * dy;
                    if (r <= 1) {
                        px[y * w + x] = (byte) (r > 0.7 ? edge : index);
                    }
                }
            }
            return this;
        }

        Cell diamond(int index, int edge) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // The sum of scaled distances forms a rhombus touching the four edge
                    // midpoints. The outer band d > 0.85 gets the edge index, and corners stay 0.
                    double d = Math.abs(x + 0.5 - w / 2.0) / (w / 2.0) + Math.abs(y + 0.5 - h / 2.0) / (h / 2.0);
                    if (d <= 1) {
                        px[y * w + x] = (byte) (d > 0.85 ? edge : index);
                    }
                }
            }
            return this;
        }
    }

    static Cell cell(int w, int h) {
        return new Cell(w, h);
    }

    /** A record: its palette (0x0RGB, entry 0 unused) and its cells. */
    static byte[] record(int[] palette, Cell... cells) throws IOException {
        // Layout: palette count (one byte), each colour as two bytes, cell count (one byte), then
        // each cell's width, height and w*h index bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(palette.length);
        for (int c : palette) {
            out.writeShort(c);
        }
        out.writeByte(cells.length);
        for (Cell c : cells) {
            out.writeByte(c.w);
            out.writeByte(c.h);
            out.write(c.px);
        }
        return bytes.toByteArray();
    }

    static void imageFile(int number, byte[]... records) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each file starts with a 0 byte and the short 3, then each record as a two-byte length
        // followed by its bytes.
        out.writeByte(0);
        out.writeShort(3);
        for (byte[] r : records) {
            out.writeShort(r.length);
            out.write(r);
        }
        // Numbers 1 to 9 are zero-padded, so 1 gives "im01" and 28 gives "im28".
        save("im" + (number > 0 && number < 10 ? "0" : "") + number, bytes);
    }

    // === Sprite classes: "/anNN" holds the parts and the animation rows ===

    static void animFile(int cls, int[][] parts, int[][][] rows) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        bytes2(out, parts);
        bytes3(out, rows);
        // Unlike image files, animation names are not padded: class 1 is "an1".
        save("an" + cls, bytes);
    }

    /** A row of one draw slot (part id 0): box, then frames of {duration, image, dx, dy}. */
    static int[][] row(int[] box, int duration, int[]... images) {
        // Slot 0 is the box, slot 1 is the list of draw slots (only 0), then one frame per image.
        int[][] r = new int[2 + images.length][];
        r[0] = box;
        r[1] = a(0);
        for (int i = 0; i < images.length; i++) {
            r[2 + i] = a(duration, images[i][0], images[i][1], images[i][2]);
        }
        return r;
    }

    /** Parts: one part 0 of count images, cells 0.. of record 0, cell code + transform << 5. */
    static int[][] plainParts(int... codes) {
        // For n codes the part has 1 + 2n entries: a leading 0, then a pair (record 0, code) per
        // image. For example, plainParts(0, 5 << 5) gives {0, 0, 0, 0, 160}.
        int[] part = new int[1 + 2 * codes.length];
        for (int i = 0; i < codes.length; i++) {
            part[1 + 2 * i] = 0;
            part[2 + 2 * i] = codes[i];
        }
        return new int[][] {part};
    }

    /**
     * A shared five-entry palette for the clock and the badge; entry 0 is the unused transparent
     * slot.
     */
    static final int[] GREY = {0, 0x888, 0x222, 0xFFF, 0xC44};

    static void sprites() throws IOException {
        // 1: people. Part 0 body (standing, walking), part 1 a hat, part 2 a bag; the palette colours the body.
        imageFile(1, record(a(0, 0x888, 0x111, 0xA33, 0x642),
                cell(16, 28).box(1, 2).fill(4, 4, 3, 3, 2).fill(9, 4, 3, 3, 2),
                cell(16, 28).box(1, 2).fill(4, 5, 3, 3, 2).fill(9, 5, 3, 3, 2).fill(0, 24, 6, 4, 0),
                cell(12, 6).box(3, 2), cell(6, 10).box(4, 2)));
        // Part 0 draws cells 0 and 1 (standing and stepping bodies), part 1 draws cell 2 and part
        // 2 draws cell 3.
        int[][] parts = {a(0, 0, 0, 0, 1), a(0, 0, 2), a(0, 0, 3)};
        int[][][] rows = new int[12][][];
        for (int r = 0; r < 12; r++) {
            // Rows come in groups of four per state: rows 0-3 have one frame, rows 4-7 have two
            // and rows 8-11 have three.
            int state = r / 4;
            int frames = state == 0 ? 1 : state == 1 ? 2 : 3;
            rows[r] = new int[2 + frames][];
            rows[r][0] = a(-8, -34, 16, 36);
            // Every row draws slots 0, 1 and 2 in that order, so the bag and hat follow the body.
            rows[r][1] = a(0, 1, 2);
            for (int f = 0; f < frames; f++) {
                // Only the second frame of state 1 uses body cell 1, which gives the walk its
                // alternate step.
                int body = state == 1 && f == 1 ? 1 : 0;
                int lift = state == 2 ? -2 * f : 0;
                // Each frame is a duration followed by one (image, dx, dy) triple per slot. For
                // example, row 9 (state 2, frame 2) lasts 20, lifts every slot by 4 pixels, and
                // puts the bag at dx -10 because 9 % 4 = 1 is below 2.
                rows[r][2 + f] = a(state == 2 ? 20 : 15, body, -8, -28 + lift, 2, -6, -34 + lift, 3, (r % 4) < 2 ? -10 : 6, -20 + lift);
            }
        }
        animFile(1, parts, rows);

        // 2: objects and scenery, recoloured by their palette; actions above 0 make them flash.
        imageFile(2, record(a(0, 0x6A4, 0x121, 0xFF8), cell(24, 24).box(1, 2), cell(24, 24).box(3, 2)));
        rows = new int[12][][];
        // Row 0 is a single still frame; rows 1 to 11 cycle cells 1, 0, 1, which makes the object
        // flash.
        rows[0] = row(a(-12, -22, 24, 24), 10, a(0, -12, -22));
        for (int r = 1; r < 12; r++) {
            rows[r] = row(a(-12, -22, 24, 24), 12, a(1, -12, -22), a(0, -12, -22), a(1, -12, -22));
        }
        animFile(2, plainParts(0, 1), rows);

        // 3: doors, closed and open.
        imageFile(3, record(a(0, 0x842, 0x210, 0x000), cell(16, 32).box(1, 2), cell(16, 32).box(3, 2)));
        // Row 0 shows the closed door; row 1 shows the open cell for two frames, then returns to
        // closed.
        animFile(3, plainParts(0, 1), new int[][][] {row(a(-8, -30, 16, 32), 10, a(0, -8, -30)),
                row(a(-8, -30, 16, 32), 15, a(1, -8, -30), a(1, -8, -30), a(0, -8, -30))});

        // 28: the clock, its hand turning by the transform bits.
        imageFile(28, record(GREY, cell(12, 12).disc(3, 2).fill(5, 1, 2, 6, 4)));
        // The four codes all draw cell 0 with transforms 0, 5, 3 and 6 in bits 5 and up. Row 1
        // steps through them every 50 ticks, so one drawn hand turns.
        animFile(28, plainParts(0, 5 << 5, 3 << 5, 6 << 5), new int[][][] {row(a(-6, -6, 12, 12), 10, a(0, -6, -6)),
                row(a(-6, -6, 12, 12), 50, a(0, -6, -6), a(1, -6, -6), a(2, -6, -6), a(3, -6, -6))});

        // 31: the bubble, with its icons 1 good, 2 bad, 3 star, 4 heart as parts 1 to 4.
        imageFile(31, record(a(0, 0xFFF, 0x222, 0x4C4, 0xC44, 0xEC2, 0xE4A),
                cell(24, 20).disc(1, 2), cell(10, 10).box(3, 3), cell(10, 10).box(4, 4),
                cell(10, 10).diamond(5, 5), cell(10, 10).disc(6, 6)));
        // Five explicit parts put the bubble in part 0 and one icon cell in each of parts 1 to 4.
        // The single row lists all five slots, with each icon offset to (-5, -19) inside the
        // bubble.
        animFile(31, new int[][] {a(0, 0, 0), a(0, 0, 1), a(0, 0, 2), a(0, 0, 3), a(0, 0, 4)},
                new int[][][] {{a(-12, -24, 24, 20), a(0, 1, 2, 3, 4),
                        a(100, 0, -12, -24, 1, -5, -19, 2, -5, -19, 3, -5, -19, 4, -5, -19)}});

        // 32: portraits, one action each for the eight characters and the player.
        int[] faces = {0xC84, 0x48C, 0x8C4, 0xC48, 0x4C8, 0x84C, 0xCC4, 0x4CC, 0xCCC};
        Cell[] portraitCells = new Cell[9];
        // Index 0 is transparent, index 1 is the dark feature colour, and indexes 2 to 10 hold the
        // nine face colours, so portrait i fills with index 2 + i.
        int[] palette = new int[11];
        palette[1] = 0x111;
        for (int i = 0; i < 9; i++) {
            palette[2 + i] = faces[i];
            portraitCells[i] = cell(32, 32).box(2 + i, 1).fill(9, 10, 4, 4, 1).fill(19, 10, 4, 4, 1).fill(10, 22, 12, 2, 1);
        }
        imageFile(32, record(palette, portraitCells));
        rows = new int[9][][];
        for (int i = 0; i < 9; i++) {
            // Nine rows, one per portrait, each showing image i for 100 ticks.
            rows[i] = row(a(-16, -16, 32, 32), 100, a(i, -16, -16));
        }
        animFile(32, plainParts(0, 1, 2, 3, 4, 5, 6, 7, 8), rows);

        // 33: the HUD badge.
        imageFile(33, record(GREY, cell(16, 16).diamond(4, 3)));
        animFile(33, plainParts(0), new int[][][] {row(a(-8, -8, 16, 16), 100, a(0, -8, -8))});

        // 34: hit feedback, 0 good and 1 bad.
        imageFile(34, record(a(0, 0x4E4, 0xE44, 0xFFF), cell(40, 40).disc(1, 3), cell(40, 40).disc(2, 3)));
        animFile(34, plainParts(0, 1), new int[][][] {row(a(-20, -20, 40, 40), 15, a(0, -20, -20), a(0, -20, -20), a(0, -20, -20)),
                row(a(-20, -20, 40, 40), 15, a(1, -20, -20), a(1, -20, -20), a(1, -20, -20))});

        // 35: the grid cursor, blinking.
        Cell frame = cell(88, 60).fill(0, 0, 88, 60, 1).fill(3, 3, 82, 54, 0);
        imageFile(35, record(a(0, 0xFF4), frame));
        // The second frame names image 255 for 15 ticks instead of a cell of the record,
        // alternating with the 50-tick frame of image 0.
        animFile(35, plainParts(0), new int[][][] {{a(-44, -30, 88, 60), a(0), a(50, 0, -44, -30), a(15, 255, 0, 0)}});

        // 39: the marker over the target, bobbing.
        imageFile(39, record(a(0, 0xFF0, 0x000), cell(12, 10).diamond(1, 2)));
        // The two frames differ only in dy (-14 and -12), so the marker moves 2 pixels up and
        // down.
        animFile(39, plainParts(0), new int[][][] {row(a(-6, -14, 12, 10), 25, a(0, -6, -14), a(0, -6, -12))});

        // 40: the title wheel: 0 idle, 1 choice, 2 open, 3 step; its spoke turns by the transform bits.
        imageFile(40, record(a(0, 0x357, 0xACE, 0xFC4), cell(96, 96).disc(1, 2).fill(44, 6, 8, 42, 3)));
        // The same transform codes as the clock turn the spoke drawn into the wheel's single cell.
        int[][] wheel = plainParts(0, 5 << 5, 3 << 5, 6 << 5);
        int[] box = a(-48, -48, 96, 96);
        animFile(40, wheel, new int[][][] {row(box, 60, a(0, -48, -48), a(1, -48, -48)),
                row(box, 10, a(0, -48, -48)),
                row(box, 8, a(0, -48, -48), a(1, -48, -48), a(2, -48, -48), a(3, -48, -48)),
                row(box, 6, a(1, -48, -48), a(2, -48, -48), a(3, -48, -48))});

        // 41: the picture of each title entry.
        int[] colours = {0x4A4, 0x48C, 0xCA4, 0x84C, 0xC44};
        Cell[] entryCells = new Cell[5];
        palette = new int[7];
        palette[1] = 0xFFF;
        for (int i = 0; i < 5; i++) {
            palette[2 + i] = colours[i];
            // Each picture gets its own colour index 2 + i and a white mark at x = 12 + 16i, so
            // entry 4's mark starts at x 76.
            entryCells[i] = cell(96, 56).box(2 + i, 1).fill(12 + 16 * i, 20, 12, 16, 1);
        }
        imageFile(41, record(palette, entryCells));
        rows = new int[5][][];
        for (int i = 0; i < 5; i++) {
            rows[i] = row(a(-48, -28, 96, 56), 100, a(i, -48, -28));
        }
        animFile(41, plainParts(0, 1, 2, 3, 4), rows);
    }

    /** 97: the loading logo, an open frame the progress fills; 98: the glyph strip of the HUD. */
    static void hudImages() throws IOException {
        // The logo's inner 84x84 area is cleared to transparent, leaving an open frame crossed by
        // a 4-pixel bar of index 2 at x 46.
        imageFile(97, record(a(0, 0xFFF, 0x000), cell(96, 96).fill(0, 0, 96, 96, 1).fill(6, 6, 84, 84, 0).fill(46, 0, 4, 96, 2)));
        String glyphs = "0123456789:AMP%H";
        // Sixteen glyphs of 8 pixels make a strip 128 pixels wide, which still fits the one-byte
        // cell width.
        BufferedImage strip = new BufferedImage(8 * glyphs.length(), 12, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = strip.createGraphics();
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 11));
        for (int i = 0; i < glyphs.length(); i++) {
            g.drawString(glyphs.substring(i, i + 1), 8 * i + 1, 10);
        }
        g.dispose();
        Cell c = cell(strip.getWidth(), 12);
        for (int y = 0; y < 12; y++) {
            for (int x = 0; x < strip.getWidth(); x++) {
                // The text is drawn by AWT and then thresholded on alpha: pixels with alpha above
                // 100 become index 1, and all others become transparent.
                c.px[y * c.w + x] = (byte) ((strip.getRGB(x, y) >>> 24) > 100 ? 1 : 0);
            }
        }
        imageFile(98, record(a(0, 0xFFF), c));
    }

    /** 45: the tiles, one record each: floor, other floor, wall side, wall top. */
    static void tiles() throws IOException {
        // Unlike the other image files, this one holds four records, one per tile.
        imageFile(45, record(a(0, 0xB96, 0x864), cell(32, 16).diamond(1, 2)),
                record(a(0, 0x9B7, 0x685), cell(32, 16).diamond(1, 2)),
                record(a(0, 0x777, 0x444), cell(16, 15).fill(0, 0, 16, 15, 1).fill(0, 0, 1, 15, 2)),
                record(a(0, 0x999, 0x555), cell(32, 16).diamond(1, 2)));
    }

    // === The level ===

    static final int HALL = 0, GARDEN = 1, STUDY = 2;

    /** A room block: height, width, colour, (tile, blocker) a cell, then its actors. */
    static int[] room(int size, int colour, int[] walls, int[][] actors) {
        // For an 8x8 room with 10 actors the block holds 5 + 128 + 1 + 40 = 174 values.
        int[] r = new int[5 + 2 * size * size + 1 + 4 * actors.length];
        r[0] = size;
        r[1] = size;
        // The 0xRRGGBB colour is split into three values, each later written as one byte.
        r[2] = colour >> 16 & 0xFF;
        r[3] = colour >> 8 & 0xFF;
        r[4] = colour & 0xFF;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Floors alternate tile 0 and tile 1 in a checkerboard, with blocker 0.
                r[5 + 2 * (y * size + x)] = (x + y) % 2;
            }
        }
        for (int i = 0; i < walls.length; i += 2) {
            // walls holds (x, y) pairs; in an 8-wide room, (3, 1) lands at 5 + 2 * (1 * 8 + 3) =
            // 27, which gets tile 2 and blocker 1.
            int at = 5 + 2 * (walls[i + 1] * size + walls[i]);
            r[at] = 2;
            r[at + 1] = 1;
        }
        int at = 5 + 2 * size * size;
        r[at++] = actors.length;
        for (int[] actor : actors) {
            // Only the first four values of each actor row are copied.
            System.arraycopy(actor, 0, r, at, 4);
            at += 4;
        }
        return r;
    }

    static void level(int n) throws IOException {
        // actors: {type, subtype, x, y}
        int[][] rooms = {
            room(8, 0x203040, a(3, 1, 4, 1), new int[][] {
                {2, 0, 7, 3}, {2, 1, 3, 7}, {5, 0, 6, 3}, {5, 1, 3, 6}, {5, 2, 3, 3}, {5, 4, 6, 2}, {5, 4, 2, 6},
                {0, 0, 1, 1}, {0, 1, 1, 6}, {4, 0, 0, 3}}),
            room(8, 0x204020, a(3, 5, 4, 5), new int[][] {
                {2, 2, 0, 4}, {5, 3, 1, 4}, {5, 4, 1, 5}, {3, 0, 5, 2}, {0, 0, 6, 6}, {0, 0, 2, 1}}),
            room(8, 0x302020, a(1, 2, 2, 2), new int[][] {
                {2, 3, 4, 0}, {5, 3, 4, 1}, {5, 4, 3, 1}, {3, 1, 6, 5}, {3, 2, 7, 2}, {0, 1, 1, 6}})};
        // tile compositions: {floor, a, b, a left walls, b right walls}; image 4 is the mirrored wall side
        int[][] layers = {a(0, 0, 0), a(1, 0, 0), a(3, 1, 1, 2, 4)};
        int[][] overlays = {a(), a(), a()};
        // The last entry reuses image 2 with transform 2 in bits 5 and up; this is the mirrored
        // wall side named in the comment above.
        int[][] tileInfo = {a(0, 0), a(1, 0), a(2, 0), a(3, 0), a(2, 2 << 5)};
        int[][] people = new int[10][];
        for (int i = 0; i < 8; i++) {
            // Each character row names text 70 + i (the name) and text 80 + i (the bio). Rows 8
            // and 9 both use the player's texts 162 and 163.
            people[i] = a(70 + i, 0, 80 + i, 0);
        }
        people[8] = a(162, 0, 163, 0);
        people[9] = a(162, 0, 163, 0);
        // Indexed by actor type 0 to 5, with one row per subtype, matching the type and subtype
        // columns of the room actors.
        int[][][] typeTable = {
            {a(-1, 0, 0, 0), a(-1, 0, 0, 0), a(-1, 0, 0, 0)},
            people,
            {a(-1, 0, 0, 0), a(-1, 0, 0, 0), a(-1, 0, 0, 0), a(-1, 0, 0, 0)},
            {a(0, 0, 0, 0), a(0, 0, 0, 0), a(0, 0, 0, 0)},
            {a(0, 0, 0, 0)},
            {a(-1, 0, 0, 0), a(-1, 0, 0, 0), a(-1, 0, 0, 0), a(-1, 0, 0, 0), a(-1, 0, 0, 0)}};
        int[][] modes = new int[10][];
        for (int i = 0; i < 10; i++) {
            // Rows 0 to 8 name their own index, and row 9 repeats 8.
            modes[i] = a(i == 9 ? 8 : i, 0);
        }
        // doors {heading, event, player action, counterC, destination}, objects the same with the
        // object id last, the script object {heading, event, player action, counterC}, spawn points
        // {1 player / 0 others, the room come from}
        int[][][] frameTable = {
            {a(0), a(0), a(0)},
            modes,
            {a(0, 0, 8, 0, GARDEN), a(1, 0, 9, 0, STUDY), a(3, 0, 11, 0, HALL), a(2, 0, 10, 0, HALL)},
            {a(2, 0, 10, 1, 0), a(0, 0, 8, 0, 1), a(0, 3, 8, 0, 2)},
            {a(3, 2, 11, 0)},
            {a(1, GARDEN), a(1, STUDY), a(1, -1), a(1, HALL), a(0, 0)}};
        int[] shirts = {0xC44, 0x4C4, 0x44C, 0xCC4, 0xC4C, 0x4CC, 0xA62, 0x666, 0xEEE, 0x222};
        int[][] looks = new int[10][];
        for (int i = 0; i < 10; i++) {
            // The 12-bit shirt colour is split into two values, its high nibble and its low byte;
            // for example, 0xA62 gives 0x0A and 0x62.
            looks[i] = a(1, 2, 1, 1, 1, 2, 1, shirts[i] >> 8, shirts[i] & 0xFF);
        }
        int[][][] frames = {
            {a(2, 1, 0, 1, 0x04, 0xA4), a(2, 1, 0, 1, 0x0A, 0xAA), a(2, 1, 0, 1, 0x0E, 0x4E)},
            looks,
            {a(3, 1, 0, 1, 0x08, 0x42), a(3, 1, 0, 1, 0x08, 0x42), a(3, 1, 0, 1, 0x08, 0x42), a(3, 1, 0, 1, 0x08, 0x42)},
            {a(2, 1, 0, 1, 0x0C, 0x84), a(2, 1, 0, 1, 0x0C, 0x48), a(2, 1, 0, 1, 0x04, 0x8C)},
            {a(2, 1, 0, 1, 0x0E, 0xEE)},
            {a(-1), a(-1), a(-1), a(-1), a(-1)}};
        // the script object: the note is read, then the text
        int[][] paths = {a(1, 92, 15, 0)};
        // for each character: thresholds out of 100, then wait, walk about, go to scenery 0, nothing
        int[][] schedule = new int[16][];
        for (int m = 0; m < 8; m++) {
            // Each character gets two rows: the thresholds (the first rising with m, from 30 to
            // 37), then the four actions they select.
            schedule[2 * m] = a(30 + m, 60, 85, 99);
            schedule[2 * m + 1] = a(-42, -40, 0, -41);
        }
        // the room of each character in each quarter of the day
        int[][] plan = {a(0, 0, 1, 2), a(1, 0, 0, 2), a(2, 1, 0, 0), a(0, 2, 1, 1),
                a(1, 1, 2, 0), a(2, 2, 0, 1), a(0, 1, 2, 2), a(1, 2, 1, 0)};
        // the intro: the host greets the player at the gift, then the play starts
        int[][] scenes = {a(2, 0, 1, 9, 3, 4, 3, 0, 2, 1, 90, 15, 2, 1, 0, 2, 5, 3, 5, 0, 2, 4, 1,
                6, 0, 3, 1, 91, 15, 0)};
        // events: {kind, a, b}: 1 story flag, 2 a character's stat, 3 an item
        int[][] events = {a(0), a(1, 0, 0), a(2, 0, 5), a(3, 1, 0)};
        // usable objects: 1 the grid game, 2 the target game, 3 an item
        int[][] objects = {a(1), a(2), a(3, 0)};
        int[][] rooms2 = rooms;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The order of the writes below is the file's layout. The bytes tables store each value in
        // one byte and the shorts tables in two, so negative entries in schedule and frames need
        // the shorts writers.
        out.writeByte(HALL);
        bytes2(out, rooms2);
        shorts2(out, layers);
        shorts2(out, overlays);
        shorts2(out, tileInfo);
        shorts3(out, typeTable);
        bytes3(out, frameTable);
        shorts3(out, frames);
        bytes2(out, paths);
        shorts2(out, schedule);
        bytes2(out, plan);
        // The two item names are text indexes 110 and 111 ("Key" and "Letter"), written as
        // two-byte values.
        shorts(out, 110, 111);
        bytes2(out, scenes);
        bytes2(out, events);
        bytes2(out, objects);
        // The file name depends on n only; the contents are the same for every n.
        save("lv" + n, bytes);
    }

    static BufferedImage picture(int w, int h, int colour, int edge) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(edge));
        // The whole image is filled with the edge colour, then all but a 3-pixel border is painted
        // with the main colour.
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(colour));
        g.fillRect(3, 3, w - 6, h - 6);
        g.dispose();
        return image;
    }
}
