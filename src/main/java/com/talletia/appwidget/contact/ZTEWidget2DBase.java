/*
 * Provides a RelativeLayout base view for widgets that can play a three-stage swing: it rotates
 * from -20 to 20 degrees, then to -10, then settles at 0. Each stage lasts 400 ms and pivots at
 * the horizontal centre, 10% down from the top. The view registers itself as listener on all three
 * animations, so each stage's end starts the next. mIsBaseAnimating blocks a restart until the
 * view's own onAnimationEnd clears it after the third stage has begun. The view also keeps an
 * optional Activity and notifies an optional delete listener.
 */
package com.talletia.appwidget.contact;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;

public class ZTEWidget2DBase extends RelativeLayout implements Animation.AnimationListener {
    private static final String TAG = "ZTEWidget2DBase";

    /**
     * Set only when the constructing context is an Activity or through setActivity; otherwise it
     * stays null.
     */
    protected Activity mActivity = null;

    protected boolean mIsBaseAnimating = false;

    /**
     * Marks that the final stage has been started, so the view-level end callback knows the
     * sequence can be reset.
     */
    protected boolean mIsRoateAni3Animating = false;

    private Animation mRoateAni1;

    private Animation mRoateAni2;

    private Animation mRoateAni3;

    private static final int ANI_DURATION = 400;

    public ZTEWidget2DBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Animations are built before init so they exist for any caller of startSrollAnimation.
        initialAnimation();
        init(context);
    }

    public ZTEWidget2DBase(Context context, AttributeSet attr) {
        super(context, attr);

        initialAnimation();
        init(context);
    }

    public ZTEWidget2DBase(Context context) {
        super(context);

        initialAnimation();
        init(context);
    }

    private void init(Context context) {
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    private onDeleteListerner mCallback;

    public interface onDeleteListerner {
        public void onWidgetDelete();
    }

    public void setOnDeleteListerner(onDeleteListerner call) {
        mCallback = call;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public boolean onLongClick(View v) {
        return performLongClick();
    }

    public void startSrollAnimation() {
        // Calls made while a sequence is running are ignored rather than restarting it midway.
        if (!mIsBaseAnimating) {
            startAnimation(mRoateAni1);
            mIsBaseAnimating = true;
        }
    }

    protected void initialAnimation() {
        mRoateAni1 = new RotateAnimation(-20, 20, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.1f);
        mRoateAni1.setDuration(ANI_DURATION);
        mRoateAni2 = new RotateAnimation(20, -10, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.1f);
        mRoateAni2.setDuration(ANI_DURATION);
        mRoateAni3 = new RotateAnimation(-10, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.1f);
        mRoateAni3.setDuration(ANI_DURATION);

        mRoateAni1.setAnimationListener(this);
        mRoateAni2.setAnimationListener(this);
        mRoateAni3.setAnimationListener(this);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Chains stage 1 into stage 2 and stage 2 into stage 3; the end of stage 3 starts nothing,
        // so the view rests at 0 degrees.
        if (animation.equals(mRoateAni1)) {
            startAnimation(mRoateAni2);
        } else if (animation.equals(mRoateAni2)) {
            startAnimation(mRoateAni3);
            mIsRoateAni3Animating = true;
        } else if (animation.equals(mRoateAni3)) {
        }
    }

    @Override
    protected void onAnimationEnd() {
        // The View's own end hook runs after each stage, but the flags are cleared only once stage
        // 3 has started, so mIsBaseAnimating stays true through the earlier stages.
        if (mIsRoateAni3Animating) {
            mIsBaseAnimating = false;
            mIsRoateAni3Animating = false;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    public void onDelete() {
        Log.i(TAG, "onDelete Widget");
        // Without a registered listener a delete is only logged.
        if (mCallback != null) {
            mCallback.onWidgetDelete();
        }
    }

}
