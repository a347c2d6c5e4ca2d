/*
 * Picks one share popup from the launch Intent and is the listener that all three popups call back
 * into. The popups ask it to save a bitmap, to open the save-progress popup, or to share to the
 * WeChat chat or moments screen. A share collects file paths in the model's own localPaths list.
 * When needed it first saves the decoded poster or downloads a lone image into public DCIM. It
 * then sends every path in one ACTION_SEND_MULTIPLE Intent addressed to a fixed WeChat activity,
 * and each file this class writes is handed to the media scanner.
 */
package com.torvavia.dCloud;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.DownloadListener2;
import com.torvavia.dCloud.utils.BitmapStringCastUtil;
import com.torvavia.dCloud.utils.FileUtil;
import com.torvavia.dCloud.utils.ImageVideoData;
import com.torvavia.dCloud.utils.ShareModel;
import com.torvavia.dCloud.view.SharePop;
import com.torvavia.dCloud.view.SharePopPoster;
import com.torvavia.dCloud.view.SharePopType4Root;
import com.torvavia.dCloud.view.SharePopVideoImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: opens the share popup that fits the content of its launch Intent (extras
 * base64Url, videoUrl, imgList, materialId) and hands what the popups share on to WeChat.
 */
public class MainActivity extends Activity implements SharePop.OnCreatePosterListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * A popup needs the window's token, so it opens once the window is attached.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Intent intent = getIntent();
        ShareModel model = new ShareModel();
        model.setBase64Url(intent.getStringExtra("base64Url"));
        model.setVideoUrl(intent.getStringExtra("videoUrl"));
        model.setMaterialId(intent.getStringExtra("materialId"));
        List<ImageVideoData> imgList = new ArrayList<>();
        String[] urls = intent.getStringArrayExtra("imgList");
        // The null check makes a missing imgList extra yield an empty list, so getImgList is never
        // null later.
        for (int i = 0; urls != null && i < urls.length; i++) {
            imgList.add(new ImageVideoData(urls[i]));
        }
        model.setImgList(imgList);
        // Order decides when extras overlap: an Intent with both base64Url and videoUrl gets the
        // poster popup.
        if (model.getBase64Url() != null) {
            SharePopPoster pop = new SharePopPoster(this);
            pop.setListener(this);
            pop.setModel(model);
            pop.show();
        } else if (model.getVideoUrl() != null) {
            // A video skips the choice popup and goes straight to the save-progress popup as type
            // 1.
            onDownloadImageMultiAndShare(1, model);
        } else {
            // Also reached with no extras at all, then with an empty image list.
            SharePopType4Root pop = new SharePopType4Root(this);
            pop.setListener(this);
            pop.setModel(model);
            pop.show();
        }
    }

    @Override
    public void shareToWechatFromPop(int type, ShareModel model) {
        share(type, model, "com.tencent.mm.ui.tools.ShareImgUI");
    }

    @Override
    public void shareToWechatMomentFromPop(int type, ShareModel model) {
        share(type, model, "com.tencent.mm.ui.tools.ShareToTimeLineUI");
    }

    @Override
    public void onDownloadImageMultiAndShare(int type, ShareModel model) {
        SharePopVideoImage pop = new SharePopVideoImage(this);
        pop.setListener(this);
        pop.setModel(model);
        pop.show();
    }

    @Override
    public void downloadImage(Bitmap bitmap) {
        saveToAlbum(bitmap);
    }

    /**
     * Shares the model's saved files; the poster (type 2) is saved first, and a single image that
     * was not downloaded yet is downloaded first.
     */
    private void share(int type, ShareModel model, final String wechatUi) {
        // This is the model's own list, so paths added here stay in the model after the share.
        final List<String> paths = model.getLocalPaths();
        if (type == 2) {
            // Only the JPEG data-URL prefix is stripped before decoding.
            Bitmap poster = BitmapStringCastUtil.convertStringToBitmap(model.getBase64Url().replace("data:image/jpeg;base64,", ""));
            // Undecodable poster data ends the share with nothing saved or sent.
            if (poster == null) {
                return;
            }
            paths.add(saveToAlbum(poster).getAbsolutePath());
        } else if (paths.isEmpty() && model.getImgList().size() == 1) {
            new DownloadTask.Builder(model.getImgList().get(0).getImageUrl(), albumDir()).build().enqueue(new DownloadListener2() {
                @Override
                public void taskStart(@NonNull DownloadTask task) {
                }

                @Override
                public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause) {
                    // Only a completed download is shared; an error or cancel ends silently.
                    if (cause == EndCause.COMPLETED) {
                        paths.add(task.getFile().getAbsolutePath());
                        FileUtil.notifySystemScanFile(getApplication(), task.getFile());
                        sendToWechat(wechatUi, paths);
                    }
                }
            });
            // Sending happens in the callback, so the method must not fall through to the send
            // below.
            return;
        }
        // Sends whatever paths the model holds, even none.
        sendToWechat(wechatUi, paths);
    }

    private void sendToWechat(String wechatUi, List<String> paths) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            uris.add(Uri.fromFile(new File(path)));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setComponent(new ComponentName("com.tencent.mm", wechatUi));
        intent.setType("image/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivity(intent);
    }

    private File saveToAlbum(Bitmap bitmap) {
        // Names differ by a millisecond stamp, so saves made in different milliseconds do not
        // overwrite each other.
        File file = new File(albumDir(), "poster_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            // On failure the file is still scanned and returned below.
            Log.e(TAG, "poster not saved", e);
        }
        FileUtil.notifySystemScanFile(getApplication(), file);
        return file;
    }

    private static File albumDir() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // The mkdirs result is not checked; the call does nothing when DCIM exists.
        dir.mkdirs();
        return dir;
    }
}
