/*
 * Shows a one-line sports score ticker. The hosting activity supplies a Volley request queue, and
 * the feature's feed request delivers a list of scores to onResponse. Each score is then shown in
 * turn: the title gets its sport, and the scrolling text gets a pregame, final or in-progress
 * line. Every time the text finishes scrolling, onScrollFinished advances to the next score; after
 * the last one the feed is requested again while the old list keeps cycling from the start.
 * Pausing cancels any outstanding request, and resuming loads the feed only when no scores are
 * held.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavaren.view.ScrollingTextView;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.SportsScore;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.SportsTicker;

import java.util.List;
import java.util.Locale;

public class SportsTickerFragment
    extends Fragment 
    implements Response.Listener<List<SportsScore>>, Response.ErrorListener,
        ScrollingTextView.ScrollingTextViewListener {
    private static final String TAG = SportsTickerFragment.class.getSimpleName();

    /**
     * Cast from the attaching context, so that context has to implement VolleyProvider or onAttach
     * throws a ClassCastException.
     */
    private VolleyProvider _volleyProvider;
    private List<SportsScore> _items;
    private SportsTicker _feature;
    private TextView _title;
    private ScrollingTextView _text;
    private int _winnerColor;
    private String _pregameFormat;
    private String _finalString;
    /**
     * Index of the next score to show; showNextItem reads it and then increments it, and
     * onResponse resets it to zero.
     */
    private int _currentIndex;
    /**
     * Outstanding feed request, or null; loadFeed checks it to avoid queueing a second request
     * while one is pending.
     */
    private Request<?> _feedRequest;
    
    public static SportsTickerFragment newInstance(SportsTicker feature) {
        SportsTickerFragment f = new SportsTickerFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _volleyProvider = (VolleyProvider) context;

        Bundle args = getArguments();
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        // A missing argument fails here, before onCreateView reads the feature's colors.
        if (_feature == null) {
            throw new IllegalStateException(
                "Missing required argument com.quavaren.wallaby.FEATURE");
        }

        _pregameFormat = getString(R.string.feature_sports_ticker_pregame_format);
        _finalString = getString(R.string.feature_sports_ticker_final);
        _winnerColor = _feature.getWinnerColor();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sports_ticker, container, false);

        _title = view.findViewById(R.id.sportsTickerTitle);
        _text = view.findViewById(R.id.sportsTickerText);

        FeatureColors colors = _feature.getColors();
        view.setBackgroundColor(colors.getBackground());

        _title.setTextColor(_feature.getSportColor());
        _text.setTextColor(colors.getForeground());
        
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Sets the scrolling text's minimum width to the full display width in pixels.
        _text.setMinimumWidth(metrics.widthPixels);
        
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Scores already held are kept across pause and resume, so only an empty or cleared list
        // triggers a reload.
        if (_items == null || _items.size() == 0) {
            loadFeed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Volley delivers nothing to either listener for a cancelled request, and nulling the
        // field lets the next loadFeed queue a fresh one.
        if (_feedRequest != null) {
            _feedRequest.cancel();
            _feedRequest = null;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        _feedRequest = null;
        if (error instanceof VolleyErrorWithCachedResponse) {
            // The cached payload is ignored here and only the underlying cause is logged. The
            // ticker is then cleared and its scores dropped, so the next resume reloads.
            error = (VolleyError) error.getCause(); // original cause
        }
        
        Log.e(TAG, "Error loading feed: " + error.getMessage(), error);
        _title.setText("");
        _text.setListener(null);
        _text.setContinuousScrolling(false);
        _text.setText("");
        _items = null;
    }

    @Override
    public void onResponse(List<SportsScore> response) {
        _items = response;
        _currentIndex = 0;
        // Registering as scroll listener and turning on continuous scrolling starts the cycle,
        // because every finished scroll calls showNextItem again.
        _text.setListener(this);
        _text.setContinuousScrolling(true);
        showNextItem();
    }

    @Override
    public void onScrollFinished(ScrollingTextView v) {
        showNextItem();
    }
    
    @SuppressLint("SetTextI18n")
    private void showNextItem() {
        if (_items == null || _items.size() <= 0) {
            return;
        }
        
        // At the end of the list a new feed is requested, but the old list restarts at index 0 at
        // once, and onResponse swaps in the new list when it arrives. With 3 scores the order is
        // 0, 1, 2, then a reload request and 0 again.
        if (_currentIndex >= _items.size()) {
            loadFeed();
            _currentIndex = 0;
        }
        
        SportsScore item = _items.get(_currentIndex++);
        
        _title.setText(item.getSportName());
        
        // The pregame format receives the away team, home team, game time and game date, in that
        // order.
        if (item.isPregame()) {
            _text.setText(
                String.format(Locale.US, _pregameFormat, item.getAwayTeamName(),
                    item.getHomeTeamName(), item.getGameTime(), item.getGameDate()));
        } else if (item.isFinal()) {
            // If either score fails to parse as an integer, a warning is logged and the home team
            // is treated as the winner. A tie such as 3 to 3 makes homeWon false, so the away side
            // is highlighted.
            boolean homeWon = true;
            try {
                int homeScore = Integer.parseInt(item.getHomeTeamScore());
                int awayScore = Integer.parseInt(item.getAwayTeamScore());
                homeWon = (homeScore > awayScore);
            } catch (NumberFormatException e) {
                Log.w(TAG
                    , "NumberFormatException comparing team scores: " + e.getMessage(), e);
            }
            SpannableStringBuilder b = new SpannableStringBuilder();
            // When the home team wins, its name, score and the final label share one colored span.
            // When the away team wins, its name and score are colored and the final label gets a
            // separate colored span.
            if (homeWon) {
                b
                    .append(item.getAwayTeamName())
                    .append(" ")
                    .append(item.getAwayTeamScore())
                    .append(" ")
                    .append(makeWinnerColor(
                        item.getHomeTeamName() + " " + item.getHomeTeamScore() + " " +
                        _finalString));
            } else {
                b
                    .append(makeWinnerColor(
                        item.getAwayTeamName() + " " + item.getAwayTeamScore()))
                    .append(" ")
                    .append(item.getHomeTeamName())
                    .append(" ")
                    .append(item.getHomeTeamScore())
                    .append(" ")
                    .append(makeWinnerColor(_finalString));
            }
            _text.setText(b);
        } else {
            _text.setText(
                item.getAwayTeamName() + " " + item.getAwayTeamScore() + " " +
                item.getHomeTeamName() + " " + item.getHomeTeamScore() + " " +
                item.getGameTime());
        }   
    }

    private void loadFeed() {
        // A request is queued when none exists or the held one has already delivered its response.
        // onResponse never clears the field, so the second check is what allows reloads after a
        // success.
        if (_feedRequest == null || _feedRequest.hasHadResponseDelivered()) {
            _feedRequest = _feature.getFeedRequest(this, this);
            _volleyProvider.getRequestQueue().add(_feedRequest);
        }
    }
    
    private Spanned makeWinnerColor(String winner) {
        Spannable s = new SpannableString(winner);
        // The span covers the whole string, and its exclusive bounds keep text appended next to it
        // uncolored.
        s.setSpan(
            new ForegroundColorSpan(_winnerColor), 0, winner.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }
}
