package com.talvetix.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.R;

/**
 * A list screen like ListFragment, but with the subclass's own layout, which must hold (for
 * example by including R.layout.list_with_progress) a listContainer with android:id/list and
 * android:id/empty, and a listProgressContainer shown while the list is hidden. Until an adapter
 * is set the progress shows.
 */
public class ListWithProgressFragment extends Fragment {

    private final int _layoutId;

    private ListAdapter _adapter;
    private ListView _list;
    private TextView _emptyView;
    private View _listContainer;
    private View _progressContainer;
    private boolean _listShown;

    public ListWithProgressFragment(@LayoutRes int layoutId) {
        _layoutId = layoutId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(_layoutId, container, false);
        _list = root.findViewById(android.R.id.list);
        _emptyView = root.findViewById(android.R.id.empty);
        _listContainer = root.findViewById(R.id.listContainer);
        _progressContainer = root.findViewById(R.id.listProgressContainer);

        _list.setEmptyView(_emptyView);
        _list.setOnItemClickListener((parent, view, position, id) -> onListItemClick(_list, view, position, id));
        _listShown = true;
        if (_adapter != null) {
            _list.setAdapter(_adapter);
        } else {
            setListShown(false, false);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        _list = null;
        _emptyView = null;
        _listContainer = null;
        _progressContainer = null;
        _listShown = false;
        super.onDestroyView();
    }

    /**
     * Called when a row of the list is clicked.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    /**
     * Kept while there is no view too; setting the first adapter shows the list.
     */
    public void setListAdapter(ListAdapter adapter) {
        boolean hadAdapter = _adapter != null;
        _adapter = adapter;
        if (_list != null) {
            _list.setAdapter(adapter);
            if (!_listShown && !hadAdapter) {
                setListShown(true, _list.getWindowToken() != null);
            }
        }
    }

    public ListView getListView() {
        return _list;
    }

    /**
     * Does nothing while there is no view.
     */
    public void setEmptyText(CharSequence text) {
        if (_emptyView != null) {
            _emptyView.setText(text);
        }
    }

    /**
     * Shows the list (true) or the progress (false), fading between them.
     */
    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    private void setListShown(boolean shown, boolean animate) {
        if (_listShown == shown) {
            return;
        }
        _listShown = shown;
        View in = shown ? _listContainer : _progressContainer;
        View out = shown ? _progressContainer : _listContainer;
        if (animate) {
            in.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
            out.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
        } else {
            in.clearAnimation();
            out.clearAnimation();
        }
        in.setVisibility(View.VISIBLE);
        out.setVisibility(View.GONE);
    }
}
