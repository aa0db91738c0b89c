/*
 * Drives the MemorialExport plugin's save call end to end against a local HTTPS ExportServer that
 * is started once for the class. The page posts save and the plugin downloads the hall's archive.
 * It then opens a create-document dialog and copies the zip into the document chosen there. The
 * tests cover a full save, a cancelled dialog, a failed write, bad arguments, server refusals, the
 * download checks, the one-export-at-a-time rule and the pruning of old cached archives at start.
 * The tests share the static server, whose export context serving swaps for a time, and they check
 * for threads and cache files named memorial-export-.
 */
package com.zenrilix.yunjisi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import exportserver.ExportServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MemorialExportTest {
    /**
     * A relative path, resolved against the working directory, so the tests must run from the
     * folder that holds stubs.
     */
    private static final Path DATA = Path.of("stubs/export-server/data");
    private static HttpsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ExportServer.start(DATA);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /**
     * Returns the callback id at once. The reply is read later with Page.reply.
     */
    private static String save(MainActivity activity, String hallId, String token) {
        return Page.post(activity, "MemorialExport", "save", new JSObject().put("hallId", hallId).put("token", token));
    }

    /**
     * Reads the error message of a save that is expected to reject.
     */
    private static String refusal(MainActivity activity, String hallId, String token) throws Exception {
        return Page.reply(activity, save(activity, hallId, token)).getString("message");
    }

    /** Waits for the save dialog that the export opens. */
    private static Intent dialog(MainActivity activity) throws InterruptedException {
        // The dialog opens only after the archive has downloaded, so the looper is idled and
        // polled until a started activity appears.
        IntentForResult started = Page.await("save dialog", () -> shadowOf(activity).getNextStartedActivityForResult());
        return started.intent;
    }

    /** Waits for the export's own threads to end, then checks that the cached archive is gone. */
    private static void assertExportEnded(MainActivity activity) throws InterruptedException {
        // Joins every live thread whose name starts with memorial-export-, waiting up to 20 s for
        // each. Threads that have already ended return at once.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("memorial-export-")) thread.join(20000);
        }
        // Zero matching names in the cache directory means the temporary archive was deleted after
        // the export ended.
        assertEquals(0, activity.getCacheDir().list((dir, name) -> name.startsWith("memorial-export-")).length);
    }

    @Test
    public void saveCopiesTheHallsArchiveToTheChosenDocument() throws Exception {
        MainActivity activity = Page.open();
        // The tests treat lin-token as the owner of hall 1024; chen-token is known but not the
        // owner.
        String callbackId = save(activity, "1024", "lin-token");
        Intent request = dialog(activity);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals("application/zip", request.getType());
        assertEquals("忆园纪念馆-1024.zip", request.getStringExtra(Intent.EXTRA_TITLE));
        Uri document = Uri.parse("content://documents/document/1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Makes the content resolver write into written when that URI is opened, so the copied
        // bytes can be read back.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
        // Delivers the dialog's result as though the user had picked the document.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(document));
        assertTrue(Page.reply(activity, callbackId).getBool("saved"));
        Map<String, String> expected = new TreeMap<>();
        Map<String, String> saved = new TreeMap<>();
        // The expected contents are read straight from the data folder. Both maps are TreeMaps, so
        // entry order doesn't matter. Names use forward slashes, as ExportServer.zip writes them.
        for (String name : new String[] { "life.txt", "messages.txt", "photos/garden.txt" })
            expected.put(name, Files.readString(DATA.resolve("halls/1024").resolve(name)));
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(written.toByteArray()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) saved.put(entry.getName(), new String(zip.readAllBytes(), "UTF-8"));
        }
        assertEquals(expected, saved);
        assertExportEnded(activity);
    }

    @Test
    public void aCancelledDialogAndAFailedCopyEndTheExport() throws Exception {
        MainActivity activity = Page.open();
        String callbackId = save(activity, "1024", "lin-token");
        // A cancel with no data resolves with saved false instead of rejecting.
        shadowOf(activity).receiveResult(dialog(activity), Activity.RESULT_CANCELED, null);
        assertFalse(Page.reply(activity, callbackId).getBool("saved"));
        assertExportEnded(activity);

        Uri full = Uri.parse("content://documents/document/full");
        // Every write throws, so copying into this document fails the way a full disk would.
        shadowOf(activity.getContentResolver()).registerOutputStream(full, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }
        });
        callbackId = save(activity, "1024", "lin-token");
        shadowOf(activity).receiveResult(dialog(activity), Activity.RESULT_OK, new Intent().setData(full));
        assertEquals("无法保存资料包，请检查存储空间或更换保存位置", Page.reply(activity, callbackId).getString("message"));
        assertExportEnded(activity);
        // The one-export flag is cleared, so the next export reaches the dialog again.
        save(activity, "1024", "lin-token");
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog(activity).getAction());
    }

    @Test
    public void badArgumentsAndTheServersRefusalsAreRejected() throws Exception {
        MainActivity activity = Page.open();
        // A hall id with a leading zero, an empty token and an unknown token all get the re-login
        // message. The server's 403 and 404 get their own messages.
        assertEquals("请重新登录后导出", refusal(activity, "01024", "lin-token"));
        assertEquals("请重新登录后导出", refusal(activity, "1024", ""));
        assertEquals("请重新登录后导出", refusal(activity, "1024", "stale-token"));
        assertEquals("只有馆主可以导出纪念馆资料", refusal(activity, "1024", "chen-token"));
        assertEquals("纪念馆不存在或已关闭", refusal(activity, "4096", "lin-token"));
        // Null shows that none of the five refused calls reached the save dialog.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertExportEnded(activity);
    }

    /** Answers the export URL with the test's own handler while the page acts. */
    private static <T> T serving(HttpHandler handler, Callable<T> page) throws Exception {
        // HttpServer.createContext throws when a context already exists for the path, so the old
        // one is removed first.
        server.removeContext(ExportServer.CONTEXT);
        server.createContext(ExportServer.CONTEXT, handler);
        try {
            return page.call();
        } finally {
            // The finally block puts back a fresh ExportServer, so later tests get normal answers
            // even when the page throws.
            server.removeContext(ExportServer.CONTEXT);
            server.createContext(ExportServer.CONTEXT, new ExportServer(DATA));
        }
    }

    private static String refusalWhenServing(MainActivity activity, HttpHandler handler) throws Exception {
        return serving(handler, () -> refusal(activity, "1024", "lin-token"));
    }

    @Test
    public void answersThatTheDownloadChecksRefuseAreRejected() throws Exception {
        MainActivity activity = Page.open();
        // Each row holds the status, the Content-Type, the body and the expected message. "PK\3\4"
        // is the zip local-header signature. A type with a charset parameter fails the download
        // check. Upper-case APPLICATION/ZIP passes, but an "<html>" body is refused as an invalid
        // format.
        Object[][] cases = {
            { 413, "application/zip", "PK\3\4", "资料超过单次导出的大小或数量上限" },
            { 429, "application/zip", "PK\3\4", "正在生成其他资料包，请稍后再试" },
            { 500, "application/zip", "PK\3\4", "暂时无法导出资料，请稍后重试" },
            { 200, "application/zip; charset=utf-8", "PK\3\4", "无法下载资料包，请检查登录状态后重试" },
            { 200, "APPLICATION/ZIP", "<html>", "资料包格式无效，请稍后重试" },
        };
        for (Object[] c : cases) {
            // The status and type label the assertion, so a failure names its row.
            assertEquals(c[0] + " " + c[1], c[3], refusalWhenServing(activity, exchange -> {
                exchange.getResponseHeaders().set("Content-Type", (String) c[1]);
                byte[] body = ((String) c[2]).getBytes("UTF-8");
                exchange.sendResponseHeaders((int) c[0], body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }));
        }
        // A declared length one byte over the 130 MiB cap is refused before the body is read.
        assertEquals("资料超过单次导出的大小或数量上限", refusalWhenServing(activity, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            // 130 × 1024 × 1024 = 136,314,880, so 136,314,881 bytes are declared. The exchange is
            // closed without a body.
            exchange.sendResponseHeaders(200, 130L * 1024 * 1024 + 1);
            exchange.close();
        }));
        assertExportEnded(activity);
    }

    @Test
    public void aSecondSaveWhileOneRunsIsRejected() throws Exception {
        MainActivity activity = Page.open();
        // downloading signals that the first export's request has reached the handler. release
        // holds the server's answer back until the second save has been refused.
        CountDownLatch downloading = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The first export goes on and ends with the server's answer.
        assertEquals("纪念馆不存在或已关闭", serving(exchange -> {
            downloading.countDown();
            try {
                // This blocks the server's handler thread, which keeps the first export
                // mid-download.
                release.await();
            } catch (InterruptedException ignored) {
            }
            // A 404 with length -1 sends no body and gives the first export the hall-not-found
            // message.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }, () -> {
            String first = save(activity, "1024", "lin-token");
            downloading.await();
            // The first export is still blocked, so this second save must meet the busy refusal
            // and not race to the end.
            assertEquals("正在导出资料，请稍后", refusal(activity, "1024", "lin-token"));
            release.countDown();
            // The first reply is read only after release, once the handler can answer.
            return Page.reply(activity, first).getString("message");
        }));
    }

    @Test
    public void loadDeletesCachedArchivesOlderThanADay() throws Exception {
        // The files are created before Page.open, so they are in place when the plugin loads.
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File stale = new File(cache, "memorial-export-1.zip");
        File fresh = new File(cache, "memorial-export-2.zip");
        File other = new File(cache, "photo.zip");
        for (File file : new File[] { stale, fresh, other }) assertTrue(file.createNewFile());
        long twoDaysAgo = System.currentTimeMillis() - 48L * 60 * 60 * 1000;
        // photo.zip is aged too, to show that pruning goes by the memorial-export- name as well as
        // by age.
        assertTrue(stale.setLastModified(twoDaysAgo) && other.setLastModified(twoDaysAgo));
        // Opening the activity loads the plugin, and loading prunes the cache.
        Page.open();
        assertFalse(stale.exists());
        // fresh was just created, so it is under a day old and stays.
        assertTrue(fresh.exists() && other.exists());
    }
}
