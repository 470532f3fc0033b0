/*
 * Runs a draggable overlay bar as a bound service: binding adds a small window over other apps,
 * wires its three image buttons, and returns a LocalBinder so the client can get the service and
 * register an ActionListener. showFloatView must build the window before initViews looks up its
 * children. Each view gets its own DragTouchListener, but all of them share the press time and
 * position held in the service's fields. The listener tells taps from drags, moves the window
 * while dragging, and on release docks it to the nearer edge. isLeftDocked then picks which side
 * button a tap reveals and where a configuration change re-snaps the window.
 */
package com.obtazo.swiftlink.mirror.floatview;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.MirroringActivity;

import org.apache.log4j.Logger;

@SuppressLint("ClickableViewAccessibility")
public class FloatWindowServices extends Service {
    private WindowManager windowManager;

    private LayoutInflater inflater;
    private LinearLayout rootLayout;
    private ImageView leftButton;
    private ImageView rightButton;
    private ImageView mainButton;
    private View floatView;
    /**
     * Starts false because showFloatView places the window at the right edge; only the
     * drag-release and configuration handlers read or change the docking after that.
     */
    private boolean isLeftDocked = false;
    private ActionListener callback;
    private long downTime = 0;
    private long lastEventTime = 0;

    private WindowManager.LayoutParams layoutParams;
    private Logger logger = Logger.getLogger(FloatWindowServices.class);

    /**
     * Anchor of the current drag: set on press, then moved to the latest position after each
     * applied move, so the window advances by the step since the last move.
     */
    private int downRawX;
    private int downRawY;
    private int moveRawX;
    private int moveRawY;
    /**
     * Holds the press's raw X, while prevRawX holds its raw Y; each is compared with the same axis
     * when measuring distance from the press point.
     */
    private int prevRawY;
    private int prevRawX;

    private int releaseRawX;
    private int releaseRawY;

    private int touchOffsetX;
    private int touchOffsetY;

    private DisplayMetrics displayMetrics = new DisplayMetrics();

    /**
     * Reads the metrics on every call, so values reflect the current orientation after a
     * configuration change.
     */
    private int getScreenHeight() {
        final DisplayMetrics displayMetrics = getBaseContext().getResources().getDisplayMetrics();
        return displayMetrics.heightPixels;
    }

    private int getScreenWidth() {
        final DisplayMetrics displayMetrics = getBaseContext().getResources().getDisplayMetrics();
        return displayMetrics.widthPixels;
    }

    /**
     * Also stores the new params in layoutParams as a side effect. NOT_FOCUSABLE keeps key focus
     * in the app underneath, NOT_TOUCH_MODAL lets touches outside the window pass through, and
     * WATCH_OUTSIDE_TOUCH makes the listener receive ACTION_OUTSIDE.
     */
    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams viewParams = new WindowManager.LayoutParams();
        layoutParams = viewParams;
        // Android O and later require TYPE_APPLICATION_OVERLAY for app overlays; TYPE_PHONE is
        // used on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            viewParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            viewParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        viewParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        viewParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        viewParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        viewParams.format = PixelFormat.RGBA_8888;
        return viewParams;
    }

    public interface ActionListener {
        void onAction();
    }

    private void initViews() {
        rootLayout = floatView.findViewById(R.id.root);
        rootLayout.setLayoutTransition(null);
        leftButton = (ImageView) rootLayout.findViewById(R.id.left_button);
        rightButton = (ImageView) rootLayout.findViewById(R.id.right_button);
        mainButton = (ImageView) rootLayout.findViewById(R.id.main_button);

        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible side button means the bar is expanded, so a second tap opens the
                // mirroring screen and collapses the bar; otherwise the tap expands it.
                if (rightButton.getVisibility() == View.VISIBLE || leftButton.getVisibility() == View.VISIBLE) {
                    Intent intent = new Intent(FloatWindowServices.this, MirroringActivity.class);
                    // NEW_TASK is needed because the activity is started from a service context,
                    // not from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    rightButton.setVisibility(View.GONE);
                    leftButton.setVisibility(View.GONE);
                } else {
                    // Reveals the button on the inward side: right of a left-docked window, left
                    // of a right-docked one.
                    if (isLeftDocked) {
                        rightButton.setVisibility(View.VISIBLE);
                    } else {
                        leftButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no callback registered the tap does nothing. Otherwise the whole bar is
                // hidden after the action, and no shown code makes it visible again.
                if (callback != null) {
                    callback.onAction();
                    rootLayout.setVisibility(View.GONE);
                }

            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onAction();
                    rootLayout.setVisibility(View.GONE);
                }
            }
        });

        // Touch listeners go on every child too, so a drag starting on any button still moves the
        // window.
        rootLayout.setOnTouchListener(new DragTouchListener());
        mainButton.setOnTouchListener(new DragTouchListener());
        leftButton.setOnTouchListener(new DragTouchListener());
        rightButton.setOnTouchListener(new DragTouchListener());
    }

    private void showFloatView() {
        windowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        layoutParams = createLayoutParams();
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Starts the window at the display's right edge.
        layoutParams.x = windowManager.getDefaultDisplay().getWidth();
        layoutParams.y = 210;  // Initial position only, this value is changed in config and drag actions

        inflater = LayoutInflater.from(getApplicationContext());
        floatView =  inflater.inflate(R.layout.view_float, null);
        windowManager.addView(floatView, layoutParams);
    }


    private class DragTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Because onTouch always returns true, the view's own click handling never runs, so
            // taps are dispatched via callOnClick in the ACTION_UP branch.
            int action = event.getAction();
            lastEventTime = System.currentTimeMillis();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    downTime = System.currentTimeMillis();
                    downRawX = (int) event.getRawX();
                    downRawY = (int) event.getRawY();

                    prevRawY = downRawX;
                    prevRawX = downRawY;
                    touchOffsetX = (int) event.getX();
                    touchOffsetY = (int) event.getY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    moveRawX = (int) event.getRawX();
                    moveRawY = (int) event.getRawY();
                    // A move counts only after more than 150 ms since the press and at least 150
                    // px from the press point on either axis. Example: press at (500,300), move to
                    // (500,460) after 200 ms: |300-460| = 160, so y grows by 160 and the anchor
                    // becomes 460; a later move to (500,470) adds 10.
                    if (lastEventTime - downTime > 150 && (Math.abs(prevRawY - moveRawX) >= 150 || Math.abs(prevRawX - moveRawY) >= 150)) {
                        if (leftButton.getVisibility() == View.GONE && rightButton.getVisibility() == View.GONE) {
                            // The dashed background marks dragging, but only while the bar is
                            // collapsed.
                            rootLayout.setBackground(getDrawable(R.drawable.dashed_line));
                        }
                        moveRawX = (int) event.getRawX();
                        moveRawY = (int) event.getRawY();
                        layoutParams.x += moveRawX - downRawX;
                        layoutParams.y += moveRawY - downRawY;
                        windowManager.updateViewLayout(floatView, layoutParams);
                        downRawX = moveRawX;
                        downRawY = moveRawY;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    releaseRawX = (int) event.getRawX();
                    releaseRawY = (int) event.getRawY();

                    // Same thresholds as a move, but inclusive on time (>= 150 ms). Anything short
                    // or close is treated as a tap.
                    if (lastEventTime - downTime >= 150 && (Math.abs(prevRawY - releaseRawX) >= 150 || Math.abs(prevRawX - releaseRawY) >= 150)) {
                        // Docks by release X against half the width. Example: width 1080 and
                        // release at 600 means 600 >= 540, so the window docks right with x set to
                        // 1080.
                        if (event.getRawX() >= getScreenWidth() / 2){
                            isLeftDocked = false;
                            rightButton.setVisibility(View.GONE);
                            layoutParams.x = getScreenWidth();
                            windowManager.updateViewLayout(floatView, layoutParams);
                            rootLayout.setBackground(getDrawable(R.drawable.right_dashed_line));
                        } else {
                            leftButton.setVisibility(View.GONE);
                            layoutParams.x = 0;
                            windowManager.updateViewLayout(floatView, layoutParams);
                            rootLayout.setBackground(getDrawable(R.drawable.left_dashed_line));
                            isLeftDocked = true;
                        }
                    } else {
                        // The root layout's id matches no case, so a tap on its background does
                        // nothing.
                        switch (v.getId()) {
                            case R.id.main_button:
                                mainButton.callOnClick();
                                break;
                            case R.id.left_button:
                                leftButton.callOnClick();
                                break;
                            case R.id.right_button:
                                rightButton.callOnClick();
                                break;
                        }
                    }
                    break;

                case MotionEvent.ACTION_OUTSIDE:
                    // A touch outside the window collapses the bar.
                    rightButton.setVisibility(View.GONE);
                    leftButton.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }
            return true;
        }
    }

    public void setCallback(ActionListener callback) {
        this.callback = callback;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Any failure while adding or wiring the window is only printed; a binder is still
        // returned.
        try {
            showFloatView();
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new LocalBinder();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Skips the update when the window was never built or is no longer attached to the window
        // manager.
        if (floatView == null || floatView.getParent() == null) {
            return;
        }
        // Re-snaps to the docked edge using the new width and clamps y to the new height.
        if (isLeftDocked) {
            layoutParams.x = 0;
            layoutParams.y = Math.min(layoutParams.y, getScreenHeight()); //onConfig change may have reduced screen height
            windowManager.updateViewLayout(floatView, layoutParams);
            rootLayout.setBackground(getDrawable(R.drawable.left_dashed_line));
        } else {
            layoutParams.x = getScreenWidth();
            layoutParams.y = Math.min(layoutParams.y, getScreenHeight()); //onConfig change may have reduced screen height
            windowManager.updateViewLayout(floatView, layoutParams);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // If onBind never ran, windowManager is still null and this throws; the exception is
            // logged instead of propagated.
            windowManager.removeView(floatView);
        } catch (Exception e) {
            logger.info("removeView error , e : " + e.toString());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Lets a client bound in the same process reach the service directly, for example to call
     * setCallback.
     */
    public class LocalBinder extends Binder {
        public FloatWindowServices getService() {
            return FloatWindowServices.this;
        }
    }

}
