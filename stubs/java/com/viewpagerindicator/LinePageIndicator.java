// Stand-in for the ViewPagerIndicator library, which no registry serves for the androidx ViewPager:
// only the members the app calls, written from its callers.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of short lines, one a page, centred; the line of the current page has the selected colour.
 */
public class LinePageIndicator extends View implements PageIndicator, ViewPager.OnPageChangeListener {

    private final Paint _paintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _paintUnselected = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float _lineWidth;
    private final float _gapWidth;
    private ViewPager _viewPager;
    private ViewPager.OnPageChangeListener _listener;
    private int _currentPage;

    /**
     * attrs is passed on but none of its values are read: line width 12dp, gap 4dp and stroke 3dp
     * are fixed here, whereas the library's LinePageIndicator takes them from styled attributes.
     */
    public LinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        _lineWidth = 12 * density;
        _gapWidth = 4 * density;
        _paintSelected.setStrokeWidth(3 * density);
        _paintUnselected.setStrokeWidth(3 * density);
    }

    public void setSelectedColor(int color) {
        _paintSelected.setColor(color);
        invalidate();
    }

    public void setUnselectedColor(int color) {
        _paintUnselected.setColor(color);
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        // The library throws IllegalStateException for a pager without an adapter; this stub
        // accepts such a pager and draws nothing until an adapter reports a count.
        if (_viewPager != null) {
            _viewPager.removeOnPageChangeListener(this);
        }
        _viewPager = viewPager;
        _viewPager.addOnPageChangeListener(this);
        _currentPage = viewPager.getCurrentItem();
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        _listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        if (_viewPager != null) {
            _currentPage = _viewPager.getCurrentItem();
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) Math.ceil(_paintSelected.getStrokeWidth()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        PagerAdapter adapter = _viewPager != null ? _viewPager.getAdapter() : null;
        int count = adapter != null ? adapter.getCount() : 0;
        if (count == 0) {
            return;
        }
        float step = _lineWidth + _gapWidth;
        float left = (getWidth() - count * step + _gapWidth) / 2;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            float start = left + i * step;
            canvas.drawLine(start, y, start + _lineWidth, y, i == _currentPage ? _paintSelected : _paintUnselected);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (_listener != null) {
            _listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        _currentPage = position;
        invalidate();
        if (_listener != null) {
            _listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (_listener != null) {
            _listener.onPageScrollStateChanged(state);
        }
    }
}
