/*
 * Downloads a memorial's export ZIP with a bearer token into the app cache, then lets the user
 * pick a destination through the system create-document picker and copies the file there. save
 * validates input and claims the single-export flag, then a download thread stages the file. The
 * UI thread opens the picker, and the activity callback hands the staged file to a save thread.
 * The exporting flag and pendingArchive are shared across these threads, and finish deletes the
 * staged file and clears the flag once a run ends.
 */
package com.zenrilix.yunjisi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

@CapacitorPlugin(name = "MemorialExport")
public class MemorialExportPlugin extends Plugin {
    private static final String PREFIX = "memorial-export-";
    private static final String MIME = "application/zip";
    /**
     * 130 MiB, i.e. 136,314,880 bytes, checked against both the declared Content-Length and the
     * bytes actually copied.
     */
    private static final long MAX_DOWNLOAD = 130L * 1024L * 1024L;
    /**
     * Allows one export at a time; it is set in save and cleared only by finish.
     */
    private final AtomicBoolean exporting = new AtomicBoolean();
    /**
     * Staged file waiting for the picker result; it is written in chooseDestination and taken,
     * then cleared, by onDestination.
     */
    private File pendingArchive;

    @Override
    public void load() {
        // Remove archives older than a day left in the cache
        long threshold = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
        // Only files carrying the export prefix are considered; listFiles returns null if the
        // directory cannot be read, hence the early return.
        File[] leftovers = getContext().getCacheDir().listFiles((dir, name) -> name.startsWith(PREFIX));
        if (leftovers == null) return;
        for (File leftover : leftovers) if (leftover.lastModified() < threshold) leftover.delete();
    }

    @PluginMethod
    public void save(PluginCall call) {
        String hallId = call.getString("hallId", "");
        String token = call.getString("token", "");
        call.getData().remove("token");
        // hallId must be a positive decimal of 1 to 19 digits with no leading zero ("42" passes,
        // "042" and "0" fail). The token must be 1 to 4096 letters, digits, underscores, dots or
        // hyphens. Either failure rejects before the flag is touched.
        if (!hallId.matches("[1-9][0-9]{0,18}") || !token.matches("[A-Za-z0-9_.-]{1,4096}")) {
            call.reject("请重新登录后导出");
            return;
        }
        // compareAndSet claims the flag atomically, so a second save during a running export is
        // rejected without starting a thread.
        if (!exporting.compareAndSet(false, true)) {
            call.reject("正在导出资料，请稍后");
            return;
        }
        new Thread(() -> stageArchive(call, hallId, token), "memorial-export-download").start();
    }

    /**
     * Runs on the download thread. On IOException the partial file is deleted and the flag
     * released; DownloadException messages are shown to the user as they are, and other IO errors
     * get a generic message.
     */
    private void stageArchive(PluginCall call, String hallId, String token) {
        File archive = null;
        try {
            // The prefix lets load's cleanup find files left behind by earlier runs.
            archive = File.createTempFile(PREFIX, ".zip", getContext().getCacheDir());
            download(hallId, token, archive);
            // An effectively final copy is needed for the lambda, because archive is reassigned
            // inside the try.
            File staged = archive;
            getActivity().runOnUiThread(() -> chooseDestination(call, staged, hallId));
        } catch (IOException exception) {
            finish(archive);
            call.reject(exception instanceof DownloadException ? exception.getMessage() : "资料下载失败，请稍后重试");
        }
    }

    private void chooseDestination(PluginCall call, File archive, String hallId) {
        // The activity may have gone away during the download, so the staged file is discarded
        // instead of launching a picker.
        if (getActivity().isFinishing() || getActivity().isDestroyed()) {
            finish(archive);
            call.reject("请重新打开纪念馆后导出");
            return;
        }
        // Set before launching so that onDestination can find the file; it is cleared again if the
        // launch throws.
        pendingArchive = archive;
        Intent request = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        request.addCategory(Intent.CATEGORY_OPENABLE);
        request.setType(MIME);
        request.putExtra(Intent.EXTRA_TITLE, "忆园纪念馆-" + hallId + ".zip");
        try {
            startActivityForResult(call, request, "onDestination");
        } catch (RuntimeException error) {
            pendingArchive = null;
            finish(archive);
            call.reject("无法打开系统文件保存窗口");
        }
    }

    @ActivityCallback
    private void onDestination(PluginCall call, ActivityResult result) {
        // Taking and clearing the field first means a staged file is handled by one callback only.
        File archive = pendingArchive;
        pendingArchive = null;
        if (archive == null) {
            if (call != null) call.reject("请重新打开纪念馆后导出");
            return;
        }
        Uri destination = result.getData() == null ? null : result.getData().getData();
        // A cancelled picker, a missing URI or a missing call all count as not saved: the file is
        // discarded and the call is resolved with saved false rather than rejected.
        if (call == null || result.getResultCode() != Activity.RESULT_OK || destination == null) {
            finish(archive); if (call != null) call.resolve(new JSObject().put("saved", false)); return;
        }
        new Thread(() -> saveToDestination(call, archive, destination), "memorial-export-save").start();
    }

    /**
     * Mode "wt" writes and truncates any existing content, and a copy shorter than the file's
     * length counts as failure. On failure the destination document is deleted where possible,
     * ignoring errors, and the finally block releases the cache file and the flag whatever the
     * outcome.
     */
    private void saveToDestination(PluginCall call, File archive, Uri destination) {
        try {
            try (InputStream input = new FileInputStream(archive);
                    OutputStream output = getContext().getContentResolver().openOutputStream(destination, "wt")) {
                if (output == null) throw new IOException("Missing output stream");
                if (copy(input, output) != archive.length()) throw new IOException("Incomplete copy");
            }
            call.resolve(new JSObject().put("saved", true));
        } catch (IOException | SecurityException exception) {
            try {
                DocumentsContract.deleteDocument(getContext().getContentResolver(), destination);
            } catch (Exception ignored) {
            }
            call.reject("无法保存资料包，请检查存储空间或更换保存位置");
        } finally {
            finish(archive);
        }
    }

    private void download(String hallId, String token, File target) throws IOException {
        URL url = new URL("https://www.memorial-app.example/app/memorial/" + hallId + "/export");
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try {
            // With redirects not followed, any non-200 status, including 3xx, becomes a
            // DownloadException.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(120000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Accept", MIME);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) throw new DownloadException(errorMessage(status));
            // The content type must equal application/zip apart from letter case, so a value
            // carrying parameters such as a charset fails.
            if (!MIME.equalsIgnoreCase(connection.getContentType())) throw new DownloadException("无法下载资料包，请检查登录状态后重试");
            // getContentLength gives -1 when the length is unknown; then only the copy limit
            // applies, and the completeness check below is skipped.
            int declaredLength = connection.getContentLength();
            if (declaredLength > MAX_DOWNLOAD) throw new DownloadException(errorMessage(HttpURLConnection.HTTP_ENTITY_TOO_LARGE));
            try (InputStream input = connection.getInputStream();
                    OutputStream output = new FileOutputStream(target)) {
                // ZIP local file header signature "PK\3\4"
                if (input.read() != 0x50 || input.read() != 0x4b || input.read() != 0x03 || input.read() != 0x04)
                    throw new DownloadException("资料包格式无效，请稍后重试");
                // The signature check consumed these four bytes, so they are written back first
                // and added as +4 to the count. For example, a declared 1000 bytes with 996 copied
                // afterwards passes.
                output.write(new byte[] { 0x50, 0x4b, 0x03, 0x04 });
                long copied = copy(input, output) + 4L;
                if (declaredLength >= 0 && copied != declaredLength) throw new IOException("Incomplete download");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Copies in 32 KiB chunks and returns the byte count. The running total is checked before each
     * write, so at most MAX_DOWNLOAD bytes are written, which also limits the copy to the user's
     * destination.
     */
    private static long copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[32768];
        long total = 0;
        for (int read; (read = input.read(buffer)) != -1; ) {
            total += read;
            if (total > MAX_DOWNLOAD) throw new DownloadException(errorMessage(HttpURLConnection.HTTP_ENTITY_TOO_LARGE));
            output.write(buffer, 0, read);
        }
        return total;
    }

    /**
     * An IOException whose message is meant for the user, which lets stageArchive tell it apart
     * from other IO errors.
     */
    private static class DownloadException extends IOException {
        DownloadException(String message) {
            super(message);
        }
    }

    private static String errorMessage(int status) {
        return switch (status) {
            case HttpURLConnection.HTTP_UNAUTHORIZED -> "请重新登录后导出";
            case HttpURLConnection.HTTP_FORBIDDEN -> "只有馆主可以导出纪念馆资料";
            case HttpURLConnection.HTTP_NOT_FOUND -> "纪念馆不存在或已关闭";
            case HttpURLConnection.HTTP_ENTITY_TOO_LARGE -> "资料超过单次导出的大小或数量上限";
            // 429 is written as a literal because HttpURLConnection defines no constant for it.
            case 429 -> "正在生成其他资料包，请稍后再试";
            default -> "暂时无法导出资料，请稍后重试";
        };
    }

    /**
     * Clearing the flag here is what lets the next save proceed.
     */
    private void finish(File archive) {
        if (archive != null) archive.delete();
        exporting.set(false);
    }
}
