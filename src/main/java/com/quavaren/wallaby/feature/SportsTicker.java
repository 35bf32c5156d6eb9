/*
 * Builds a score ticker from the feature's settings and the Volley request that feeds it. The
 * constructor reads the feed URL and two colours once. Selecting the feature and placing it in a
 * container both produce a SportsTickerFragment for this feature. getFeedRequest returns a GET
 * request that the caller must add to a request queue; its parser maps every game element to a
 * SportsScore and passes the list to the caller's listener.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.SportsTickerFragment;
import com.quavaren.wallaby.data.SportsScore;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A ticker that scrolls the scores of a feed, one game at a time. Settings: "feed" (URL of an XML
 * document of "game" elements with the tags sport, status, away_team, home_team, away_score,
 * home_score, time and date), "winner_color" and "sport_color".
 */
@SuppressLint("ParcelCreator")
public class SportsTicker extends Feature {

	/**
	 * Each identifier names one child tag of a game element. getFeedRequest registers all eight
	 * and reads them back for each game in the order of the SportsScore constructor arguments.
	 */
	private static final ValueIdentifier SPORT = new ValueIdentifier("sport", null);
	private static final ValueIdentifier STATUS = new ValueIdentifier("status", null);
	private static final ValueIdentifier AWAY_TEAM = new ValueIdentifier("away_team", null);
	private static final ValueIdentifier HOME_TEAM = new ValueIdentifier("home_team", null);
	private static final ValueIdentifier AWAY_SCORE = new ValueIdentifier("away_score", null);
	private static final ValueIdentifier HOME_SCORE = new ValueIdentifier("home_score", null);
	private static final ValueIdentifier TIME = new ValueIdentifier("time", null);
	private static final ValueIdentifier DATE = new ValueIdentifier("date", null);

	private final String _feed;
	private final int _winnerColor;
	private final int _sportColor;

	public SportsTicker(int id, String name, DisplayType displayType, String description, List<String> childIds, String image, int parentId, DetailDisplayType detailDisplayType, int sortOrder, JsonObject settings) {
		super(id, name, FeatureType.SPORTS_TICKER, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
		_feed = getSettingString("feed");
		// Both colours fall back to the feature's foreground colour, or to black when no
		// foreground is set. So an unset winner_color or sport_color looks like plain text.
		int foreground = FeatureColors.getColorOrDefault(getColors().getForeground(), Color.BLACK);
		_winnerColor = getSettingColor("winner_color", foreground);
		_sportColor = getSettingColor("sport_color", foreground);
	}

	@Override
	public void onSelected(Context context, FeatureSupportInterface fsi) {
		fsi.showFeatureFragment(this, SportsTickerFragment.newInstance(this));
	}

	/**
	 * inResponsiveParent is ignored, so the ticker fragment is the same inside a container as when
	 * selected directly.
	 */
	@Override
	public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean inResponsiveParent) {
		return SportsTickerFragment.newInstance(this);
	}

	public int getWinnerColor() {
		return _winnerColor;
	}

	public int getSportColor() {
		return _sportColor;
	}

	public Request<?> getFeedRequest(Response.Listener<List<SportsScore>> listener, Response.ErrorListener errorListener) {
		XmlItemHandler handler = new GenericXmlItemHandler("game", Arrays.asList(SPORT, STATUS, AWAY_TEAM, HOME_TEAM, AWAY_SCORE, HOME_SCORE, TIME, DATE));
		XmlRequest<List<SportsScore>> request = new XmlRequest<List<SportsScore>>(Request.Method.GET, _feed, handler, listener, errorListener) {
			@Override
			protected List<SportsScore> createFromXmlHandler(XmlItemHandler handler) {
				// Scores keep the handler's index order, from 0 to size minus 1. A feed with no
				// game elements yields an empty list rather than null.
				List<SportsScore> scores = new ArrayList<>(handler.size());
				for (int i = 0; i < handler.size(); i++) {
					scores.add(new SportsScore(handler.getValueForIndex(i, SPORT), handler.getValueForIndex(i, STATUS),
							handler.getValueForIndex(i, AWAY_TEAM), handler.getValueForIndex(i, HOME_TEAM),
							handler.getValueForIndex(i, AWAY_SCORE), handler.getValueForIndex(i, HOME_SCORE),
							handler.getValueForIndex(i, TIME), handler.getValueForIndex(i, DATE)));
				}
				return scores;
			}
		};
		request.setRetryPolicy(new QuavaRenRetryPolicy());
		return request;
	}
}
