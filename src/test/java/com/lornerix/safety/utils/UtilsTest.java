/*
 * Robolectric unit tests for the utils package. They cover SQLiteDB escaping and transaction
 * behaviour on in-memory databases, MrfDatabaseManager copying and reopening a bundled database,
 * HttpUtil retrying against a MockWebServer, and the Global hex, zip and file-name helpers. Each
 * test builds its own database, server or temporary files, so the tests do not depend on their
 * running order.
 */
package com.lornerix.safety.utils;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.lornerix.safety.TestBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipFile;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void sqliteDbEscapesOnWriteAndUnescapesOnRead() throws Exception {
        // Passing null to SQLiteDatabase.create opens an in-memory database, which disappears when
        // the test ends.
        SQLiteDB db = new SQLiteDB(SQLiteDatabase.create(null));
        db.execSQL("create table t(id integer primary key, txt text, login_time real)");
        ContentValues values = new ContentValues();
        values.put("txt", "a'b \"c\" <d> & e");
        values.put("login_time", 1.5);
        db.insert("t", values);

        // The row round-trips unchanged even though the stored text is escaped, so first must
        // unescape what insert escaped.
        JSONObject row = db.first("select txt, login_time from t");
        assertEquals("a'b \"c\" <d> & e", row.getString("txt"));
        // The stored real 1.5 read through getLong comes back as 1.
        assertEquals(1, row.getLong("login_time"));
        // The apostrophe is stored as &apos;, so a raw LIKE on the entity matches the one row.
        assertEquals(1, db.count("t", "txt like '%&apos;%'"));
        // first returns null rather than an empty object when id 9 matches nothing.
        assertNull(db.first("select txt from t where id = ?", new String[]{"9"}));
    }

    @Test
    public void sqliteDbTransactionsCommitAllOrNothing() throws Exception {
        SQLiteDatabase raw = SQLiteDatabase.create(null);
        SQLiteDB db = new SQLiteDB(raw);
        db.execSQL("create table t(id integer primary key, txt text)");

        // The second statement fails, which rolls back the first insert as well, so the count
        // stays at 0.
        assertFalse(db.executeTransaction(Arrays.asList(
                "insert into t(txt) values('one')", "insert into nowhere values(1)")));
        assertEquals(0, db.count("t"));
        assertTrue(db.executeTransaction(Arrays.asList(
                "insert into t(txt) values('one')", "insert into t(txt) values('two')")));
        assertEquals(2, db.count("t"));

        // executeSQLsQuick also reports the failure, but 'three' stays committed: the count goes
        // from 2 to 3 with no rollback.
        assertFalse(db.executeSQLsQuick(Arrays.asList(
                "insert into t(txt) values('three')", "insert into nowhere values(1)")));
        assertEquals(3, db.count("t"));

        ContentValues values = new ContentValues();
        values.put("txt", "fo'ur");
        assertTrue(db.insertTransaction(Collections.singletonList("t"), Collections.singletonList(values)));
        assertEquals("fo'ur", db.first("select txt from t order by id desc").getString("txt"));
        // There are four rows (one, two, three, fo'ur), and each table is paired with its own
        // where clause and arguments by index, so deleting two of them leaves 2.
        assertTrue(db.deleteTransaction(Arrays.asList("t", "t"), Arrays.asList("txt = ?", "txt = ?"),
                Arrays.asList(new String[]{"one"}, new String[]{"two"})));
        assertEquals(2, db.count("t"));

        // A batch inside the caller's transaction leaves it open, and it rolls back with it.
        raw.beginTransaction();
        ContentValues five = new ContentValues();
        five.put("txt", "five");
        // insertTransaction joins the caller's open transaction instead of ending it.
        assertTrue(db.insertTransaction(Collections.singletonList("t"), Collections.singletonList(five)));
        assertTrue(raw.inTransaction());
        // Ending without setTransactionSuccessful discards 'five', so the count is still 2.
        raw.endTransaction();
        assertEquals(2, db.count("t"));
    }

    @Test
    public void databaseManagerCopiesItsAssetOnceAndKeepsChanges() throws Exception {
        TestBackend.newDatabaseManager();
        MrfDatabaseManager.initManager(RuntimeEnvironment.getApplication());
        MrfDatabaseManager manager = MrfDatabaseManager.getManager();
        SQLiteDatabase db = manager.getDatabase("safety.sqlite");
        // The database is a real file on disk, not an in-memory one.
        File file = new File(db.getPath());
        assertTrue(file.exists());
        db.execSQL("insert into t_user(identifier, name, pwd, remember_pwd) values (?, ?, ?, 1)",
                new Object[]{"ACME", "alice", "secret"});

        // If the asset were copied again on reopen, it would overwrite the file and the count
        // below would be 0, not 1.
        assertTrue(manager.closeDatabase("safety.sqlite"));
        SQLiteDatabase reopened = manager.getDatabase("safety.sqlite");
        assertEquals(1, new SQLiteDB(reopened).count("t_user"));
        // A name with no matching database gives null.
        assertNull(manager.getDatabase("missing.sqlite"));
    }

    @Test
    public void requestsAreRetriedUpToTheLimitWhileTheServerFails() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(500).setBody("busy"));
        server.enqueue(new MockResponse().setBody("{\"d\":\"ok\"}"));
        // The queue holds one 500, one success, then four 503 responses with bodies "down 0" to
        // "down 3".
        for (int i = 0; i < 4; i++) {
            server.enqueue(new MockResponse().setResponseCode(503).setBody("down " + i));
        }
        server.start();
        try {
            String url = server.url("/x").toString();
            // The 500 is retried, and the second attempt succeeds, so the server sees 2 requests.
            assertEquals("{\"d\":\"ok\"}", HttpUtil.get().remoteRequestPost(url, new JSONObject()));
            assertEquals(2, server.getRequestCount());
            // All four 503 responses are used up, and the body of the last failure is returned,
            // which makes 6 requests in total.
            assertEquals("down 3", HttpUtil.get().remoteRequestPost(url, new JSONObject()));
            assertEquals(6, server.getRequestCount());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void globalZipsHexAndFileNames() throws Exception {
        File a = folder.newFile("a.txt");
        // The hex digits are read regardless of case: "0aFF41" gives the three bytes 0x0A, 0xFF,
        // 0x41.
        Global.createFileWithByte(Global.hexStrToBytes("0aFF41"), a.getPath());
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF, 0x41}, java.nio.file.Files.readAllBytes(a.toPath()));
        assertNull(Global.hexStrToBytes(""));

        String dir = folder.getRoot().getPath();
        // The missing none.txt is skipped without failing, and each entry is named by the file's
        // base name.
        assertTrue(Global.filesToZip(Arrays.asList(a.getPath(), dir + "/none.txt"), dir, "logs"));
        try (ZipFile zip = new ZipFile(dir + "/logs.zip")) {
            assertEquals(1, zip.size());
            assertNotNull(zip.getEntry("a.txt"));
        }
        // Creating the same zip a second time returns false because logs.zip already exists.
        assertFalse(Global.filesToZip(Collections.singletonList(a.getPath()), dir, "logs"));
        // Comparing the number of open descriptors under /proc/self/fd before and after zipping
        // three files checks that every stream is closed; this check needs a Linux /proc.
        File openFiles = new File("/proc/self/fd");
        int open = openFiles.list().length;
        assertTrue(Global.filesToZip(Arrays.asList(a.getPath(), folder.newFile("b.txt").getPath(),
                folder.newFile("c.txt").getPath()), dir, "three"));
        assertEquals(open, openFiles.list().length);
        assertFalse(Global.filesToZip(Collections.<String>emptyList(), dir, "other"));

        // Only the last extension is handled: the name keeps "a.tar", and the extension is "gz".
        assertEquals("a.tar", Global.getFileNameNoEx("a.tar.gz"));
        assertEquals("gz", Global.getExtensionName("a.tar.gz"));
        // A name with no dot returns the whole name as its extension.
        assertEquals("noext", Global.getExtensionName("noext"));
        assertEquals("b.png", Global.getFileName("/x/y/b.png"));
        // getFileName needs a '/' and returns null for a bare name.
        assertNull(Global.getFileName("b.png"));
    }
}
