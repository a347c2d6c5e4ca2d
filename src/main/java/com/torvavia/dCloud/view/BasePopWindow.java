package com.torvavia.dCloud.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Base of the share popups: inflates the subclass's layout into mRootView, sizes the window with
 * getWidth and getHeight and lets the subclass bind its views in initView.
 */
public abstract class BasePopWindow extends PopupWindow {
    protected Activity mActivity;
    protected View mRootView;

    public BasePopWindow(Activity context) {
        super(context);
        mActivity = context;
        // getLayoutId, getWidth, getHeight and initView run from this constructor, before the
        // subclass's own fields are set, so they must not rely on them.
        mRootView = LayoutInflater.from(context).inflate(getLayoutId(), null);
        setContentView(mRootView);
        setWidth(getWidth());
        setHeight(getHeight());
        initView();
    }

    public abstract void initView();

    public abstract int getLayoutId();

    @Override
    public abstract int getWidth();

    @Override
    public abstract int getHeight();

    /**
     * Shows the popup over the Activity's window, which must be attached already.
     */
    public void show() {
        // The decor view supplies only the window token; CENTER with offsets 0, 0 centres the
        // popup.
        showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
}
