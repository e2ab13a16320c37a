/*
 * Covers a set of file and data helpers under Robolectric. FileUtils writes, renames, hashes and
 * splits; ZipExtractor reads entries, both as text and into files. ConvertUtil and MapHelper turn
 * JSON and loosely typed maps into typed values. The IllegalWordFilter singleton loads words from
 * a file or an asset, and AnimalOrder reads goods data out of game parameters. Temporary files
 * come from a JUnit rule, and the word filter's static instance is cleared by reflection before
 * each use so that loaded words do not carry between tests.
 */
package com.misarel.android.utils;

import static org.junit.Assert.*;

import com.misarel.android.PlainGameActivity;
import com.misarel.android.ZipExtractor;
import com.misarel.android.platform.AnimalOrder;
import com.misarel.android.platform.model.GoodsMeta;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileHelpersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesAtomicallyAndChecksTheMd5InTheName() throws Exception {
        File probe = tmp.newFile("probe");
        FileUtils.writeStringToFile(probe, "clover");
        // The probe only serves to learn the MD5 of "clover"; that hash, in upper case, becomes
        // the middle part of the real file's name.
        String md5 = FileUtils.getFileMd5(probe);

        File named = new File(tmp.getRoot(), "config." + md5.toUpperCase() + ".zip");
        FileUtils.writeBytesToFile(named, "clover".getBytes());
        // The check passes although the name holds the hash in upper case.
        assertTrue(FileUtils.checkFileMd5(named));
        // The atomic write leaves no .tmp file behind once it has finished.
        assertFalse(new File(named.getPath() + ".tmp").exists());
        assertEquals("clover", FileUtils.readFileToString(named.getPath()));
        File tmpNamed = new File(named.getPath() + ".tmp");
        // After the rename to the .tmp name, checkTmpFileMd5 still finds the hash in the part of
        // the name before that suffix.
        FileUtils.ensureRename(named, tmpNamed);
        assertTrue(FileUtils.checkTmpFileMd5(tmpNamed));

        // a wrong hash, and a name too short to hold one
        FileUtils.writeStringToFile(named, "changed");
        assertFalse(FileUtils.checkFileMd5(named));
        // The name "probe" has no hash part, and the check gives false rather than throwing.
        assertFalse(FileUtils.checkFileMd5(probe));
    }

    @Test
    public void explodeKeepsEmptyPieces() {
        // Empty pieces between separators are kept, and an empty input gives one empty piece, not
        // an empty list.
        assertEquals(Arrays.asList("a", "", "b"), FileUtils.explode(".", "a..b"));
        assertEquals(Collections.singletonList(""), FileUtils.explode(".", ""));
        assertEquals("name.zip", FileUtils.getFileName("/x/y/name.zip"));
    }

    @Test
    public void downloadPathIsTheAppsExternalFolder() {
        String path = FileUtils.getDownloadPath(RuntimeEnvironment.getApplication());
        assertEquals(RuntimeEnvironment.getApplication().getExternalFilesDir(null).getAbsolutePath(), path);
        assertEquals(path, FileUtils.getApkDownloadPath(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void zipExtractorCopiesAndReadsEntries() throws Exception {
        File zip = tmp.newFile("a.zip");
        // The leading 'x' puts every 'é' at an odd byte offset. Its two UTF-8 bytes at offsets
        // 4095 and 4096 therefore straddle the end of the first 4096-byte read, and 1 + 3000*2 =
        // 6001 bytes are written in all.
        String text = "x" + "é".repeat(3000); // a two-byte character sits across the 4096-byte buffer edge
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/t.txt"));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        ZipExtractor zx = new ZipExtractor(zip);
        assertEquals(1, zx.size());
        assertTrue(zx.exists("assets/t.txt"));
        assertEquals(text, zx.extractFileToString("assets/t.txt"));
        File out = new File(tmp.getRoot(), "t.txt");
        zx.extractFile("assets/t.txt", out.getPath());
        // The file matches the entry byte for byte, and no .tmp file is left beside it.
        assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(out.toPath()));
        assertFalse(new File(out.getPath() + ".tmp").exists());
        try {
            // A name with no entry in the archive throws FileNotFoundException.
            zx.extractFile("assets/none", out.getPath());
            fail();
        } catch (FileNotFoundException expected) {
        }
        zx.close();
    }

    @Test
    public void convertUtilTurnsNestedJsonIntoMapsAndLists() throws Exception {
        Map<String, Object> map = ConvertUtil.JSONObject2Map(
                new JSONObject("{\"a\":{\"b\":[1,{\"c\":\"d\"}]},\"n\":null}"));
        Map<?, ?> a = (Map<?, ?>) map.get("a");
        List<?> b = (List<?>) a.get("b");
        assertEquals(1, b.get(0));
        assertEquals("d", ((Map<?, ?>) b.get(1)).get("c"));
        // A JSON null stays JSONObject.NULL in the map instead of becoming a Java null.
        assertEquals(JSONObject.NULL, map.get("n"));
    }

    @Test
    public void mapHelperConvertsAndFallsBack() {
        Map<String, Object> m = new HashMap<>();
        m.put("price", "6.5");
        m.put("id", 7);
        MapHelper h = new MapHelper(m);
        // The string "6.5" gives 6 through optInt and 6.5 through optDouble, but optLong returns
        // the fallback -1 for it. The integer 7 becomes "7" through optString. A missing key gives
        // the fallback, while a null map gives null even though a fallback is passed.
        assertEquals(Integer.valueOf(6), h.optInt("price", 0));
        assertEquals(Double.valueOf(6.5), h.optDouble("price", 0.0));
        assertEquals("7", h.optString("id", null));
        assertEquals(Long.valueOf(-1), h.optLong("price", -1L));
        assertEquals("none", h.getValue("missing", "none"));
        assertNull(new MapHelper(null).getValue("id", "none"));
    }

    @Test
    public void wordFilterFromAFile() throws Exception {
        resetWordFilter();
        File words = tmp.newFile("words.txt");
        // Words are trimmed and blank lines skipped. Matching finds a word inside longer text and
        // ignores case ("badword" in "so badword here", "UGLY" for "ugly"), and blank text is
        // never illegal.
        Files.write(words.toPath(), "  BadWord \n\n   \nugly\n".getBytes());
        IllegalWordFilter filter = IllegalWordFilter.getInstance();
        filter.loadWordsWithFullPath(words.getPath());
        assertTrue(filter.isIllegalWord("so badword here"));
        assertTrue(filter.isIllegalWord("UGLY"));
        assertFalse(filter.isIllegalWord("fine text"));
        assertFalse(filter.isIllegalWord("   "));
    }

    @Test
    public void wordFilterFromAnAsset() throws Exception {
        PlainGameActivity.start();
        resetWordFilter();
        IllegalWordFilter filter = IllegalWordFilter.getInstance();
        // The asset bundleVersion is loaded as a word list, and the test expects a word from it to
        // match "version 1". Loading an asset that does not exist then leaves no words, rather
        // than keeping the earlier ones.
        filter.loadWordsWithAssetsFile("bundleVersion");
        assertTrue(filter.isIllegalWord("version 1"));
        filter.loadWordsWithAssetsFile("no_such_words.txt");
        assertFalse(filter.isIllegalWord("version 1"));
    }

    private static void resetWordFilter() throws Exception {
        Field f = IllegalWordFilter.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void orderReadsTheGameParams() {
        Map<String, Object> meta = new HashMap<>();
        meta.put("id", 7);
        meta.put("price", 6.5);
        meta.put("props", "Gems");
        meta.put("googleplay", " gems.1 ");
        Map<String, Object> params = new HashMap<>();
        params.put("uid", "12345");
        params.put("meta", meta);
        // The subclass names the meta key to read the pay code from, here "googleplay".
        AnimalOrder order = new AnimalOrder("t1", params) {
            @Override
            protected String getKeyOfPayCode() {
                return "googleplay";
            }
        };
        // The uid string "12345" becomes a long, and the amount is 1 when params give none.
        assertEquals(12345L, order.getUid());
        assertEquals(1, order.getAmount());
        GoodsMeta goods = order.getGoodsMeta();
        assertEquals(7, goods.getGoodsId());
        // The pay code is trimmed. The price 6.5 becomes 650 in fen, and getMoney gives the whole
        // part, 6.
        assertEquals("gems.1", goods.getPayCode());
        assertEquals(650, goods.getMoneyInFen());
        assertEquals(6, goods.getMoney());
        assertEquals("Gems", goods.getProductName());

        // With no meta and a blank pay-code key, the order still yields goods, with id 0.
        params.remove("meta");
        assertEquals(0, new AnimalOrder("t2", params) {
            @Override
            protected String getKeyOfPayCode() {
                return " ";
            }
        }.getGoodsMeta().getGoodsId());
    }
}
