// Small working replacement for EasyWindow (com.hjq.window, not served by any registry): a view
// shown in its own window through the WindowManager, either a window of an activity or an
// application overlay, optionally draggable. Only what the VOD player calls.
package com.hjq.window;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class EasyWindow<X extends EasyWindow<?>> {
    private static final List<EasyWindow<?>> sShown = new ArrayList<>();

    private final Context mContext;
    private final WindowManager mWindowManager;
    private final WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();
    private View mContentView;

    /** A window of the activity: the activity's WindowManager gives it the activity's token. */
    public static EasyWindow<?> with(Activity activity) {
        return new EasyWindow<>(activity, WindowManager.LayoutParams.TYPE_APPLICATION);
    }

    /** An application overlay: it stays on screen over other apps (needs SYSTEM_ALERT_WINDOW). */
    @SuppressWarnings("deprecation")
    public static EasyWindow<?> with(Application application) {
        return new EasyWindow<>(application, Build.VERSION.SDK_INT >= 26
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
    }

    private EasyWindow(Context context, int type) {
        mContext = context;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mParams.type = type;
        mParams.format = PixelFormat.TRANSLUCENT;
        mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Touches outside the window and key events go to what lies beneath.
        mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
    }

    @SuppressWarnings("unchecked")
    private X self() {
        return (X) this;
    }

    public X setContentView(View view) {
        mContentView = view;
        return self();
    }

    public X setWidth(int width) {
        mParams.width = width;
        return self();
    }

    public X setHeight(int height) {
        mParams.height = height;
        return self();
    }

    public X setGravity(int gravity) {
        mParams.gravity = gravity;
        return self();
    }

    public X setXOffset(int x) {
        mParams.x = x;
        return self();
    }

    public X setYOffset(int y) {
        mParams.y = y;
        return self();
    }

    /** The view with this id inside the content view (set first) reports its clicks. */
    public X setOnClickListener(int viewId, OnClickListener<View> listener) {
        mContentView.findViewById(viewId).setOnClickListener(v -> listener.onClick(this, v));
        return self();
    }

    /**
     * Dragging the content view (set first) moves the window by the finger's travel, which suits
     * the TOP|LEFT gravity the player uses; a touch that moves less than the touch slop is a click.
     */
    public X setDraggable() {
        final int slop = ViewConfiguration.get(mContext).getScaledTouchSlop();
        mContentView.setOnTouchListener(new View.OnTouchListener() {
            private float mDownX;
            private float mDownY;
            private int mStartX;
            private int mStartY;
            private boolean mMoved;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float dx = event.getRawX() - mDownX;
                float dy = event.getRawY() - mDownY;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        mDownX = event.getRawX();
                        mDownY = event.getRawY();
                        mStartX = mParams.x;
                        mStartY = mParams.y;
                        mMoved = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mMoved || Math.hypot(dx, dy) > slop) {
                            mMoved = true;
                            mParams.x = mStartX + (int) dx;
                            mParams.y = mStartY + (int) dy;
                            if (mContentView.isAttachedToWindow()) {
                                mWindowManager.updateViewLayout(mContentView, mParams);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (!mMoved) {
                            v.performClick();
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        return self();
    }

    public X show() {
        if (!sShown.contains(this)) {
            mWindowManager.addView(mContentView, mParams);
            sShown.add(this);
        }
        return self();
    }

    /** Removes every window that is showing. */
    public static void cancelAll() {
        for (EasyWindow<?> window : sShown) {
            window.mWindowManager.removeView(window.mContentView);
        }
        sShown.clear();
    }

    public interface OnClickListener<V extends View> {
        void onClick(EasyWindow<?> window, V view);
    }
}
