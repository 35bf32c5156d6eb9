package com.quavaren.loader;

import android.content.Context;
import android.util.Log;

import com.quavaren.wallaby.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Loads the tweets of the handles with application-only authentication: the timeline of each
 * account name and a search for each "#tag", merged newest first. Replies are left out unless
 * asked for; a limit above 0 caps each request and the merged list. The API hosts come from the
 * twitter_rest_base_url and twitter_oauth2_token_url strings. A tweet found by two handles is
 * listed once.
 */
public class TweetLoader extends CompleteAsyncTaskLoader<List<Status>> {

    private static final String TAG = TweetLoader.class.getSimpleName();

    private final List<String> _handles;
    private final String _consumerKey;
    private final String _consumerSecret;
    private final boolean _showReplies;
    private final int _limit;
    private final String _restBaseUrl;
    private final String _oauth2TokenUrl;

    public TweetLoader(Context context, List<String> handles, String consumerKey, String consumerSecret, boolean showReplies, int limit) {
        super(context);
        _handles = handles;
        _consumerKey = consumerKey;
        _consumerSecret = consumerSecret;
        _showReplies = showReplies;
        _limit = limit;
        _restBaseUrl = context.getString(R.string.twitter_rest_base_url);
        _oauth2TokenUrl = context.getString(R.string.twitter_oauth2_token_url);
    }

    /**
     * A failed request ends the load with the tweets gathered so far.
     */
    @Override
    public List<Status> loadInBackground() {
        Twitter twitter = new TwitterFactory(new ConfigurationBuilder()
                .setApplicationOnlyAuthEnabled(true)
                .setOAuthConsumerKey(_consumerKey)
                .setOAuthConsumerSecret(_consumerSecret)
                .setRestBaseURL(_restBaseUrl)
                .setOAuth2TokenURL(_oauth2TokenUrl)
                .build()).getInstance();
        List<Status> statuses = new ArrayList<>();
        Set<Long> ids = new HashSet<>();
        try {
            twitter.getOAuth2Token();
            for (String handle : _handles) {
                List<Status> tweets;
                if (handle.startsWith("#")) {
                    Query query = new Query(handle);
                    if (_limit > 0) {
                        query.count(_limit);
                    }
                    tweets = twitter.search(query).getTweets();
                } else if (_limit > 0) {
                    tweets = twitter.getUserTimeline(handle, new Paging(1, _limit));
                } else {
                    tweets = twitter.getUserTimeline(handle);
                }
                for (Status status : tweets) {
                    if ((_showReplies || status.getInReplyToStatusId() == -1) && ids.add(status.getId())) {
                        statuses.add(status);
                    }
                }
            }
        } catch (TwitterException e) {
            Log.e(TAG, "Error loading tweets: " + e.getMessage(), e);
        }
        Collections.sort(statuses, (a, b) -> b.getCreatedAt().compareTo(a.getCreatedAt()));
        if (_limit > 0 && statuses.size() > _limit) {
            return new ArrayList<>(statuses.subList(0, _limit));
        }
        return statuses;
    }
}
