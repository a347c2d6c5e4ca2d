/*
 * Shows a full-screen poster popup. setModel decodes the model's base64 JPEG into a bitmap, sizes
 * the image view to it and displays it. The share and download buttons wired in initView then pass
 * the stored model or that bitmap to an optional listener and close the popup. Because the buttons
 * read fields set by setModel, setModel has to run before they do anything useful. Tapping the
 * backdrop only closes the popup.
 */
package com.torvavia.dCloud.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.torvavia.dCloud.R;
import com.torvavia.dCloud.utils.BitmapStringCastUtil;
import com.torvavia.dCloud.utils.DensityUtil;
import com.torvavia.dCloud.utils.ShareModel;

import io.reactivex.Observable;

public class SharePopPoster extends BasePopWindow {
    private ShareModel model;
    /**
     * Decoded poster, kept after setModel so the download button can hand over the same bitmap. It
     * stays null when decoding fails or setModel has not run.
     */
    private Bitmap bitmap;
    private SharePop.OnCreatePosterListener listener;

    public void setListener(SharePop.OnCreatePosterListener listener) {
        this.listener = listener;
    }

    /**
     * Needs mRootView to be inflated already and a model whose base64 string is non-null. When
     * decoding yields null, the image view keeps its layout size and shows no image, and the
     * download button later does nothing.
     */
    public void setModel(ShareModel model) {
        this.model = model;
        ImageView iv = mRootView.findViewById(R.id.img_poster);
        // Removes the JPEG data-URI prefix so only the base64 payload is decoded; a string without
        // that prefix passes through unchanged.
        String base64Url = model.getBase64Url().replace("data:image/jpeg;base64,", "");
        bitmap = BitmapStringCastUtil.convertStringToBitmap(base64Url);
        if (bitmap != null) {
            final int bitmapHeight = bitmap.getHeight();
            final int bitmapWidth = bitmap.getWidth();
            // Fit the poster to the screen width minus an 80dp margin, keeping its aspect ratio
            int displayWidth = DensityUtil.getDisplayWidth(mActivity);
            float width = displayWidth - DensityUtil.dp2px(mActivity, 80);
            // The cast holds only while the image view sits directly in a LinearLayoutCompat in
            // dialog_share_poster.
            LinearLayoutCompat.LayoutParams layoutParams = (LinearLayoutCompat.LayoutParams) iv.getLayoutParams();
            // Width is a float, so this divides in floating point. With a 1080px screen where 80dp
            // converts to 240px and a 750x1334 bitmap, width is 840 and height is 840 / 750 * 1334
            // = 1494.08, truncated to 1494.
            float height = width / bitmapWidth * bitmapHeight;
            layoutParams.height = (int) height;
            layoutParams.width = (int) width;
            iv.setLayoutParams(layoutParams);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setImageBitmap(bitmap);
        }
    }

    private static Observable<Bitmap> getBitmap(final Context context, final String url) {

        return Observable.create(emitter -> {
            Glide.with(context).asBitmap().load(url).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                }

                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                }
            });
        });
    }

    public SharePopPoster(Activity context) {
        super(context);
        setFocusable(false);
        setOutsideTouchable(false);
    }


    @Override
    public void initView() {
        mRootView.findViewById(R.id.root_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mRootView.findViewById(R.id.view_share_wechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    // Both share buttons pass 2 with the stored model; without a listener they
                    // only close the popup.
                    listener.shareToWechatFromPop(2,model);
                }
                dismiss();
            }
        });
        mRootView.findViewById(R.id.view_share_moment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.shareToWechatMomentFromPop(2,model);
                }
                dismiss();
            }
        });
        mRootView.findViewById(R.id.view_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, then hands over the decoded bitmap only when both the listener
                // and the bitmap exist.
                dismiss();
                if(listener != null && bitmap !=null){
                    listener.downloadImage(bitmap);
                }
            }
        });
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public int getWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_share_poster;
    }

    @Override
    public int getHeight() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

}
