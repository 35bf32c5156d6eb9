package com.quavaren.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A one-line text that, with continuous scrolling on, moves across its parent from the right edge
 * until it has left on the left, at a steady speed. At the end of each pass the listener is told
 * (it may set the next text, which starts a new pass); without a listener the text passes again.
 * The view is as wide as its text, so the parent clips it.
 */
public class ScrollingTextView extends AppCompatTextView {

    public interface ScrollingTextViewListener {
        void onScrollFinished(ScrollingTextView v);
    }

    private static final float SPEED_DP_PER_SECOND = 80f;

    private ScrollingTextViewListener _listener;
    private boolean _isContinuousScrolling;
    private ValueAnimator _animator;

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
    }

    /**
     * @param listener null for none
     */
    public void setListener(ScrollingTextViewListener listener) {
        _listener = listener;
    }

    /**
     * Off stops the text where it starts.
     */
    public void setContinuousScrolling(boolean continuousScrolling) {
        _isContinuousScrolling = continuousScrolling;
        if (!continuousScrolling) {
            stopScrolling();
            setTranslationX(0);
        }
    }

    /**
     * A new text starts a new pass once it is laid out.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        if (_isContinuousScrolling) {
            post(this::startScrolling);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
    }

    private void startScrolling() {
        stopScrolling();
        if (!_isContinuousScrolling || getParent() == null) {
            return;
        }
        float from = ((View) getParent()).getWidth();
        float to = -getWidth();
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration((long) ((from - to) * 1000 / (SPEED_DP_PER_SECOND * getResources().getDisplayMetrics().density)));
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> setTranslationX((float) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // a pass that was stopped does not count as finished
                if (animation == _animator) {
                    _animator = null;
                    if (_listener != null) {
                        _listener.onScrollFinished(ScrollingTextView.this);
                    } else {
                        startScrolling();
                    }
                }
            }
        });
        _animator = animator;
        animator.start();
    }

    private void stopScrolling() {
        ValueAnimator animator = _animator;
        _animator = null;
        if (animator != null) {
            animator.cancel();
        }
    }
}
