/*
 * Drives MainActivity end to end under Robolectric against an HttpServer on the loopback address.
 * The server serves generated files under /files and records share notifications posted to /share.
 * setUp points share.server at that server and prepares DCIM and okdownload through
 * StartApp.device. Each test then starts from launch Intent extras, taps popup views by id name
 * and waits with idleUntil. Results are checked through what the device keeps: DCIM files compared
 * byte for byte with served, media-scan broadcasts, started activities and posted notification
 * bodies.
 */
package com.torvavia.dCloud;

import static com.torvavia.dCloud.StartApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.core.dispatcher.DownloadDispatcher;
import com.sun.net.httpserver.HttpServer;
import com.torvavia.dCloud.view.SharePopPoster;
import com.torvavia.dCloud.view.SharePopType4Root;
import com.torvavia.dCloud.view.SharePopVideoImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One test a job of JOBS.md, each started through MainActivity, with the files and the share
 * notification served on this machine inside the test.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {
    /**
     * Robolectric's application; its shadow records the started activities and broadcasts the
     * tests read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled from the server thread and polled with a timeout by the tests.
     */
    private final BlockingQueue<String> notified = new LinkedBlockingQueue<>();
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // Port 0 takes any free port, read back later through getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/share", exchange -> {
            // Stores the whole form body, for instance materialId=m42.
            notified.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Length -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        // Range is ignored; names with "slow" come at 10 KB every 50 ms, "slow-long" in 25 s.
        server.createContext("/files", exchange -> {
            // Cutting seven characters drops the /files/ prefix, leaving the name that served()
            // keys on.
            String name = exchange.getRequestURI().getPath().substring(7);
            byte[] body = served(name);
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            // A HEAD request gets headers only; the length header above still tells the client the
            // size.
            exchange.sendResponseHeaders(200, exchange.getRequestMethod().equals("HEAD") ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Bodies go out in 10000-byte chunks: slow-long's 5000000 bytes make 500 chunks,
                // 25 s at 50 ms each, and slow.mp4's 200000 make 20, about one second.
                for (int i = 0; i < body.length; i += 10000) {
                    out.write(body, i, Math.min(10000, body.length - i));
                    if (name.startsWith("slow")) {
                        out.flush();
                        Thread.sleep(50);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // a HEAD request, or the app went away
            }
            exchange.close();
        });
        server.start();
        // NotifyServiceShare reads this property at each send, so notifications reach this server.
        System.setProperty("share.server", "http://127.0.0.1:" + server.getAddress().getPort());
        StartApp.device();
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("share.server");
    }

    private static byte[] served(String name) {
        // Size depends on the name: 5000000 bytes for names with long, 200000 for other .mp4
        // names, 3000 for anything else.
        byte[] bytes = new byte[name.contains("long") ? 5000000 : name.endsWith(".mp4") ? 200000 : 3000];
        // Seeding with the name's hash makes the same name give the same bytes on each call, so
        // assertSaved can regenerate what was served.
        new Random(name.hashCode()).nextBytes(bytes);
        return bytes;
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + name;
    }

    private Intent images(String... names) {
        String[] urls = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            urls[i] = url(names[i]);
        }
        return new Intent().putExtra("imgList", urls);
    }

    private static Intent poster(int width, int height) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Adds the same data-URL prefix that MainActivity strips; NO_WRAP keeps the base64 on one
        // line.
        return new Intent().putExtra("base64Url", "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
    }

    private static void tap(String idName) {
        view(idName).performClick();
    }

    private static String text(String idName) {
        return ((TextView) view(idName)).getText().toString();
    }

    private static ComponentName wechat(String activity) {
        // Component names are the package plus the suffix, e.g. .ui.tools.ShareImgUI.
        return new ComponentName(WECHAT, WECHAT + activity);
    }

    private Intent started() {
        // Each call removes one started Intent from the queue; null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    private static List<File> streams(Intent share) {
        List<File> files = new ArrayList<>();
        // Each stream is a file URI, so its path is the file on disk.
        for (Uri uri : share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            files.add(new File(uri.getPath()));
        }
        return files;
    }

    private List<File> scanned() {
        List<File> files = new ArrayList<>();
        for (Intent scan : shadowOf(app).getBroadcastIntents()) {
            // Every broadcast the app sent must be a media scan request.
            assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
            files.add(new File(scan.getData().getPath()));
        }
        return files;
    }

    private static void assertSaved(String name) throws IOException {
        assertArrayEquals(served(name), Files.readAllBytes(new File(dcim(), name).toPath()));
    }

    private static void idleUntilSaved() throws InterruptedException {
        // iv_right shows once the progress popup has finished; the assertion fails the test if 20
        // s pass first.
        idleUntil(() -> view("iv_right").getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, view("iv_right").getVisibility());
    }

    @Test
    public void startOpensThePopupThatFitsItsContent() throws Exception {
        start(poster(60, 90));
        assertTrue(popup() instanceof SharePopPoster && popup().isShowing());
        start(new Intent().putExtra("videoUrl", url("v.mp4")));
        assertTrue(popup() instanceof SharePopVideoImage && popup().isShowing());
        idleUntilSaved();
        start(images("a.jpg"));
        assertTrue(popup() instanceof SharePopType4Root && popup().isShowing());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void posterIsShownScreenWideLessMarginsByItsAspectRatio() {
        start(poster(600, 900));
        ImageView poster = (ImageView) view("img_poster");
        // At w360dp xhdpi the screen is 720 px; the poster takes 720 - 160 = 560 px.
        assertEquals(720 - 160, poster.getLayoutParams().width);
        // Height follows the 600 x 900 ratio: 560 * 900 / 600 = 840 px.
        assertEquals(560 * 900 / 600, poster.getLayoutParams().height);
        // The bitmap keeps its decoded width of 600; only the view is sized.
        assertEquals(600, ((BitmapDrawable) poster.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void posterDataThatDoesNotDecodeShowsNoImageAndSavesNothing() {
        // The data has the data-URL form, but its payload yields no bitmap, so the decode returns
        // null.
        start(new Intent().putExtra("base64Url", "data:image/jpeg;base64,bm8gaW1hZ2U="));
        assertNull(((ImageView) view("img_poster")).getDrawable());
        tap("view_download");
        assertFalse(popup().isShowing());
        // Saving undecodable data closes the popup but writes and scans nothing.
        assertEquals(0, dcim().list().length);
        assertTrue(scanned().isEmpty());
    }

    @Test
    public void posterGoesToWechatChatOrMomentsAsTheSavedJpeg() {
        // Each row pairs a button id with the WeChat activity it must open.
        for (String[] button : new String[][]{{"view_share_wechat", ".ui.tools.ShareImgUI"}, {"view_share_moment", ".ui.tools.ShareToTimeLineUI"}}) {
            start(poster(60, 90));
            tap(button[0]);
            assertFalse(popup().isShowing());
            Intent share = started();
            assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
            assertEquals(wechat(button[1]), share.getComponent());
            // A height of 90 shows the shared file is the 60 x 90 poster.
            assertEquals(90, BitmapFactory.decodeFile(streams(share).get(0).getPath()).getHeight());
        }
    }

    @Test
    public void posterSaveWritesAJpegIntoDcimAndScansIt() {
        start(poster(60, 90));
        tap("view_download");
        assertFalse(popup().isShowing());
        File[] saved = dcim().listFiles();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header, which is enough for the MIME type.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved[0].getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        // The one saved file is the one file scanned, and nothing is started.
        assertEquals(Arrays.asList(saved), scanned());
        assertNull(started());
    }

    @Test
    public void backgroundOrCancelClosesThePopup() {
        start(poster(60, 90));
        tap("root_view");
        assertFalse(popup().isShowing());
        for (String close : new String[]{"root_view", "btn_cancel"}) {
            start(images("a.jpg"));
            tap(close);
            assertFalse(popup().isShowing());
        }
        assertNull(started());
    }

    @Test
    public void imagesWechatDownloadsEachIntoDcimThenSharesTheFiles() throws Exception {
        start(images("a.jpg", "b.jpg"));
        tap("view_share_wechat");
        // While images download, the actions hide and a progress bar shows in their place.
        assertEquals(View.INVISIBLE, view("view_action").getVisibility());
        assertEquals(View.VISIBLE, view("progress_bar").getVisibility());
        PopupWindow popup = popup();
        idleUntil(() -> !popup.isShowing());
        Intent share = started();
        assertEquals(wechat(".ui.tools.ShareImgUI"), share.getComponent());
        // Stream order matches the imgList order, and each file keeps the name its address ends
        // in.
        assertEquals(Arrays.asList(new File(dcim(), "a.jpg"), new File(dcim(), "b.jpg")), streams(share));
        assertSaved("a.jpg");
        assertSaved("b.jpg");
        // Scanned files and shared files are the same list in the same order.
        assertEquals(streams(share), scanned());
    }

    @Test
    public void imagesMomentsSharesOneDownloadedImageAndSavesSeveralFirst() throws Exception {
        start(images("a.jpg"));
        tap("view_share_moment");
        // A single image goes through MainActivity's own download, so the share Intent appears
        // only after taskEnd runs on the main looper.
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent share = started();
        assertEquals(wechat(".ui.tools.ShareToTimeLineUI"), share.getComponent());
        assertEquals(Arrays.asList(new File(dcim(), "a.jpg")), streams(share));
        assertSaved("a.jpg");
        start(images("a.jpg", "b.jpg"));
        tap("view_share_moment");
        // Two images for moments open the save-progress popup instead of sharing at once.
        assertTrue(popup() instanceof SharePopVideoImage && popup().isShowing());
        idleUntilSaved();
    }

    @Test
    public void imagesSaveCountsTheFilesSavedInTheProgressPopup() throws Exception {
        start(images("a.jpg", "b.jpg"));
        tap("view_download");
        assertTrue(popup() instanceof SharePopVideoImage);
        // The text carries the image count, 2.
        assertEquals("正在下载2张图片", text("tvDown"));
        ProgressBar progress = (ProgressBar) view("progressGroupUpload");
        // For images the bar counts files, so its maximum is the image count.
        assertEquals(2, progress.getMax());
        idleUntilSaved();
        assertEquals(2, progress.getProgress());
        assertEquals("图片已保存至相册", text("tvDown"));
        assertSaved("a.jpg");
        assertSaved("b.jpg");
        assertEquals(2, scanned().size());
    }

    @Test
    public void videoIsSavedWithItsProgressInPercent() throws Exception {
        start(new Intent().putExtra("videoUrl", url("slow.mp4")));
        assertEquals("正在下载视频文件", text("tvDown"));
        ProgressBar progress = (ProgressBar) view("progressGroupUpload");
        assertEquals(100, progress.getMax());
        // slow.mp4 arrives over about a second, so a value between 0 and 100 can be seen.
        idleUntil(() -> progress.getProgress() > 0);
        assertTrue(progress.getProgress() < 100);
        idleUntilSaved();
        assertEquals(100, progress.getProgress());
        // Once saved, the bar is hidden.
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals("视频已保存至相册", text("tvDown"));
        assertSaved("slow.mp4");
        assertEquals(Arrays.asList(new File(dcim(), "slow.mp4")), scanned());
        // No context serves /none, so the server answers 404 and the download fails.
        start(new Intent().putExtra("videoUrl", url("v.mp4").replace("files", "none")));
        idleUntil(() -> text("tvDown").equals("视频下载失败"));
        assertEquals("视频下载失败", text("tvDown"));
        // Broadcasts accumulate across starts; the failed video adds no scan to the one from
        // slow.mp4.
        assertEquals(1, scanned().size());
    }

    @Test
    public void afterTheEndTheTopOpensWechatAndNotifiesTheServerOrJustCloses() throws Exception {
        start(new Intent().putExtra("videoUrl", url("v.mp4")).putExtra("materialId", "m42"));
        idleUntilSaved();
        // Without WeChat installed, the top view after saving just closes the popup.
        tap("view_top");
        assertFalse(popup().isShowing());
        assertNull(started());
        // Waits a second for a notification that must not come.
        assertNull(notified.poll(1, TimeUnit.SECONDS));
        installWechat();
        start(new Intent().putExtra("videoUrl", url("slow.mp4")).putExtra("materialId", "m42"));
        // During the slow download the top view does nothing, and the popup stays.
        tap("view_top");
        assertTrue(popup().isShowing());
        idleUntilSaved();
        tap("view_top");
        assertFalse(popup().isShowing());
        assertEquals(wechat(".ui.LauncherUI"), started().getComponent());
        // The body arrives from a background thread, so it is polled for up to 5 s.
        assertEquals("materialId=m42", notified.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void closingCancelsTheDownloadsStillRunning() throws Exception {
        DownloadDispatcher dispatcher = OkDownload.with().downloadDispatcher();
        start(new Intent().putExtra("videoUrl", url("slow-long.mp4")));
        // Built with the same address and target file as the app's task, so the dispatcher's
        // isRunning matches it.
        DownloadTask video = new DownloadTask.Builder(url("slow-long.mp4"), new File(dcim(), "slow-long.mp4")).build();
        idleUntil(() -> dispatcher.isRunning(video));
        assertTrue(dispatcher.isRunning(video));
        tap("btn_cancel");
        assertFalse(popup().isShowing());
        idleUntil(() -> !dispatcher.isRunning(video));
        assertFalse(dispatcher.isRunning(video));
        start(images("slow-long.jpg"));
        tap("view_download");
        // Targets the DCIM directory itself, with the file name left to okdownload.
        DownloadTask image = new DownloadTask.Builder(url("slow-long.jpg"), dcim()).build();
        idleUntil(() -> dispatcher.isRunning(image));
        assertTrue(dispatcher.isRunning(image));
        tap("root_view");
        idleUntil(() -> !dispatcher.isRunning(image));
        assertFalse(dispatcher.isRunning(image));
        // Another file: a cancel by id can meet the call cancelled above, still finishing.
        start(images("slow-long-2.jpg"));
        tap("view_share_wechat");
        DownloadTask shared = new DownloadTask.Builder(url("slow-long-2.jpg"), dcim()).build();
        idleUntil(() -> dispatcher.isRunning(shared));
        tap("btn_cancel");
        int[] idles = {0};
        // The counter forces more than ten idle rounds before the not-running state is accepted.
        idleUntil(() -> ++idles[0] > 10 && !dispatcher.isRunning(shared));
        assertFalse(dispatcher.isRunning(shared));
        // The cancelled share never started WeChat.
        assertNull(started());
    }
}
