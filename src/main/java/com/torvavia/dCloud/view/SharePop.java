package com.torvavia.dCloud.view;

import android.graphics.Bitmap;

import com.torvavia.dCloud.utils.ShareModel;

public class SharePop {
    /**
     * What the share popups hand on. The type tells the caller: 1 save only, 2 poster, 4 images.
     */
    public interface OnCreatePosterListener {
        /**
         * Both share methods get the model whose localPaths collects the saved files to send.
         */
        void shareToWechatFromPop(int type, ShareModel model);

        void shareToWechatMomentFromPop(int type, ShareModel model);

        void onDownloadImageMultiAndShare(int type, ShareModel model);

        void downloadImage(Bitmap bitmap);
    }
}
