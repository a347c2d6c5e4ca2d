/*
 * Shows a popup of three actions for a model holding a list of images. The first button downloads
 * every image into the public DCIM folder through a serial okdownload queue and collects each
 * completed file's path in the model; when the queue ends, the model goes to the listener and the
 * popup closes. The other two buttons hand the model straight to the listener with a mode number
 * and close. The second of these chooses its listener method by the image count kept from
 * setModel. setModel must therefore run before any button is used, and the popup is both the task
 * listener and the queue listener of its own downloads.
 */
package com.torvavia.dCloud.view;

import android.app.Activity;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.liulishuo.okdownload.DownloadContext;
import com.liulishuo.okdownload.DownloadContextListener;
import com.liulishuo.okdownload.DownloadListener;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.torvavia.dCloud.R;
import com.torvavia.dCloud.utils.FileUtil;
import com.torvavia.dCloud.utils.ImageVideoData;
import com.torvavia.dCloud.utils.ShareModel;

import java.io.File;
import java.util.List;
import java.util.Map;

public class SharePopType4Root extends BasePopWindow implements DownloadListener, DownloadContextListener {
    /**
     * Tag key under which each queued task stores its position in the image list.
     */
    private static final int INDEX_TAG = 152;
    private DownloadContext downloadContext;
    /**
     * Image count from setModel; stays 0 when the list is null or empty.
     */
    private int totalSize = 0;
    private SharePop.OnCreatePosterListener listener;
    private ShareModel model;
    private int action = -1;
    public void setListener(SharePop.OnCreatePosterListener listener) {
        this.listener = listener;
    }


    public SharePopType4Root(Activity context) {
        super(context);
        setFocusable(false);
        setOutsideTouchable(false);
    }

    /**
     * Must run before any button is used, since the buttons read model and totalSize.
     */
    public void setModel(ShareModel model) {
        this.model = model;
        if(model.getImgList() != null && !model.getImgList().isEmpty()){
            totalSize = model.getImgList().size();
        }
    }

    @Override
    public void initView() {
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
        mRootView.findViewById(R.id.view_share_wechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the action row for a progress bar. The popup stays open until queueEnd
                // shares the downloaded images and dismisses.
                mRootView.findViewById(R.id.view_action).setVisibility(View.INVISIBLE);
                mRootView.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                startDownload(model.getImgList());
            }
        });
        mRootView.findViewById(R.id.view_share_moment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One image uses the single moment share. Any other count, including 0 when the
                // list was empty, takes the multi-image path; for example, 3 images call
                // onDownloadImageMultiAndShare(4, model).
                if (totalSize == 1) {
                    if (listener != null) {
                        listener.shareToWechatMomentFromPop(4, model);
                    }
                } else {
                    if (listener != null) {
                        listener.onDownloadImageMultiAndShare(4, model);
                    }
                }
                dismiss();
            }
        });
        mRootView.findViewById(R.id.view_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Passes 1 instead of 4, with the same model.
                    listener.onDownloadImageMultiAndShare(1, model);
                }
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        super.show();
    }


    @Override
    public void dismiss() {
        super.dismiss();
        // Stops the image downloads still running.
        if (downloadContext != null) {
            downloadContext.stop();
        }
    }

    private void startDownload(List<ImageVideoData> addrs) {
        // Files go straight into the public DCIM directory, which is created first if it does not
        // exist.
        String sdRoot = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM)
                .getAbsolutePath();
        File parentFile = new File(sdRoot);
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        // Every task in the queue writes into that parent directory and reports progress at most
        // every 300 ms.
        DownloadContext.Builder contextBuilder = new DownloadContext.QueueSet()
                .setParentPathFile(parentFile)
                .setMinIntervalMillisCallbackProcess(300)
                .commit();

        for (int i = 0; i < addrs.size(); i++) {
            ImageVideoData address = addrs.get(i);
            contextBuilder.bind(address.getImageUrl()).addTag(INDEX_TAG, i);
        }
        downloadContext = contextBuilder.setListener(this).build();
        // This popup is both the queue listener set above and the per-task listener here. Passing
        // true runs the tasks one after another rather than in parallel.
        downloadContext.start(this, true);
    }


    @Override
    public int getWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_share_type4_root;
    }

    @Override
    public int getHeight() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * The per-task DownloadListener callbacks below do nothing; results are handled in the context
     * taskEnd and in queueEnd.
     */
    @Override
    public void taskStart(@NonNull DownloadTask task) {

    }

    @Override
    public void connectTrialStart(@NonNull DownloadTask task, @NonNull Map<String, List<String>> requestHeaderFields) {

    }

    @Override
    public void connectTrialEnd(@NonNull DownloadTask task, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {

    }

    @Override
    public void downloadFromBeginning(@NonNull DownloadTask task, @NonNull BreakpointInfo info, @NonNull ResumeFailedCause cause) {

    }

    @Override
    public void downloadFromBreakpoint(@NonNull DownloadTask task, @NonNull BreakpointInfo info) {

    }

    @Override
    public void connectStart(@NonNull DownloadTask task, int blockIndex, @NonNull Map<String, List<String>> requestHeaderFields) {

    }

    @Override
    public void connectEnd(@NonNull DownloadTask task, int blockIndex, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {

    }

    @Override
    public void fetchStart(@NonNull DownloadTask task, int blockIndex, long contentLength) {

    }

    @Override
    public void fetchProgress(@NonNull DownloadTask task, int blockIndex, long increaseBytes) {

    }

    @Override
    public void fetchEnd(@NonNull DownloadTask task, int blockIndex, long contentLength) {

    }

    @Override
    public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause) {

    }

    @Override
    public void taskEnd(@NonNull DownloadContext context, @NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause, int remainCount) {
        // Only completed files are added to the model's list, in completion order.
        if (cause == EndCause.COMPLETED) {
            // remainCount and failed or canceled tasks are ignored, so localPaths can end up with
            // fewer entries than totalSize.
            model.getLocalPaths().add(task.getFile().getAbsolutePath());
            Log.e("fileee",task.getFile().getAbsolutePath());
            // Each saved file is passed to FileUtil.notifySystemScanFile with the application
            // context.
            FileUtil.notifySystemScanFile(mActivity.getApplication(), task.getFile());
        }
    }

    @Override
    public void queueEnd(@NonNull DownloadContext context) {
        // Also called after dismiss stops the queue; only a queue that was not stopped is shared.
        if(listener != null && context.isStarted()){
            // The model now carries the local paths gathered by taskEnd. The popup is dismissed
            // whether or not it shares.
            listener.shareToWechatFromPop(4,model);
        }
        dismiss();
    }
}
