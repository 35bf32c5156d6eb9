package com.quavaren.view;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Drives a download progress ring: a container holding a ProgressBar drawn as a ring and a label
 * with the percentage. A tap on the container goes to the OnClickListener (which cancels the
 * download).
 */
public class ProgressRingController {

    public interface OnClickListener {
        void onClick(ProgressRingController controller);
    }

    private final View _container;
    private final ProgressBar _progress;
    private final TextView _label;
    private Object _tag;

    /**
     * @param hide whether the ring starts hidden
     */
    public ProgressRingController(View container, int progressViewId, int labelViewId, boolean hide) {
        _container = container;
        _progress = container.findViewById(progressViewId);
        _label = container.findViewById(labelViewId);
        if (hide) {
            hide();
        }
    }

    public void setMax(int max) {
        _progress.setMax(max);
    }

    /**
     * Sets the ring, and the label to the percentage of the maximum.
     */
    public void setProgress(int progress) {
        _progress.setProgress(progress);
        _label.setText(progress * 100 / Math.max(_progress.getMax(), 1) + "%");
    }

    public void setTextColor(int color) {
        _label.setTextColor(color);
    }

    /**
     * @param backgroundColor the colour of the part of the ring not done yet
     */
    public void setProgressColors(int progressColor, int backgroundColor) {
        _progress.setProgressTintList(ColorStateList.valueOf(progressColor));
        _progress.setProgressBackgroundTintList(ColorStateList.valueOf(backgroundColor));
    }

    public void setOnClickListener(OnClickListener listener) {
        _container.setOnClickListener(v -> listener.onClick(this));
    }

    public void setTag(Object tag) {
        _tag = tag;
    }

    public Object getTag() {
        return _tag;
    }

    public void show() {
        _container.setVisibility(View.VISIBLE);
    }

    public void hide() {
        _container.setVisibility(View.GONE);
    }
}
