/*
 * Stand-in for the PlaceHolderView library's SwipeDecor, which cannot be had here: written from
 * the app's calls only. It keeps how SwipePlaceHolderView sizes and places its cards.
 */
package com.mindorks.placeholderview;

import android.view.Gravity;

public class SwipeDecor {
    // 0 leaves the width or height to the parent (match parent).
    int mViewWidth;
    int mViewHeight;
    int mViewGravity = Gravity.CENTER;
    // Each card below the top one sits this many pixels lower and this much smaller.
    int mPaddingTop;
    float mRelativeScale;
    // Shown on the top card while a drag holds it past the swipe-in or swipe-out threshold.
    int mSwipeInMsgLayoutId;
    int mSwipeOutMsgLayoutId;

    public SwipeDecor setViewWidth(int viewWidth) {
        mViewWidth = viewWidth;
        return this;
    }

    public SwipeDecor setViewHeight(int viewHeight) {
        mViewHeight = viewHeight;
        return this;
    }

    public SwipeDecor setViewGravity(int viewGravity) {
        mViewGravity = viewGravity;
        return this;
    }

    public SwipeDecor setPaddingTop(int paddingTop) {
        mPaddingTop = paddingTop;
        return this;
    }

    public SwipeDecor setRelativeScale(float relativeScale) {
        mRelativeScale = relativeScale;
        return this;
    }

    public SwipeDecor setSwipeInMsgLayoutId(int swipeInMsgLayoutId) {
        mSwipeInMsgLayoutId = swipeInMsgLayoutId;
        return this;
    }

    public SwipeDecor setSwipeOutMsgLayoutId(int swipeOutMsgLayoutId) {
        mSwipeOutMsgLayoutId = swipeOutMsgLayoutId;
        return this;
    }
}
