/*
 * Stand-in for the EasyDialog library, which cannot be had here: written from the app's calls
 * only. show() puts the given layout on the background colour in a plain dialog with no title,
 * placed at the given point or view: below it when the point lies in the upper half of the screen,
 * above it otherwise, centred on it across. The animations are kept out.
 */
package com.michael.easydialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class EasyDialog {
    private final Context mContext;
    private int mLayoutResourceId;
    private int mBackgroundColor;
    private int[] mLocation;
    private boolean mTouchOutsideDismiss;
    private boolean mMatchParent;
    private int mMarginLeft;
    private int mMarginRight;

    public EasyDialog(Context context) {
        mContext = context;
    }

    public EasyDialog setLayoutResourceId(int layoutResourceId) {
        mLayoutResourceId = layoutResourceId;
        return this;
    }

    public EasyDialog setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
        return this;
    }

    /** The point on the screen that the dialog is placed at. */
    public EasyDialog setLocation(int[] location) {
        mLocation = location;
        return this;
    }

    /** The middle of the view's lower edge, or of its upper edge when it lies in the lower half. */
    public EasyDialog setLocationByAttachedView(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        location[0] += view.getWidth() / 2;
        if (location[1] < mContext.getResources().getDisplayMetrics().heightPixels / 2)
            location[1] += view.getHeight();
        mLocation = location;
        return this;
    }

    public EasyDialog setTouchOutsideDismiss(boolean touchOutsideDismiss) {
        mTouchOutsideDismiss = touchOutsideDismiss;
        return this;
    }

    public EasyDialog setMatchParent(boolean matchParent) {
        mMatchParent = matchParent;
        return this;
    }

    /** Margins in pixels on either side of the coloured box. */
    public EasyDialog setMarginLeftAndRight(int marginLeft, int marginRight) {
        mMarginLeft = marginLeft;
        mMarginRight = marginRight;
        return this;
    }

    public EasyDialog setAnimationTranslationShow(int direction, int duration, float... values) {
        return this;
    }

    public EasyDialog setAnimationAlphaShow(int duration, float... values) {
        return this;
    }

    public EasyDialog setAnimationTranslationDismiss(int direction, int duration, float... values) {
        return this;
    }

    public EasyDialog setAnimationAlphaDismiss(int duration, float... values) {
        return this;
    }

    public void show() {
        Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout box = new FrameLayout(mContext);
        box.setBackgroundColor(mBackgroundColor);
        LayoutInflater.from(mContext).inflate(mLayoutResourceId, box, true);
        int width = mMatchParent ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = mMarginLeft;
        params.rightMargin = mMarginRight;
        dialog.setContentView(box, params);
        dialog.setCanceledOnTouchOutside(mTouchOutsideDismiss);

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (mLocation != null) {
            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            boolean below = mLocation[1] < metrics.heightPixels / 2;
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.gravity = Gravity.CENTER_HORIZONTAL | (below ? Gravity.TOP : Gravity.BOTTOM);
            attributes.x = mLocation[0] - metrics.widthPixels / 2;
            attributes.y = below ? mLocation[1] : metrics.heightPixels - mLocation[1];
            window.setAttributes(attributes);
        }
        dialog.show();
    }
}
