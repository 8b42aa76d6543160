/*
 * Stand-in for the PlaceHolderView library's SwipePlaceHolderView, which cannot be had here:
 * written from the app's calls only. A stack of cards, each built at run time from a resolver's
 * annotations (@Layout inflated, @View fields bound, @Resolve called, @Click wired). The first card
 * added is on top and at most the display count is shown; doSwipe or a horizontal drag of the top
 * card past a third of the view's width (right = in) takes it away at once (no animation) and calls
 * its @SwipeIn or @SwipeOut method.
 */
package com.mindorks.placeholderview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.mindorks.placeholderview.annotations.Click;
import com.mindorks.placeholderview.annotations.Layout;
import com.mindorks.placeholderview.annotations.Resolve;
import com.mindorks.placeholderview.annotations.swipe.SwipeCancelState;
import com.mindorks.placeholderview.annotations.swipe.SwipeIn;
import com.mindorks.placeholderview.annotations.swipe.SwipeInState;
import com.mindorks.placeholderview.annotations.swipe.SwipeOut;
import com.mindorks.placeholderview.annotations.swipe.SwipeOutState;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SwipePlaceHolderView extends FrameLayout {

    // Every card added and not yet swiped, the top one first. Only the first mDisplayViewCount
    // are built and shown; child 0 is always the top card.
    private final List<Card> mCards = new ArrayList<>();
    private final Builder mBuilder = new Builder();
    private int mDisplayViewCount = 20;
    private SwipeDecor mSwipeDecor = new SwipeDecor();

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private boolean mDragging;

    public SwipePlaceHolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Child 0 (the top card) is drawn last and gets touches first.
        setChildrenDrawingOrderEnabled(true);
    }

    public Builder getBuilder() {
        return mBuilder;
    }

    public void addView(Object resolver) {
        mCards.add(new Card(resolver));
        showCards();
    }

    /** Takes every card away, the queued ones too. */
    @Override
    public void removeAllViews() {
        mCards.clear();
        super.removeAllViews();
    }

    public void doSwipe(boolean swipeIn) {
        if (mCards.isEmpty())
            return;
        Card top = mCards.remove(0);
        removeView(top.holder);
        showCards();
        top.call(swipeIn ? SwipeIn.class : SwipeOut.class);
    }

    /**
     * Builds the cards that have come into the displayed part of the stack and places each: the
     * SwipeDecor's size and gravity, every card below the top one lower and smaller by its step.
     */
    private void showCards() {
        for (int i = 0; i < mCards.size() && i < mDisplayViewCount; i++) {
            Card card = mCards.get(i);
            if (card.holder == null)
                card.build();
            LayoutParams params = new LayoutParams(
                    mSwipeDecor.mViewWidth > 0 ? mSwipeDecor.mViewWidth : LayoutParams.MATCH_PARENT,
                    mSwipeDecor.mViewHeight > 0 ? mSwipeDecor.mViewHeight : LayoutParams.MATCH_PARENT,
                    mSwipeDecor.mViewGravity);
            params.topMargin = mSwipeDecor.mPaddingTop * i;
            if (card.holder.getParent() == null)
                addView(card.holder, i, params);
            else
                card.holder.setLayoutParams(params);
            float scale = 1 - mSwipeDecor.mRelativeScale * i;
            card.holder.setScaleX(scale);
            card.holder.setScaleY(scale);
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int drawingPosition) {
        return childCount - 1 - drawingPosition;
    }

    /**
     * A move that is more horizontal than vertical and longer than the touch slop takes the
     * gesture from the card's own views.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
            mDragging = false;
            return false;
        }
        float dx = Math.abs(event.getX() - mDownX);
        mDragging = event.getActionMasked() == MotionEvent.ACTION_MOVE && !mCards.isEmpty()
                && dx > mTouchSlop && dx > Math.abs(event.getY() - mDownY);
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mCards.isEmpty())
            return false;
        Card top = mCards.get(0);
        float dx = event.getX() - mDownX;
        float threshold = getWidth() / 3f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                mDragging = true;
                top.holder.setTranslationX(dx);
                top.setState(dx > threshold ? 1 : dx < -threshold ? -1 : 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mDragging)
                    break;
                mDragging = false;
                if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > threshold) {
                    doSwipe(dx > 0);
                } else {
                    top.holder.setTranslationX(0);
                    top.setState(0);
                    top.call(SwipeCancelState.class);
                }
                break;
        }
        return true;
    }

    public class Builder {

        public Builder setDisplayViewCount(int displayViewCount) {
            mDisplayViewCount = displayViewCount;
            showCards();
            return this;
        }

        public Builder setSwipeDecor(SwipeDecor swipeDecor) {
            mSwipeDecor = swipeDecor;
            showCards();
            return this;
        }
    }

    private class Card {
        private final Object resolver;
        // The card's own view: the @Layout inflated into it, and the swipe message while a drag
        // holds the card past a threshold (state 1 in, -1 out, 0 neither).
        private FrameLayout holder;
        private View message;
        private int state;

        Card(Object resolver) {
            this.resolver = resolver;
        }

        void build() {
            holder = new FrameLayout(getContext());
            // Touches on the top card do not reach the cards below it.
            holder.setClickable(true);
            Class<?> type = resolver.getClass();
            LayoutInflater.from(getContext())
                    .inflate(type.getAnnotation(Layout.class).value(), holder, true);
            try {
                for (Field field : type.getDeclaredFields()) {
                    com.mindorks.placeholderview.annotations.View bind =
                            field.getAnnotation(com.mindorks.placeholderview.annotations.View.class);
                    if (bind != null) {
                        field.setAccessible(true);
                        field.set(resolver, holder.findViewById(bind.value()));
                    }
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            for (final Method method : type.getDeclaredMethods()) {
                Click click = method.getAnnotation(Click.class);
                if (click != null) {
                    holder.findViewById(click.value()).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            invoke(method);
                        }
                    });
                }
            }
            call(Resolve.class);
        }

        void setState(int newState) {
            if (newState == state)
                return;
            state = newState;
            if (message != null)
                holder.removeView(message);
            message = null;
            if (state == 0)
                return;
            call(state > 0 ? SwipeInState.class : SwipeOutState.class);
            int layoutId = state > 0 ? mSwipeDecor.mSwipeInMsgLayoutId : mSwipeDecor.mSwipeOutMsgLayoutId;
            if (layoutId != 0) {
                message = LayoutInflater.from(getContext()).inflate(layoutId, holder, false);
                holder.addView(message);
            }
        }

        void call(Class<? extends Annotation> kind) {
            for (Method method : resolver.getClass().getDeclaredMethods()) {
                if (method.isAnnotationPresent(kind))
                    invoke(method);
            }
        }

        private void invoke(Method method) {
            try {
                method.setAccessible(true);
                method.invoke(resolver);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException)
                    throw (RuntimeException) e.getCause();
                throw new RuntimeException(e.getCause());
            }
        }
    }
}
