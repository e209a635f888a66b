/*
 * Gathers static helpers that the rest of the program calls without an instance: a shared random
 * generator, copy-on-grow and copy-on-shrink for arrays, a box overlap test, one record store
 * reached by record number, and resource loading. The store field is shared state: openStore must
 * run before any read or write, and closeStore clears it again. Store reads fall back to empty
 * arrays or zeros, and store writes swallow their exceptions. The model and frame loaders share
 * open and readRows, filling arrays that are allocated beforehand, row by row in file order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Shared helpers: random numbers, array growth, box tests, the save store and resource loading.
 */
public final class ImageLoader {

    /**
     * Used by both pick overloads; reseed replaces its seed with the current time.
     */
    private static final Random random = new Random();
    private static RecordStore store;

    // Reseeds the generator; called on every state change.
    public static final void reseed() {
        random.setSeed(System.currentTimeMillis());
    }

    public static final void collectGarbage() {
        System.gc();
    }

    // 0 .. n-1
    public static final int pick(int n) {
        // Masking off the sign bit keeps the remainder in 0..n-1; for example nextInt -7 becomes
        // 2147483641, and % 5 gives 1. An n of 0 or less answers 0 instead of dividing by zero.
        return n <= 0 ? 0 : (random.nextInt() & 0x7fffffff) % n;
    }

    // min .. max inclusive
    public static final int pick(int min, int max) {
        // pick(3, 5) calls pick(3), which gives 0..2, so the result is 3..5.
        return min + pick(max - min + 1);
    }

    public static final byte[] append(byte value, byte[] array) {
        // The array is never grown in place; callers must keep the returned copy.
        byte[] grown = new byte[array.length + 1];
        System.arraycopy(array, 0, grown, 0, array.length);
        grown[array.length] = value;
        return grown;
    }

    public static final int[] append(int value, int[] array) {
        int[] grown = new int[array.length + 1];
        System.arraycopy(array, 0, grown, 0, array.length);
        grown[array.length] = value;
        return grown;
    }

    // Drops the first entry equal to value; the array is returned as is when there is none.
    public static final byte[] remove(byte value, byte[] array) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                // Only the first match is dropped, and a new, shorter array comes back.
                return removeAt(i, array);
            }
        }
        return array;
    }

    public static final byte[] removeAt(int index, byte[] array) {
        // The index must be in 0..length-1; removeAt(1, {4, 5, 6}) copies {4}, then {6}, giving
        // {4, 6}.
        byte[] shrunk = new byte[array.length - 1];
        System.arraycopy(array, 0, shrunk, 0, index);
        System.arraycopy(array, index + 1, shrunk, index, array.length - index - 1);
        return shrunk;
    }

    // Boxes are corners {x1, y1, x2, y2} and {x3, y3, x4, y4}.
    public static final boolean intersects(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // The comparisons are strict, so boxes that only touch do not overlap: x2 == x3 gives
        // false.
        return x1 < x4 && x3 < x2 && y1 < y4 && y3 < y2;
    }

    /**
     * Opens the save store; answers 1 when it had to be created, with empty records 1..records,
     * and 0 when it already existed.
     */
    public static final int openStore(String name, int records) {
        try {
            store = RecordStore.openRecordStore(name, true);
            // A store that already holds records is left untouched.
            if (store.getNumRecords() > 0) {
                return 0;
            }
            for (int i = 0; i < records; i++) {
                // Record ids start at 1, so these empty records become ids 1..records, the numbers
                // the read and write helpers take.
                store.addRecord(new byte[0], 0, 0);
            }
            return 1;
        } catch (RecordStoreException e) {
            // With store null, later reads land in their catch and return empty data.
            store = null;
            return 0;
        }
    }

    public static final void closeStore() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        store = null;
    }

    public static final byte[] readBytes(int record) {
        try {
            byte[] data = store.getRecord(record);
            // An empty record can come back as null, so it is turned into a zero-length array.
            return data == null ? new byte[0] : data;
        } catch (Exception e) {
            return new byte[0];
        }
    }

    public static final void writeBytes(byte[] data, int record) {
        try {
            store.setRecord(record, data, 0, data.length);
        } catch (Exception e) {
        }
    }

    public static final byte readByte(int record) {
        byte[] data = readBytes(record);
        return data.length > 0 ? data[0] : 0;
    }

    public static final void writeByte(byte value, int record) {
        writeBytes(new byte[] { value }, record);
    }

    public static final int[] readInts(int record, int count) {
        byte[] data = readBytes(record);
        int[] values = new int[count];
        // The loop stops at count or at the end of the data, so a short record leaves the rest 0;
        // a 6-byte record read with count 2 fills only values[0].
        for (int i = 0; i < count && i * 4 + 3 < data.length; i++) {
            // Big-endian: bytes 0, 0, 1, 44 give 300.
            values[i] = ((data[i * 4] & 0xff) << 24) | ((data[i * 4 + 1] & 0xff) << 16)
                    | ((data[i * 4 + 2] & 0xff) << 8) | (data[i * 4 + 3] & 0xff);
        }
        return values;
    }

    public static final void writeInts(int[] values, int record, int count) {
        byte[] data = new byte[count * 4];
        for (int i = 0; i < count; i++) {
            // The high byte is written first, matching readInts; 300 is stored as 0, 0, 1, 44.
            data[i * 4] = (byte) (values[i] >> 24);
            data[i * 4 + 1] = (byte) (values[i] >> 16);
            data[i * 4 + 2] = (byte) (values[i] >> 8);
            data[i * 4 + 3] = (byte) values[i];
        }
        writeBytes(data, record);
    }

    public static final int readInt(int record) {
        return readInts(record, 1)[0];
    }

    public static final void writeInt(int value, int record) {
        writeInts(new int[] { value }, record, 1);
    }

    // A missing or broken image gives a blank 1x1 placeholder.
    public static final Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            // One zero pixel with alpha enabled gives a fully transparent image.
            return Image.createRGBImage(new int[1], 1, 1, true);
        }
    }

    // dir/0.png .. dir/(n-1).png
    public static final Image[] loadImages(String dir, int n) {
        Image[] images = new Image[n];
        for (int i = 0; i < n; i++) {
            // loadImages("/a", 2) loads /a/0.png and /a/1.png.
            images[i] = loadImage(dir + "/" + i + ".png");
        }
        return images;
    }

    /**
     * Reads count rows of cols big-endian shorts, the .mou module format; a missing file gives
     * rows of zeros.
     */
    public static final short[][] loadModel(int count, int cols, String path) {
        short[][] rows = new short[count][cols];
        DataInputStream in = open(path);
        if (in != null) {
            try {
                // A file that ends early stops the read, and the rows not yet read stay zero.
                readRows(in, rows);
            } catch (IOException e) {
            }
            closeQuietly(in);
        }
        return rows;
    }

    /**
     * The .fl file holds the number of rows of each of count frames, the .frm file all their rows
     * back to back, cols shorts each.
     */
    public static final short[][][] loadFrames(int count, int cols, String countsPath, String framesPath) {
        // The counts file is read as count rows of one short each.
        short[][] rowCounts = loadModel(count, 1, countsPath);
        short[][][] frames = new short[count][][];
        for (int f = 0; f < count; f++) {
            // Frame f gets rowCounts[f][0] rows; a missing counts file gives every frame zero
            // rows.
            frames[f] = new short[rowCounts[f][0]][cols];
        }
        DataInputStream in = open(framesPath);
        if (in != null) {
            try {
                for (int f = 0; f < count; f++) {
                    // All frames come from one stream in order, so the rows of frame f follow
                    // directly after those of frame f-1.
                    readRows(in, frames[f]);
                }
            } catch (IOException e) {
            }
            closeQuietly(in);
        }
        return frames;
    }

    private static DataInputStream open(String path) {
        // A missing resource gives null, which the callers check for.
        InputStream stream = ImageLoader.class.getResourceAsStream(path);
        return stream == null ? null : new DataInputStream(stream);
    }

    private static void readRows(DataInputStream in, short[][] rows) throws IOException {
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length; c++) {
                // Each readShort takes two bytes, high byte first.
                rows[r][c] = in.readShort();
            }
        }
    }

    private static void closeQuietly(InputStream in) {
        try {
            in.close();
        } catch (IOException e) {
        }
    }
}
