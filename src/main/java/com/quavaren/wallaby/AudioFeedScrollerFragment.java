/*
 * Shows the podcast episodes in a horizontal list and keeps it in step with the player fragment.
 * When its view is created, it finds the AudioFeedPlayerFragment in the audioFeedActivityPlayer
 * container of the same fragment manager and registers itself there. The player then pushes the
 * item list through onItemsChanged and the selection through onSelectedItemChanged. Taps and
 * previous/next call back into the player's setSelectedItem. onDestroyView undoes the
 * registration. The selected row is drawn at full opacity and the others are faded.
 */
package com.quavaren.wallaby;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.FeatureColors;

import java.util.ArrayList;

/**
 * A row of the episodes above the full-screen podcast player (in AudioFeedActivity's
 * audioFeedActivityPlayer container), the playing one highlighted. Tapping an episode, or previous
 * and next, selects it in the player; the player tells this scroller its items and selection.
 */
public class AudioFeedScrollerFragment extends Fragment {

    /**
     * Alpha applied to every row except the selected one.
     */
    private static final float UNSELECTED_ALPHA = 0.5f;

    /**
     * Filled by ButterKnife.bind in onCreateView; outside the view's lifetime they may be null,
     * which updateButtons and onSelectedItemChanged check for.
     */
    RecyclerView _recyclerView;
    ColorableImageButton _previousButton;
    ColorableImageButton _nextButton;

    private Unbinder _unbinder;
    private AudioFeedPlayerFragment _player;
    private final EpisodeAdapter _adapter = new EpisodeAdapter();
    /**
     * Never null, because onItemsChanged replaces a null list with an empty one.
     */
    private ArrayList<FeedItem> _items = new ArrayList<>(0);
    /**
     * Kept across view re-creation, so the highlight and buttons are correct once the view comes
     * back.
     */
    private int _selectedIndex;

    public static AudioFeedScrollerFragment newInstance(AudioRssFeed feature) {
        AudioFeedScrollerFragment fragment = new AudioFeedScrollerFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_feed_scroller, container, false);
        _unbinder = ButterKnife.bind(this, view);

        // Uses the same argument key that newInstance wrote.
        AudioRssFeed feature = requireArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        FeatureColors colors = feature.getColors();
        view.setBackgroundColor(feature.getBackgroundColor());
        _previousButton.setColors(colors);
        _nextButton.setColors(colors);

        _recyclerView.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));
        _recyclerView.setAdapter(_adapter);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Precondition: audioFeedActivityPlayer holds an AudioFeedPlayerFragment when this view is
        // created; any other fragment there makes the cast throw.
        _player = (AudioFeedPlayerFragment) getParentFragmentManager().findFragmentById(R.id.audioFeedActivityPlayer);
        _player.setScrollerFragment(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering before unbinding means the player stops calling into this fragment while
        // it has no views.
        _player.setScrollerFragment(null);
        _unbinder.unbind();
    }

    void onItemsChanged(ArrayList<FeedItem> items) {
        _items = items != null ? items : new ArrayList<>(0);
        // Rebinds every row, since the whole list may have changed.
        _adapter.notifyDataSetChanged();
        updateButtons();
    }

    /**
     * Example: with 5 items and index 4, every row is rebound so the highlight moves, the list
     * scrolls to 4, previous is enabled and next is disabled.
     */
    void onSelectedItemChanged(int index) {
        _selectedIndex = index;
        _adapter.notifyDataSetChanged();
        // The size check keeps an index past the end, such as one sent before the items arrive,
        // from scrolling.
        if (_recyclerView != null && index < _items.size()) {
            _recyclerView.smoothScrollToPosition(index);
        }
        updateButtons();
    }

    void onPreviousClick() {
        // Relies on updateButtons having disabled previous at index 0 and next at the last index.
        _player.setSelectedItem(_selectedIndex - 1);
    }

    void onNextClick() {
        _player.setSelectedItem(_selectedIndex + 1);
    }

    /**
     * Both buttons are bound together, so checking one is enough. With an empty list both end up
     * disabled, because 0 > 0 and 0 < -1 are false.
     */
    private void updateButtons() {
        if (_previousButton != null) {
            _previousButton.setEnabled(_selectedIndex > 0);
            _nextButton.setEnabled(_selectedIndex < _items.size() - 1);
        }
    }

    private class EpisodeAdapter extends RecyclerView.Adapter<EpisodeHolder> {

        @NonNull
        @Override
        public EpisodeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new EpisodeHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_feed_scroller_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull EpisodeHolder holder, int position) {
            FeedItem item = _items.get(position);
            // Images load through the activity's shared image loader, so the activity must
            // implement VolleyProvider.
            holder.image.setImageUrl(item.getImageLink(), ((VolleyProvider) requireActivity()).getImageLoader());
            holder.title.setText(item.getTitle());
            // The highlight is recomputed on each bind; the full rebind on a selection change
            // moves it.
            holder.itemView.setAlpha(position == _selectedIndex ? 1f : UNSELECTED_ALPHA);
            // The position is read when the tap happens rather than captured at bind time, so a
            // row that has moved or been reused still selects the right episode.
            holder.itemView.setOnClickListener(v -> _player.setSelectedItem(holder.getBindingAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            return _items.size();
        }
    }

    private static class EpisodeHolder extends RecyclerView.ViewHolder {
        final NetworkImageView image;
        final TextView title;

        EpisodeHolder(View view) {
            super(view);
            image = view.findViewById(R.id.audioFeedScrollerItemImage);
            title = view.findViewById(R.id.audioFeedScrollerItemTitle);
        }
    }
}
