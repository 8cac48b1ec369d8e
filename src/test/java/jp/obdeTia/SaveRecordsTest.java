/*
 * Exercises the persistence helpers on the app's SystemHelper, reading back everything each test
 * writes. Number and string records go through openWriter/closeWriter and openReader/closeReader;
 * a flipped byte must mark the reader corrupted, and readers return null at the end or when a file
 * is missing. A raw zip is unpacked from a resource that rawResource() injects into the activity.
 * An entry too large for the free space must set fatalError and show a dialog whose neutral button
 * finishes the activity.
 */
package jp.obdeTia;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;

import androidx.fragment.app.DialogFragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** Save data through the hub's SystemHelper: ciphered number records, strings, int files, streams, prefs, raw zips. */
public class SaveRecordsTest extends AppTestBase {

    @Test
    public void numberAndStringRecordsRoundTripAtTheEdgesOfTheEncoding() throws Exception {
        // The values cover zero, single digits, the 7-digit block boundary at 9999999/10000000,
        // values needing several blocks, and both int extremes.
        SystemHelper helper = app.systemHelper;
        // one digit; 7 digits (one block); 8+ digits are written as several blocks of 6; signs; the int range
        int[] values = {0, 7, -1, 9999999, -9999999, 10000000, -10000001, 123456789, 1000000000,
                Integer.MAX_VALUE, Integer.MIN_VALUE};
        // Ten rounds repeat the same values so that several random check-number draws are decoded.
        for (int round = 0; round < 10; round++) { // each write draws new check numbers
            SystemHelper.RecordWriter out = helper.openWriter("numbers");
            for (int v : values) {
                helper.writeNumber(v, out);
            }
            helper.writeStringRecord("名前 name", out);
            // A null string is written and read back as null, in sequence with the records around
            // it.
            helper.writeStringRecord(null, out);
            helper.closeWriter(out);
            SystemHelper.RecordReader in = helper.openReader("numbers");
            for (int v : values) {
                assertEquals(v, helper.readNumberRecord(in));
            }
            assertEquals("名前 name", helper.readStringRecord(in));
            assertNull(helper.readStringRecord(in));
            // Past the last record, reads return null without setting corrupted.
            assertNull(helper.readNumberRecord(in));
            assertFalse(in.corrupted);
            helper.closeReader(in);
        }
        // The single-string file helper and the by-name reader share one format. A missing name
        // returns null instead of throwing.
        helper.writeStringFile("title", "Hi");
        assertEquals("Hi", helper.readStringRecord("title"));
        assertNull(helper.readStringRecord("missing"));
        assertNull(helper.readNumberRecord("missing"));
    }

    @Test
    public void aTamperedNumberRecordReadsAsCorrupted() throws Exception {
        app.systemHelper.writeIntFile("score", 4321);
        assertEquals(4321, app.systemHelper.readNumberRecord("score"));
        // the file is 7 ints; the last one's lowest decimal digit moves by one
        RandomAccessFile file = new RandomAccessFile(app.context.getFilesDir() + "score", "rw");
        // Seven ints make a 28-byte file, so offset 27 is its final byte. XOR 1 flips only that
        // byte's low bit.
        file.seek(27);
        int last = file.read();
        file.seek(27);
        file.write(last ^ 1);
        file.close();
        SystemHelper.RecordReader in = app.systemHelper.openReader("score");
        assertNull(app.systemHelper.readNumberRecord(in));
        assertTrue(in.corrupted);
        in.close();
    }

    @Test
    public void streamsAndPrefsRoundTrip() throws Exception {
        // 10000 bytes make the copy loop run three times: 4096, 4096 and 1808. The i*7 pattern
        // keeps neighbouring bytes distinct.
        byte[] data = new byte[10000]; // more than the 4096-byte copy buffer
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        app.systemHelper.copyStreamToFile("image.gif", new ByteArrayInputStream(data));
        InputStream in = app.systemHelper.openInputStream("image.gif");
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            read.write(b);
        }
        in.close();
        assertArrayEquals(data, read.toByteArray());
        // A missing file gives null instead of an exception.
        assertNull(app.systemHelper.openInputStream("none.gif"));

        app.systemHelper.putPrefInt("alertAgreement", "tips", 3);
        assertEquals(3, app.systemHelper.getPrefInt("alertAgreement", "tips"));
        assertEquals(3, prefs("alertAgreement").getInt("tips", 0));
        // A missing key reads as -1. getPrefIntOrDefault returns the supplied fallback instead.
        assertEquals(-1, app.systemHelper.getPrefInt("alertAgreement", "other"));
        assertEquals(5, app.systemHelper.getPrefIntOrDefault("alertAgreement", "other", 5));
    }

    @Test
    public void unzipResourceUnpacksARawZipIntoTheFilesFolderOrShowsTheStorageFullDialog() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(zip);
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // The folder part of "fonts/font.ttf" is dropped: the file lands directly in dir, and the
        // returned list keeps zip order.
        zos.putNextEntry(new ZipEntry("fonts/font.ttf"));
        zos.write(data);
        zos.putNextEntry(new ZipEntry("b.txt"));
        zos.write("hello".getBytes());
        zos.close();
        rawResource("font", zip.toByteArray());
        String dir = app.context.getFilesDir() + "/";
        ArrayList<String> files = app.systemHelper.unzipResource("font", "raw", dir);
        assertEquals(Arrays.asList(dir + "font.ttf", dir + "b.txt"), files);
        assertArrayEquals(data, Files.readAllBytes(new File(files.get(0)).toPath()));
        assertEquals("hello", new String(Files.readAllBytes(new File(files.get(1)).toPath())));
        // A resource name that doesn't resolve yields an empty list and does not raise fatalError.
        assertTrue(app.systemHelper.unzipResource("missing", "raw", dir).isEmpty());
        assertFalse(app.fatalError);

        // an entry whose size (zip64 field: 2^50 bytes) is beyond the free space
        ByteBuffer entry = ByteBuffer.allocate(55).order(ByteOrder.LITTLE_ENDIAN);
        entry.putInt(0x04034b50).putShort((short) 45).putShort((short) 0).putShort((short) 0).putInt(0).putInt(0)
                .putInt(-1).putInt(-1).putShort((short) 5).putShort((short) 20).put("a.bin".getBytes())
                .putShort((short) 1).putShort((short) 16).putLong(1L << 50).putLong(1L << 50);
        rawResource("font", entry.array());
        assertTrue(app.systemHelper.unzipResource("font", "raw", dir).isEmpty());
        // The storage-full dialog is posted to the main looper, so idle() must run before
        // fatalError and the fragment are checked.
        idle();
        assertTrue(app.fatalError);
        DialogFragment fragment = (DialogFragment) app.activity.getSupportFragmentManager().getFragments().get(0);
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertTrue(dialog.isShowing());
        // Pressing the neutral button finishes the activity only after the looper runs again.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(app.activity.isFinishing());
    }

    // the app ships no raw zip: the activity's resources answer the test's bytes as the raw resource name
    private void rawResource(final String name, final byte[] bytes) throws Exception {
        // An anonymous Resources subclass is built over the application's assets, metrics and
        // configuration, so that every other lookup behaves as before.
        final Resources base = app.activity.getApplicationContext().getResources();
        Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public int getIdentifier(String n, String type, String pkg) {
                // The same fixed id links getIdentifier to openRawResource. Each open returns a
                // fresh stream over the same bytes.
                return n.equals(name) && type.equals("raw") ? 0x7f0f0fff : base.getIdentifier(n, type, pkg);
            }

            @Override
            public InputStream openRawResource(int id) {
                return id == 0x7f0f0fff ? new ByteArrayInputStream(bytes) : base.openRawResource(id);
            }
        };
        // The private mResources field of the activity is replaced through reflection, so the
        // activity's getResources returns the override.
        Field f = ContextThemeWrapper.class.getDeclaredField("mResources");
        f.setAccessible(true);
        f.set(app.activity, res);
    }
}
