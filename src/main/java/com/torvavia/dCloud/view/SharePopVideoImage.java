/*
 * Downloads the video or images of a share model into the public DCIM folder with okdownload while
 * showing progress in a popup. When the download ends, it turns the popup's top area into a button
 * that launches another app. setModel picks the path: a non-empty video URL becomes one
 * DownloadTask whose byte counts drive a percent bar; otherwise the image list becomes a serial
 * DownloadContext whose finished-task count drives the bar. The popup itself receives all download
 * callbacks, so the fields isVideo, totalBytes, receivedBytes and totalTask, filled in setModel
 * and fetchStart, are shared between them. The end of either path calls setDownloadEnd, and
 * dismiss cancels whatever is still downloading.
 */
package com.torvavia.dCloud.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.liulishuo.okdownload.DownloadContext;
import com.liulishuo.okdownload.DownloadContextListener;
import com.liulishuo.okdownload.DownloadListener;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.Util;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.torvavia.dCloud.R;
import com.torvavia.dCloud.network.NotifyServiceShare;
import com.torvavia.dCloud.utils.AndroidDownloadManager;
import com.torvavia.dCloud.utils.FileUtil;
import com.torvavia.dCloud.utils.ImageVideoData;
import com.torvavia.dCloud.utils.ShareModel;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class SharePopVideoImage extends BasePopWindow implements DownloadListener, DownloadContextListener {
    private final String TAG = SharePopVideoImage.class.getSimpleName();
    private SharePop.OnCreatePosterListener listener;

    private TextView tvTip;
    private TextView tvTip2;
    private ProgressBar progressBar;
    private ImageView ivRight;
    private ShareModel model;
    private DownloadTask task;
    /**
     * Running byte count for the video. Both byte counters only grow and are not reset if setModel
     * runs again.
     */
    long receivedBytes = 0;
    long totalBytes = 0;
    /**
     * Chosen in setModel. It decides whether fetchStart records a byte total, whether the
     * single-task taskEnd acts, and which saved message appears.
     */
    private boolean isVideo = false;

    public void setListener(SharePop.OnCreatePosterListener listener) {
        this.listener = listener;
    }

    public SharePopVideoImage(Activity context) {
        super(context);
        setFocusable(false);
        setOutsideTouchable(false);
    }

    /**
     * Needs the views found in initView, since both branches write to progressBar and the tips. A
     * video URL wins over images; when neither is present, nothing starts and the popup keeps its
     * layout text.
     */
    public void setModel(ShareModel model) {
        this.model = model;
        // Enables okdownload's own console logging.
        Util.enableConsoleLog();
        if (model.getVideoUrl() != null && !model.getVideoUrl().isEmpty()) {
            isVideo = true;
            startDownloadVideo(model.getVideoUrl());
            progressBar.setMax(100);
            tvTip.setText("正在下载视频文件");
            tvTip2.setText("①打开微信   ②粘贴文字/上传视频   ③发布朋友圈");
        } else if (model.getImgList() != null && !model.getImgList().isEmpty()) {
            isVideo = false;
            // Images are counted in files: with 5 images the bar's max is 5, and each task that
            // ends moves it one step.
            totalTask = model.getImgList().size();
            progressBar.setMax(totalTask);
            startDownload(model.getImgList());
            tvTip.setText("正在下载" + totalTask + "张图片");
            tvTip2.setText("①打开微信   ②粘贴文字/上传图片  ③发布朋友圈");
        }
    }

    @Override
    public void initView() {
        tvTip = mRootView.findViewById(R.id.tvDown);
        tvTip2 = mRootView.findViewById(R.id.tvTip2);
        progressBar = mRootView.findViewById(R.id.progressGroupUpload);
        ivRight = mRootView.findViewById(R.id.iv_right);
        mRootView.findViewById(R.id.root_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mRootView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Swallow clicks on the top area so they don't reach root_view while downloading
        mRootView.findViewById(R.id.view_top).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public void show() {
        super.show();
    }

    private void startDownloadVideo(String url) {
        // The file name comes from the URL, and an empty file is created in DCIM beforehand; a
        // failure to create it is only printed.
        String fileName = AndroidDownloadManager.getFileNameByUrl(url);
        String sdRoot = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM)
                .getAbsolutePath();
        File file = new File(sdRoot, fileName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Callbacks are posted to the UI thread because they update views. One connection keeps
        // the whole file in block 0, and passIfAlreadyCompleted false downloads again even if the
        // same task finished before.
        task = new DownloadTask.Builder(url, file)
                .setAutoCallbackToUIThread(true)
                .setFilename(fileName)
                .setConnectionCount(1)
                .setMinIntervalMillisCallbackProcess(30)
                .setPassIfAlreadyCompleted(false)
                .build();
        // enqueue starts the download asynchronously, with this popup receiving every callback.
        task.enqueue(this);
    }

    private static final int INDEX_TAG = 152;
    private DownloadContext downloadContext;

    private void startDownload(List<ImageVideoData> addrs) {
        String sdRoot = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM)
                .getAbsolutePath();
        File parentFile = new File(sdRoot);
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        // The DCIM parent directory, progress callbacks at most every 300 ms, an index tag per
        // task, and serial start with this popup as both task listener and queue listener.
        DownloadContext.Builder contextBuilder = new DownloadContext
                .QueueSet()
                .setParentPathFile(parentFile)
                .setMinIntervalMillisCallbackProcess(300)
                .commit();

        for (int i = 0; i < addrs.size(); i++) {
            ImageVideoData address = addrs.get(i);
            contextBuilder.bind(address.getImageUrl()).addTag(INDEX_TAG, i);
        }
        downloadContext = contextBuilder.setListener(this).build();
        downloadContext.start(this, true);
    }


    @Override
    public void taskStart(@NonNull DownloadTask task) {
        Log.e(TAG, "taskStart");
    }

    @Override
    public void connectTrialStart(@NonNull DownloadTask task, @NonNull Map<String, List<String>> requestHeaderFields) {
        Log.e(TAG, "connectTrialStart");
    }

    @Override
    public void connectTrialEnd(@NonNull DownloadTask task, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {
        Log.e(TAG, "connectTrialEnd");
    }

    @Override
    public void downloadFromBeginning(@NonNull DownloadTask task, @NonNull BreakpointInfo info, @NonNull ResumeFailedCause cause) {
        Log.e(TAG, "downloadFromBeginning");
    }

    @Override
    public void downloadFromBreakpoint(@NonNull DownloadTask task, @NonNull BreakpointInfo info) {
        Log.e(TAG, "downloadFromBreakpoint");
    }

    @Override
    public void connectStart(@NonNull DownloadTask task, int blockIndex, @NonNull Map<String, List<String>> requestHeaderFields) {
        Log.e(TAG, "connectStart");
    }

    @Override
    public void connectEnd(@NonNull DownloadTask task, int blockIndex, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {
        Log.e(TAG, "connectEnd");
    }

    @Override
    public void fetchStart(@NonNull DownloadTask task, int blockIndex, long contentLength) {
        // With one connection, the length of block 0 is the total size of the file. Only the video
        // is counted in bytes; images are counted in files.
        if (isVideo) {
            this.totalBytes = contentLength;
        }
        Log.e(TAG, "fetchStart contentLength = " + contentLength);
    }

    @Override
    public void fetchProgress(@NonNull DownloadTask task, int blockIndex, long increaseBytes) {
        // totalBytes stays 0 for images, so only the video moves the bar here. For example, 500000
        // of 2000000 bytes gives 0.25 and a progress of 25 out of the max of 100.
        receivedBytes += increaseBytes;
        if (totalBytes > 0) {
            float percent = (float) receivedBytes / totalBytes;
            Log.e(TAG, "fetchProgress " + blockIndex + " percent:" + percent);
            progressBar.setProgress((int) (percent * 100));
        }
    }

    @Override
    public void fetchEnd(@NonNull DownloadTask task, int blockIndex, long contentLength) {
        Log.e(TAG, "fetchEnd");
    }

    @Override
    public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause) {
        Log.e(TAG, "taskEnd");
        // Each image's end comes through the context's taskEnd and queueEnd instead.
        if (!isVideo) {
            return;
        }
        // Only a completed download is scanned and shown as saved.
        if (cause != EndCause.COMPLETED) {
            tvTip.setText("视频下载失败");
            return;
        }
        // task here is the callback parameter, not the field, so it is still valid after release
        // has cleared the field.
        FileUtil.notifySystemScanFile(mActivity.getApplication(), task.getFile());
        setDownloadEnd();
    }

    /**
     * Dismissing from a button, from the backdrop or after opening the other app always runs
     * release, which cancels any download still running.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        release();
    }

    private void release() {
        // Each reference is cleared after cancelling, so a second release does nothing.
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (downloadContext != null) {
            downloadContext.stop();
            DownloadTask[] tasks = downloadContext.getTasks();
            for (DownloadTask task : tasks) {
                task.cancel();
            }
            downloadContext = null;
        }
    }

    private int totalTask = 0;

    @Override
    public void taskEnd(@NonNull DownloadContext context, @NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause, int remainCount) {
        Log.e(TAG, "多个任务:taskEnd remainCount = " + remainCount);
        // Only completed images are passed to the scan helper, but every ending, failed or not,
        // advances the bar.
        if (cause == EndCause.COMPLETED) {
            FileUtil.notifySystemScanFile(mActivity.getApplication(), task.getFile());
        }
        // remainCount is how many tasks are still to end: with 5 images and 3 remaining,
        // completeSize is 2.
        int completeSize = totalTask - remainCount;

        progressBar.setProgress(completeSize);

    }

    @Override
    public void queueEnd(@NonNull DownloadContext context) {
        Log.e(TAG, "多个任务:queueEnd");
        // Shows the saved state once the queue ends, whatever the end causes of its tasks.
        setDownloadEnd();
    }

    private void setDownloadEnd(){
        // Hides the progress bar, shows ivRight and switches the tip to black saved text.
        progressBar.setVisibility(View.GONE);
        ivRight.setVisibility(View.VISIBLE);
        tvTip.setTextColor(Color.BLACK);
        tvTip.setText(isVideo ? "视频已保存至相册" : "图片已保存至相册");
        // Once downloaded, tapping the top area opens WeChat
        mRootView.findViewById(R.id.view_top).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks up the launcher intent of the package named here. When that package is not
                // installed, the result is null and the popup just closes without notifying.
                Intent launchIntent = mActivity.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
                if (launchIntent != null) {
                    // Starts a fresh MAIN/LAUNCHER intent for that component in a new task, then
                    // reports the share with the model's material id.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setComponent(launchIntent.getComponent());
                    mActivity.startActivity(intent);
                    NotifyServiceShare.sendShareNotify(model.getMaterialId());
                }
                dismiss();
            }
        });
    }

    @Override
    public int getWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_share_type4;
    }

    @Override
    public int getHeight() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }
}
