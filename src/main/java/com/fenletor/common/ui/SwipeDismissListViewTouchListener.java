/*
 * Handles one touch gesture at a time in onTouch. ACTION_DOWN picks the row under the finger and
 * starts a VelocityTracker only if canDismiss allows it. ACTION_MOVE turns the gesture into a
 * swipe once it is clearly sideways, then drags the row. ACTION_UP or ACTION_CANCEL chooses
 * between slideOut and slideBack, then calls reset. The gesture's state lives in downView,
 * downPosition, downX, downY, swiping and velocityTracker, and a null velocityTracker makes every
 * event up to the next ACTION_DOWN do nothing.
 */
package com.fenletor.common.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Set as the touch listener of a ListView: a row dragged sideways follows the finger and fades.
 * Released past half its width, or flung fast enough in the drag direction, it slides out and
 * onDismiss is told its position and direction; otherwise it slides back. The row is reset after
 * onDismiss, since the list's data, not this listener, decides whether the row goes away.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        /**
         * Asked once per ACTION_DOWN; when it returns false the gesture is not tracked and the row
         * cannot be swiped.
         */
        boolean canDismiss(int position);

        /**
         * reverseSortedPositions holds the dismissed positions, highest first; swipeRight[i] is
         * true when the row at reverseSortedPositions[i] left to the right.
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions, boolean[] swipeRight);
    }

    private final ListView listView;
    private final DismissCallbacks callbacks;
    /**
     * Pixels the finger must travel sideways before a drag turns into a swipe.
     */
    private final int slop;
    /**
     * The system's scaled minimum fling speed times 16, in pixels per second; a slower release can
     * dismiss only by distance.
     */
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;

    /**
     * Starts at 1 and is read from the list on each touch while below 2, so a list with width 0 is
     * measured again on the next event.
     */
    private int viewWidth = 1;
    private float downX;
    private float downY;
    private boolean swiping;
    private VelocityTracker velocityTracker;
    private int downPosition = ListView.INVALID_POSITION;
    private View downView;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration configuration = ViewConfiguration.get(listView.getContext());
        this.slop = configuration.getScaledTouchSlop();
        this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        this.maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        this.animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.listView = listView;
        this.callbacks = callbacks;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (viewWidth < 2) {
            viewWidth = listView.getWidth();
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Find the row under the finger
                Rect rect = new Rect();
                int[] listViewCoords = new int[2];
                listView.getLocationOnScreen(listViewCoords);
                // Raw coordinates are screen-relative; subtracting the list's screen location
                // gives the list's own space, where child hit rects live, e.g. raw x 250 with the
                // list at screen x 100 gives x 150.
                int x = (int) event.getRawX() - listViewCoords[0];
                int y = (int) event.getRawY() - listViewCoords[1];
                downView = null;
                for (int i = 0; i < listView.getChildCount(); i++) {
                    View child = listView.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        downView = child;
                        break;
                    }
                }

                if (downView != null) {
                    downX = event.getRawX();
                    downY = event.getRawY();
                    downPosition = listView.getPositionForView(downView);
                    // A tracker is obtained only for a dismissible row, and its presence is what
                    // the MOVE, UP and CANCEL cases check first.
                    if (downPosition != ListView.INVALID_POSITION && callbacks.canDismiss(downPosition)) {
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(event);
                    } else {
                        downView = null;
                    }
                }
                // Taps and scrolls still reach the list
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }
                // A row that never passed the swipe threshold was never moved, so only a swiping
                // row is animated back.
                if (downView != null && swiping) {
                    slideBack(downView);
                }
                reset();
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }

                float deltaX = event.getRawX() - downX;
                velocityTracker.addMovement(event);
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // Dragging past half the width dismisses at any release speed, e.g. more than 300
                // px on a 600 px list; viewWidth / 2 is integer division.
                if (Math.abs(deltaX) > viewWidth / 2 && swiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && swiping) {
                    // A fling counts only in the direction the row was dragged
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    // For a fling the direction comes from the velocity, which the line above has
                    // required to agree with the drag.
                    dismissRight = velocityX > 0;
                }

                // Kept because reset clears swiping before the return value is used.
                boolean wasSwiping = swiping;
                if (dismiss && downPosition != ListView.INVALID_POSITION) {
                    slideOut(downView, downPosition, dismissRight);
                } else if (swiping) {
                    slideBack(downView);
                }
                reset();
                // A swipe is not also a tap on the row
                return wasSwiping;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null) {
                    break;
                }

                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;
                // Sideways travel must exceed slop and be more than twice the vertical travel,
                // e.g. deltaX 30, deltaY 10 and slop 16 start a swipe, while deltaY 20 does not.
                if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    listView.requestDisallowInterceptTouchEvent(true);

                    // Cancel the list's own press and click for this gesture
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (swiping) {
                    downView.setTranslationX(deltaX);
                    // Alpha falls linearly to 0 at half the width, e.g. 150 px on a 600 px list
                    // gives 0.5, clamped to 0..1.
                    downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / viewWidth)));
                    // Consuming the move keeps the list from scrolling while the row is dragged.
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Ends the gesture: recycles the tracker, so later events read as untracked, and clears the
     * row and swipe state.
     */
    private void reset() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        downX = 0;
        downY = 0;
        downView = null;
        downPosition = ListView.INVALID_POSITION;
        swiping = false;
    }

    /**
     * Setting the listener to null removes any slide-out listener left on the view's animator, so
     * it cannot fire onDismiss when this animation ends.
     */
    private void slideBack(View view) {
        view.animate()
                .translationX(0)
                .alpha(1)
                .setDuration(animationTime)
                .setListener(null);
    }

    private void slideOut(final View view, final int position, final boolean toRight) {
        // A full viewWidth takes the row completely off that side of the list.
        view.animate()
                .translationX(toRight ? viewWidth : -viewWidth)
                .alpha(0)
                .setDuration(animationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The view's animator keeps its listener, so it is cleared first to stop
                        // onDismiss firing again on the row's next animation.
                        view.animate().setListener(null);
                        callbacks.onDismiss(listView, new int[]{position}, new boolean[]{toRight});
                        // The row view is reused by the list, so it comes back in place
                        view.setTranslationX(0);
                        view.setAlpha(1);
                    }
                });
    }
}
