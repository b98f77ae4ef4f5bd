package com.sellerio.cordova;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Follows the focus point of the fingers on the screen, the mean of their positions, and tells
 * its listener how far it moved since the last move event.
 */
public class MoveGestureDetector {

    public interface OnMoveGestureListener {
        boolean onMove(MoveGestureDetector detector);
        boolean onMoveBegin(MoveGestureDetector detector);
        void onMoveEnd(MoveGestureDetector detector);
    }

    private final OnMoveGestureListener mListener;
    private final PointF mFocusDelta = new PointF();
    // The focus at the last event, or null while no gesture is in progress.
    private PointF mFocus;

    public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (mFocus != null) {
                mListener.onMoveEnd(this);
                mFocus = null;
            }
            return true;
        }

        // A finger going up no longer counts, and a finger coming down or going up starts the
        // next delta from the new focus, so the focus doesn't jump.
        PointF focus = getFocus(event, action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1);

        if (action == MotionEvent.ACTION_DOWN) {
            if (mListener.onMoveBegin(this)) {
                mFocus = focus;
            }
        } else if (mFocus != null) {
            if (action == MotionEvent.ACTION_MOVE) {
                mFocusDelta.set(focus.x - mFocus.x, focus.y - mFocus.y);
                mListener.onMove(this);
            }
            mFocus = focus;
        }
        return true;
    }

    public PointF getFocusDelta() {
        return mFocusDelta;
    }

    private static PointF getFocus(MotionEvent event, int skipIndex) {
        float x = 0, y = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skipIndex) {
                x += event.getX(i);
                y += event.getY(i);
                count++;
            }
        }
        return new PointF(x / count, y / count);
    }
}
