/*
 * Pins down the shared string, path, file, zip, number, base32 and byte-array helpers with direct
 * input and output pairs. Each test stands alone. The file tests work inside a JUnit
 * TemporaryFolder made fresh for every test, and the Robolectric runner supplies the application
 * context that the data-path move reads. Edge cases sit beside the normal ones: null and empty
 * input, missing files, case differences, numbers inside names, zip names in another charset and
 * zip entries that would land outside their target folder.
 */
package com.syrovia.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syrovia.android.yinlifun.R;
import com.syrovia.editor.label.parser.FloatList;
import com.syrovia.editor.label.parser.IntegerList;
import com.syrovia.view.DzResource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The rules of the common helpers that the jobs rest on: strings, paths and files, zip unpacking,
 * numbers, base32 and the byte ranges of printer frames.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommonRulesTest {

    /**
     * A new empty directory for every test, removed afterwards, so the file tests never see each
     * other's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void splitKeepsEveryPartAndListsParseThroughIt() {
        // A trailing separator gives a trailing empty part (HistoryManager reads "location/userID/").
        assertArrayEquals(new String[]{"a", "b", ""}, DzString.split("a/b/", '/'));
        // Two separators in a row keep an empty part between them rather than being merged into
        // one.
        assertArrayEquals(new String[]{"a", "", "b"}, DzString.split("a,,b", ","));
        // With no separator given, ';', '|' and ',' all split the text, so the four letters come
        // out as four parts.
        assertArrayEquals(new String[]{"x", "y", "z", "w"}, DzString.split("x;y|z,w"));
        // Empty input still gives one empty part, while null input gives null rather than an empty
        // array.
        assertArrayEquals(new String[]{""}, DzString.split(""));
        assertNull(DzString.split(null));
        // Parts are trimmed and the part that is not a number, the x, is dropped, leaving 1,2,3.
        assertEquals("1,2,3", IntegerList.valueOf(" 1, 2 ;x;3 ").toString());
        // A whole float value prints without its .0, so 2.0 comes back as 2.
        assertEquals("1.5,2", FloatList.valueOf("1.5|2.0").toString());
        // Empty and null parts are skipped, so no separator is written around the only value.
        assertEquals("1.2", DzString.joinWithOutEmpty("|", new String[]{"", "1.2", null}));
    }

    @Test
    public void comparingOrdersNumbersByValueAndNullFirst() {
        // Runs of digits compare by value and letters ignore case, so Label 2 sorts before label
        // 10 even though '1' sorts before '2' as text.
        assertTrue(DzString.enhanceCompareTo("Label 2", "label 10") < 0);
        assertTrue(DzString.enhanceCompareTo("Label 10", "Label 9") > 0);
        // The extra true argument makes case count for nothing, so ABC and abc compare as equal.
        assertEquals(0, DzString.enhanceCompareTo("ABC", "abc", true));
        assertTrue(DzString.enhanceCompareTo(null, "a") < 0);
        // An older or missing file version reloads the lists.
        assertTrue(DzString.compareTo("1.2", "1.3") < 0);
        // Null sorts before any version, which is how a missing version counts as older.
        assertTrue(DzString.compareTo(null, "1.3") < 0);
        // File names compare numbers by value too: 9 before 10.
        assertTrue(DzFile.nameComparator.compare("9", "10") < 0);
        DzArrayList<String> names = new DzArrayList<>(Arrays.asList("b", "c", "a"));
        Collections.sort(names);
        assertEquals(Arrays.asList("a", "b", "c"), names);
        // Names that differ only in case give the same key.
        assertEquals(DzString.toKey("Font A"), DzString.toKey("FONT a"));
        assertTrue(DzString.startsWithIgnoreCase("/Base/Online/x.wdfx", "/base/"));
        // The tail is removed only when the string ends with it, so _dtmp comes off abc_dtmp.
        assertEquals("abc", DzString.removeTailIf("abc_dtmp", "_dtmp"));
        // A start index past the end gives an empty string instead of an exception.
        assertEquals("", DzString.substring("ab", 5));
    }

    @Test
    public void hashingAndHiddenStrings() {
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD", DzString.dothanHash("abc"));
        // Null hashes the same as the empty string.
        assertEquals(DzString.dothanHash(""), DzString.dothanHash(null));
        assertEquals("https://cloud.example:3643", DzString.simpleEncrypt("https://cloud.example:3643"));
        assertTrue(DzString.isEmail("a.b@example.com"));
        // A string of digits is not taken as an email address.
        assertFalse(DzString.isEmail("13800000000"));
        // The space becomes %20 while the slash stays as it is.
        assertEquals("fonts/My%20Font.zip", DzString.urlEncode("fonts/My Font.zip"));
    }

    @Test
    public void pathsAndFileNames() {
        String p = "/base/Online/3F2504E0.1.png_dtmp";
        // The folder part keeps its trailing slash; a bare name gives an empty folder.
        assertEquals("/base/Online/", DzFile.getFilePath(p));
        assertEquals("", DzFile.getFilePath("name.wdfx"));
        assertEquals("3F2504E0.1.png_dtmp", DzFile.getFileName(p));
        // Only the last dot starts the extension by default, so the name keeps .1 and the
        // extension is .png_dtmp.
        assertEquals("3F2504E0.1", DzFile.fileNameWithoutExt(p));
        assertEquals(".png_dtmp", DzFile.getExtName(p));
        // With true the extension starts at the first dot of the name, giving .1.png_dtmp.
        assertEquals(".1.png_dtmp", DzFile.getExtName(p, true));
        // With both flags false the extension comes back without its dot.
        assertEquals("png", DzFile.getExtName("a/b.png", false, false));
        // A dot inside a folder name does not count, so c has no extension.
        assertEquals("", DzFile.getExtName("a.b/c"));
        // Only the last extension is swapped and the folder stays in front.
        assertEquals("/base/Online/3F2504E0.1.images", DzFile.fileNameWithNewExt(p, ".images"));
        assertEquals("3F2504E0.1", DzFile.compFileName(p, "", ""));
        // Gives the name of the folder that holds the file, without slashes.
        assertEquals("Online", DzFile.getParentDirectoryName(p));
        // A trailing slash is added when missing and not doubled when already there.
        assertEquals("/a/", DzFile.getSafePath("/a"));
        assertEquals("/a/", DzDirectory.safePath("/a/"));
        // Encoding removes the characters a file name cannot hold, such as '#' and '/', and
        // decoding gives back the exact original name.
        String name = "My #1 / label: 50%";
        String encoded = DzFile.encodeFileName(name);
        assertFalse(encoded.contains("#") || encoded.contains("/"));
        assertEquals(name, DzFile.decodeFileName(encoded));
        // The UUID is found inside the path and returned in upper case.
        assertEquals("3F2504E0-4F89-11D3-9A0C-0305E82C3301",
                DzUUID.getValidUUID("/x/0000/3f2504e0-4f89-11d3-9a0c-0305e82c3301.wdfx"));
    }

    @Test
    public void fileReadWriteCopyMoveListAndDelete() throws Exception {
        // The sub folder does not exist yet, so saving into it has to create it.
        String dir = DzFile.getSafePath(tmp.getRoot().getPath()) + "sub/";
        // The leading U+FEFF byte-order mark does not come back from loadString.
        assertTrue(DzFile.saveString(dir + "a.wdfx", "\uFEFFlabel"));
        assertEquals("label", DzFile.loadString(dir + "a.wdfx"));
        // A missing file reads as null, not as an empty string.
        assertNull(DzFile.loadString(dir + "missing.txt"));
        assertTrue(DzFile.copy(dir + "a.wdfx", dir + "a.1.png"));
        // After the move only the new name exists.
        assertTrue(DzFile.move(dir + "a.1.png", dir + "a.2.png"));
        assertFalse(DzFile.exists(dir + "a.1.png"));
        assertTrue(DzFile.saveString(dir + "b.wdfx", "x"));
        // *.WDFX still finds the lower-case .wdfx files, so pattern matching ignores case.
        assertEquals(Arrays.asList("a.wdfx", "b.wdfx"), DzFile.listFilesWithPattern(dir, "*.WDFX"));
        // a.*.* needs two dots, so a.wdfx is left out and only a.2.png matches.
        assertEquals(Arrays.asList("a.2.png"), DzFile.listFilesWithPattern(dir, "a.*.*"));
        assertEquals(dir + "a.2.png", DzFile.getFirstFile(dir, "a.*.png"));
        // a*.* matches a.wdfx and a.2.png, and the number of files deleted is returned.
        assertEquals(2, DzFile.deleteFiles(dir, "a*.*"));
        assertEquals(Arrays.asList("b.wdfx"), DzFile.getDirFileNames(dir));
        // A folder that does not exist gives null rather than an empty list.
        assertNull(DzFile.listFilesNeeded(dir + "none", null));
        // ../copy is taken relative to sub/, so the copy lands beside it under the temporary root.
        assertTrue(DzDirectory.copy(dir, dir + "../copy"));
        assertTrue(DzFile.exists(tmp.getRoot() + "/copy/b.wdfx"));
        assertTrue(DzDirectory.delete(dir));
        assertFalse(DzDirectory.exists(dir));
        // Deleting a file whose folder is already gone still returns true.
        assertTrue(DzFile.delete(dir + "b.wdfx"));
    }

    @Test
    public void dataOfAnEarlierVersionMovesIntoTheDataPath() {
        // A file saved under the old folder inside the external files directory must turn up under
        // the data path once getDataPath(true) runs, and the old folder must be gone.
        File old = new File(DzApplication.getContext().getExternalFilesDir(null), DzResource.getString(R.string.DzCommon_old_path1));
        assertTrue(DzFile.saveString(old + "/Local/a.wdfx", "label"));
        assertEquals("label", DzFile.loadString(DzApplication.getDataPath(true) + "Local/a.wdfx"));
        assertFalse(old.exists());
    }

    @Test
    public void unZipReadsGbkNamesAndKeepsEntriesInside() throws Exception {
        File zip = tmp.newFile("Fonts.zip");
        // Entry names are written in GBK, so they only come out right when unZipFile is given the
        // same charset.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip), Charset.forName("GBK"))) {
            out.putNextEntry(new ZipEntry("Fonts/宋体.ttf"));
            out.write("font".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            // A folder entry, which must become an empty folder after unpacking.
            out.putNextEntry(new ZipEntry("Fonts/zh/"));
            out.closeEntry();
        }
        String dest = tmp.getRoot() + "/base";
        assertTrue(DzFile.unZipFile(zip.getPath(), dest, "GBK"));
        assertEquals("font", DzFile.loadString(dest + "/Fonts/宋体.ttf"));
        assertTrue(DzDirectory.exists(dest + "/Fonts/zh"));

        // An entry named ../outside.txt would land above dest, so the whole unzip must fail and
        // write nothing outside.
        File evil = tmp.newFile("evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(evil))) {
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write(1);
            out.closeEntry();
        }
        assertFalse(DzFile.unZipFile(evil.getPath(), dest));
        assertFalse(new File(tmp.getRoot(), "outside.txt").exists());
        // A zip file that does not exist gives false instead of an exception.
        assertFalse(DzFile.unZipFile(tmp.getRoot() + "/none.zip", dest, "GBK"));
    }

    @Test
    public void numbersBooleansAndEnumsParse() {
        // Spaces around the number are trimmed, but trailing letters make the parse give null.
        assertEquals(42, DzInteger.parse(" 42 ").value);
        assertNull(DzInteger.parse("4x"));
        // Empty input falls back to the default that is passed in.
        assertEquals(255, DzInteger.parse("", 255));
        // Padded with zeros to the given width of 3.
        assertEquals("007", DzInteger.toString(7, 3));
        // A comma counts as the decimal point, so 1,5 reads as 1.5; a suffix such as 2f is
        // rejected.
        assertEquals(1.5f, DzFloat.parse("1,5").value, 0f);
        assertNull(DzFloat.parse("2f"));
        assertEquals(3f, DzFloat.parse("abc", 3), 0f);
        // 12.345 rounds to 12.35 at two decimals.
        assertEquals("12.35", DzFloat.toString(12.345f, 2));
        // Compared at two decimals, 12.001 and 12.004 count as the same.
        assertTrue(DzFloat.equals(12.001f, 12.004f, 2));
        // Yes reads as true; 0 reads as false even when the default is true, while a word it does
        // not know returns the default.
        assertTrue(DzBoolean.parse("Yes"));
        assertFalse(DzBoolean.parse("0", true));
        assertTrue(DzBoolean.valueOf("maybe", true));
        // Constant names match in any case, and a number can name one as well: 90 gives Right90.
        assertEquals(DzBitmap.Direction.Left90, DzEnum.valueOf(DzBitmap.Direction.class, "left90", DzBitmap.Direction.Normal));
        assertEquals(DzBitmap.Direction.Right90, DzEnum.valueOf(DzBitmap.Direction.class, "90", DzBitmap.Direction.Normal));
        // 1 names no TripleState constant, so the result is null.
        assertNull(DzEnum.valueOf(DzConfig.TripleState.class, (Object) "1"));
        // Turns add up: Left90 plus Rotate180 gives Right90.
        assertEquals(DzBitmap.Direction.Right90, DzBitmap.Direction.Left90.add(DzBitmap.Direction.Rotate180));
    }

    @Test
    public void base32AndPrinterByteRanges() {
        // Digits 0 to 9 come first and A is 10, so 10 reads as 1 * 32 + 0 = 32; W lies past the 32
        // symbols and gives -1.
        assertEquals(10, DsBase32.toBase32Int("A"));
        assertEquals(32, DsBase32.toBase32Int("10"));
        assertEquals(-1, DsBase32.toBase32Int("W"));
        // The 8 bits of 0xFF split into 5-bit groups, 11111 and 111 padded to 11100, which are 31
        // (V) and 28 (S).
        assertEquals("VS", DsBase32.encode(new byte[]{(byte) 0xFF}));
        // 128 bits of MD5 in 5-bit groups take 26 characters.
        assertEquals(26, DzMD5.getMD5Base32("abc").length());

        byte[] frame = new byte[4];
        // Copies source indices 1 up to but not including 3 into the frame from index 1, so 8 and
        // 7 land at 1 and 2 and both ends stay 0.
        DzArrays.copyTo(frame, 1, new byte[]{9, 8, 7, 6}, 1, 3);
        assertArrayEquals(new byte[]{0, 8, 7, 0}, frame);
        assertArrayEquals(new byte[]{8, 7}, DzArrays.subArray(new byte[]{9, 8, 7, 6}, 1, 3));
        // The high byte comes first: 0x12 then 0x34 gives 0x1234; a single byte reads as unsigned,
        // so 0xFE is 254 and not -2.
        assertEquals(0x1234, DzInteger.toInteger((byte) 0x12, (byte) 0x34));
        assertEquals(0xFE, DzInteger.toInteger((byte) 0xFE));
        // Lower-case hex with no separator between bytes.
        assertEquals("ab01", DzArrays.toString(new byte[]{(byte) 0xAB, 1}, DzArrays.HexSeperator.None));
    }
}
