/*
 * Runs the app inside Robolectric from system properties, and also provides the helpers
 * ShareJobsTest imports statically. device, installWechat and start prepare the simulated device
 * and launch MainActivity. popup and view find the newest popup and its views by id name.
 * idleUntil and settle advance the main looper while background downloads run in real time. After
 * each step, show prints the visible popup text, the DCIM files, new media-scan broadcasts and
 * activities started since the last step.
 */
package com.torvavia.dCloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.liulishuo.okdownload.OkDownloadProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part, with Robolectric as the device: makes the launch Intent from -D values
 * (base64Url, videoUrl, imgList comma-separated, materialId), starts MainActivity, taps the views
 * named in -Dtap in order on the popup showing, and prints what a user sees after each step.
 * WeChat counts as installed unless -Dwechat=false. Run: mvn test -Dtest=StartApp -D...
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static final String WECHAT = "com.tencent.mm";

    static File dcim() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    }

    /**
     * What a device has: free space for DCIM (Robolectric reports none) and okdownload's provider
     * created (Robolectric does not create providers).
     */
    static void device() {
        dcim().mkdirs();
        // Registers 1 << 20 (1048576) total, free and available blocks for DCIM, so space checks
        // find room.
        ShadowStatFs.registerStats(dcim(), 1 << 20, 1 << 20, 1 << 20);
        // The authority is this app's id followed by okdownload's package name.
        Robolectric.setupContentProvider(OkDownloadProvider.class, "com.torvavia.dCloud.com.liulishuo.okdownload");
    }

    /**
     * The plain stand-in for WeChat, another app: a package with a launcher activity.
     */
    static void installWechat() throws Exception {
        ComponentName launcher = new ComponentName(WECHAT, WECHAT + ".ui.LauncherUI");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter lets a launch Intent for the package resolve to this activity.
        packageManager.addIntentFilterForActivity(launcher, filter);
    }

    static MainActivity start(Intent intent) {
        // setup runs create, start and resume and makes the window visible, so onAttachedToWindow
        // opens a popup before this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static PopupWindow popup() {
        // This is the newest popup in the whole application, so after several starts only the
        // latest Activity's popup is seen.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static View view(String idName) {
        View root = popup().getContentView();
        // Ids are looked up by name in the app's package; an unknown name resolves to 0.
        return root.findViewById(root.getResources().getIdentifier(idName, "id", "com.torvavia.dCloud"));
    }

    /**
     * Idles the main looper, where okdownload's callbacks arrive, until done or 20 s have passed.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // On timeout the loop just ends; callers assert the condition afterwards.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Advances the main looper's clock 100 ms and runs what is due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives download and server threads time to progress between rounds.
            Thread.sleep(20);
        }
    }

    /**
     * True while a download or the share notification is at work.
     */
    static boolean busy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // OkDownload threads count only while runnable; the notify thread counts for as long
            // as it exists.
            if (thread.getName().startsWith("OkDownload") && thread.getState() == Thread.State.RUNNABLE
                    || thread.getName().equals("NotifyServiceShare")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void run() throws Exception {
        device();
        if (!"false".equals(System.getProperty("wechat"))) {
            installWechat();
        }
        Intent intent = new Intent();
        for (String extra : new String[]{"base64Url", "videoUrl", "materialId"}) {
            if (System.getProperty(extra) != null) {
                intent.putExtra(extra, System.getProperty(extra));
            }
        }
        if (System.getProperty("imgList") != null) {
            intent.putExtra("imgList", System.getProperty("imgList").split(","));
        }
        start(intent);
        settle();
        show("start");
        for (String idName : System.getProperty("tap", "").split(",")) {
            // Taps stop being applied once no popup shows.
            if (!idName.isEmpty() && popup() != null && popup().isShowing()) {
                view(idName).performClick();
                settle();
                show("tap " + idName);
            }
        }
    }

    private static void settle() throws InterruptedException {
        int[] quiet = {0};
        // The count resets on every busy round, so settling needs eleven quiet rounds in a row, at
        // least about 220 ms of real sleep.
        idleUntil(() -> (quiet[0] = busy() ? 0 : quiet[0] + 1) > 10);
    }

    private static void show(String step) {
        StringBuilder out = new StringBuilder("== " + step + "\n");
        PopupWindow popup = popup();
        if (popup != null && popup.isShowing()) {
            out.append("popup ").append(popup.getClass().getSimpleName()).append('\n');
            describe(popup.getContentView(), out);
        } else {
            out.append("no popup showing\n");
        }
        for (File file : dcim().listFiles()) {
            out.append("DCIM/").append(file.getName()).append(", ").append(file.length()).append(" bytes\n");
        }
        Application app = RuntimeEnvironment.getApplication();
        for (Intent scan : shadowOf(app).getBroadcastIntents()) {
            out.append("media scan ").append(scan.getData()).append('\n');
        }
        // Cleared so the next step lists only new scans.
        shadowOf(app).clearBroadcastIntents();
        // Draining the queue shows each started activity once.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            out.append("started ").append(started).append(' ')
                    .append(started.hasExtra(Intent.EXTRA_STREAM) ? started.getParcelableArrayListExtra(Intent.EXTRA_STREAM) : "").append('\n');
        }
        System.out.println(out);
    }

    private static void describe(View view, StringBuilder out) {
        // A hidden view hides its whole subtree from the listing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) view;
            // An indeterminate bar prints running; a determinate one prints, for example, 3 of
            // 100.
            out.append("  progress ").append(bar.isIndeterminate() ? "running" : bar.getProgress() + " of " + bar.getMax()).append('\n');
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            ViewGroup.LayoutParams size = view.getLayoutParams();
            out.append("  image ").append(view.getResources().getResourceEntryName(view.getId()))
                    .append(size.width > 0 ? " " + size.width + " x " + size.height : "").append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
