/*
 * Builds the floating ball entirely in code and keeps one instance per activity; getInstance
 * replaces it when a different activity asks, so the kept position starts over then. display
 * always calls destroy first, so a repeated call rebuilds the views with fresh titles and listener
 * instead of stacking a second ball. onTouch tells a drag from a tap by the system touch slop. A
 * drag moves the view with free left and top margins, and release turns that back into a dock
 * through dockParams, which display also uses. posY and onRight outlive destroy, and
 * onConfigurationChanged rescales posY, so later displays reuse them.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsano.helper.utils.NBUtils;
import com.belsano.manifest.R;

/**
 * Floating ball over the game (decor view of the activity): the ball image with a red dot and a
 * title under it. popTl is the title while there is news (the red dot shows), popTlNormal the
 * title otherwise. It can be dragged and docks at the nearer side edge; a tap calls the
 * listener's onShow then onBallClick (which opens the menu). destroy removes the view and keeps
 * the position for the next display.
 */
public class FloatBallView implements View.OnTouchListener {

    /**
     * onShow runs before onBallClick on each tap; onBallClick does nothing by default, so an
     * implementer may provide only onShow.
     */
    public interface FloatBallListener {
        void onShow();

        default void onBallClick() {
        }
    }

    /**
     * Only one ball is tracked at a time, and getInstance is synchronized to guard it.
     */
    private static FloatBallView instance;

    private final Activity activity;
    private FloatBallListener listener;
    private LinearLayout ballView;
    private View redDot;
    private TextView titleView;
    private String popTlNormal;

    // Docked side and top offset in px; posY < 0 until first placed.
    private boolean onRight;
    private int posY = -1;
    /**
     * Screen height in dp at the last display or configuration change, kept as the base for
     * rescaling posY.
     */
    private int screenHeightDp;

    /**
     * Raw touch point and view origin at ACTION_DOWN; every move is measured from these.
     */
    private float downX, downY;
    private int startX, startY;
    /**
     * Becomes true once the finger passes the touch slop, and decides between docking and a tap on
     * release.
     */
    private boolean dragging;

    private FloatBallView(Activity activity) {
        this.activity = activity;
    }

    public static synchronized FloatBallView getInstance(Activity activity) {
        // A new instance is made for another activity because the views belong to that activity's
        // window; the old ball is not removed here, so the caller must destroy it first.
        if (instance == null || instance.activity != activity) {
            instance = new FloatBallView(activity);
        }
        return instance;
    }

    public void display(String popTlNormal, String popTl, FloatBallListener listener) {
        destroy();
        this.popTlNormal = popTlNormal;
        this.listener = listener;
        float density = activity.getResources().getDisplayMetrics().density;
        screenHeightDp = activity.getResources().getConfiguration().screenHeightDp;
        // Only the first display sets a start height, a third of the way down: screenHeightDp 720
        // at density 2 gives posY 480 px.
        if (posY < 0) {
            posY = (int) (screenHeightDp * density / 3);
        }

        FrameLayout ball = new FrameLayout(activity);
        ImageView image = new ImageView(activity);
        image.setImageResource(R.drawable.nb_floating_ball);
        int size = (int) (48 * density);
        ball.addView(image, new FrameLayout.LayoutParams(size, size));
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.RED);
        redDot = new View(activity);
        redDot.setBackground(dot);
        int dotSize = (int) (10 * density);
        ball.addView(redDot, new FrameLayout.LayoutParams(dotSize, dotSize, Gravity.TOP | Gravity.RIGHT));

        titleView = new TextView(activity);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(10);
        titleView.setShadowLayer(2, 0, 0, Color.BLACK);

        ballView = new LinearLayout(activity);
        ballView.setOrientation(LinearLayout.VERTICAL);
        ballView.setGravity(Gravity.CENTER_HORIZONTAL);
        ballView.addView(ball);
        ballView.addView(titleView);
        ballView.setOnTouchListener(this);

        // A null or empty popTl means no news, so the dot is hidden and the normal title is shown
        // instead.
        boolean hasNews = !TextUtils.isEmpty(popTl);
        redDot.setVisibility(hasNews ? View.VISIBLE : View.GONE);
        setTitle(hasNews ? popTl : popTlNormal);
        ((FrameLayout) activity.getWindow().getDecorView()).addView(ballView, dockParams());
        NBUtils.log("NB", "悬浮球显示");
    }

    private void setTitle(String title) {
        titleView.setText(title);
        // An empty title is hidden so it takes no space under the ball.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    /**
     * The side gravity with posY as the top margin needs no left margin, so the ball sits against
     * the chosen edge.
     */
    private FrameLayout.LayoutParams dockParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | (onRight ? Gravity.RIGHT : Gravity.LEFT));
        params.topMargin = posY;
        return params;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The parent's size bounds the drag below.
        View parent = (View) v.getParent();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startX = v.getLeft();
                startY = v.getTop();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // Before dragging starts, moves shorter than the slop are swallowed, so a slightly
                // shaky tap still counts as a tap; after that there is no slop check.
                if (!dragging && Math.hypot(dx, dy) < ViewConfiguration.get(activity).getScaledTouchSlop()) {
                    return true;
                }
                dragging = true;
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
                // Both margins are clamped inside the parent: in a 1080 px parent, a 100 px view
                // with startX 1000 and dx 50 gets leftMargin 980.
                params.leftMargin = Math.max(0, Math.min((int) (startX + dx), parent.getWidth() - v.getWidth()));
                params.topMargin = Math.max(0, Math.min((int) (startY + dy), parent.getHeight() - v.getHeight()));
                v.setLayoutParams(params);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    FrameLayout.LayoutParams moved = (FrameLayout.LayoutParams) v.getLayoutParams();
                    // The side is picked by the view's centre: leftMargin 600 and width 100 in a
                    // 1080 px parent give 650 > 540, so it docks right.
                    onRight = moved.leftMargin + v.getWidth() / 2 > parent.getWidth() / 2;
                    posY = moved.topMargin;
                    v.setLayoutParams(dockParams());
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null) {
                    listener.onShow();
                    listener.onBallClick();
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Hiding and revealing keep the view and its position, and both do nothing before display or
     * after destroy.
     */
    public void hideFloatView() {
        if (ballView != null) {
            ballView.setVisibility(View.GONE);
        }
    }

    public void revealFloatView() {
        if (ballView != null) {
            ballView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the news state by reusing popTlNormal from the last display.
     */
    public void hideRedDots() {
        if (ballView != null) {
            redDot.setVisibility(View.GONE);
            setTitle(popTlNormal);
        }
    }

    /**
     * Works when nothing is shown; posY and onRight are kept so the next display docks in the same
     * place.
     */
    public void destroy() {
        if (ballView != null && ballView.getParent() != null) {
            ((ViewGroup) ballView.getParent()).removeView(ballView);
        }
        ballView = null;
        redDot = null;
        titleView = null;
        listener = null;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Keeps the ball at the same share of the screen height after a rotation.
        if (screenHeightDp > 0 && newConfig.screenHeightDp > 0) {
            // Integer rescale: posY 480 going from 720 dp to 360 dp becomes 240.
            posY = posY * newConfig.screenHeightDp / screenHeightDp;
        }
        // Stored even when 0, and a 0 base makes the next rescale skip.
        screenHeightDp = newConfig.screenHeightDp;
    }
}
