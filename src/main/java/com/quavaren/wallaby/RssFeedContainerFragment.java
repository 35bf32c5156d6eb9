/*
 * Builds a swipeable pager of WebViews over a feed's items, opening at a given index. onCreateView
 * must pick the item list before the adapter is set, because getCount and instantiateItem read
 * _items. Each page's HTML is built by toHtml, which adds the title, subtitle, author and date
 * only when their tag settings mark them for the content. After those it adds the item's own
 * content as raw HTML.
 */
package com.quavaren.wallaby;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.RssFeed;
import com.quavaren.wallaby.feature.XmlTagSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The items of an RSS feed (its last loaded list, or its favorites) one a page, each shown in the
 * app with the values its tag settings mark for the content, starting at the tapped item.
 */
public class RssFeedContainerFragment extends Fragment {

    /**
     * Bundle keys for newInstance's arguments, read back in onCreateView.
     */
    private static final String ARG_FEATURE = "com.quavaren.wallaby.FEATURE";
    private static final String ARG_POSITION = "com.quavaren.wallaby.POSITION";
    private static final String ARG_FAVORITES_ONLY = "com.quavaren.wallaby.FAVORITES_ONLY";

    private RssFeed _feature;
    /**
     * Set once in onCreateView and never null after it, since a missing cache becomes an empty
     * list.
     */
    private List<FeedItem> _items;

    public static Fragment newInstance(RssFeed feature, int position, boolean favoritesOnly) {
        RssFeedContainerFragment fragment = new RssFeedContainerFragment();
        Bundle args = new Bundle(3);
        args.putParcelable(ARG_FEATURE, feature);
        args.putInt(ARG_POSITION, position);
        args.putBoolean(ARG_FAVORITES_ONLY, favoritesOnly);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        _feature = args.getParcelable(ARG_FEATURE);
        if (args.getBoolean(ARG_FAVORITES_ONLY)) {
            _items = FavoriteManager.getInstance(requireContext(), _feature.getId()).getFavorites();
        } else {
            List<FeedItem> cached = _feature.getCachedList(false);
            // With nothing cached the pager gets zero pages instead of failing on a null list.
            _items = cached != null ? cached : new ArrayList<>(0);
        }

        ViewPager pager = (ViewPager) inflater.inflate(R.layout.fragment_rss_feed_container, container, false);
        pager.setBackgroundColor(_feature.getBackgroundColor());
        pager.setAdapter(new ItemPagerAdapter());
        // Opens on the tapped item without the scroll animation.
        pager.setCurrentItem(args.getInt(ARG_POSITION), false);
        return pager;
    }

    /**
     * The item as a page: title, subtitle, author and date as the tags ask, then the content.
     */
    private String toHtml(FeedItem item) {
        // The mask drops the alpha byte and %06X zero-pads the rest, so 0xFF336699 becomes
        // "336699". The transparent background lets the pager's background color show through.
        StringBuilder html = new StringBuilder(String.format(Locale.US, "<html><body style=\"color:#%06X;background-color:transparent\">",
                _feature.getForegroundColor() & 0xFFFFFF));
        appendValue(html, "h2", item.getTitle(), _feature.getTitleTag());
        appendValue(html, "h3", item.getSubtitle(), _feature.getSubtitleTag());
        appendValue(html, "p", item.getAuthor(), _feature.getAuthorTag());
        XmlTagSettings dateTag = _feature.getDateTag();
        // A date is shown only when its tag is marked for the content and the item has a date. It
        // is formatted with the tag's output pattern in the device locale.
        if (dateTag != null && dateTag.isInContent && item.getDate() != null) {
            html.append("<p><small>").append(item.getDateString(new SimpleDateFormat(dateTag.outputFormat, Locale.getDefault()))).append("</small></p>");
        }
        if (item.getContent() != null) {
            // Content is added unescaped, so its own markup renders.
            html.append(item.getContent());
        }
        return html.append("</body></html>").toString();
    }

    /**
     * Writes nothing when the tag is absent, not marked for the content, or the value is empty.
     * Otherwise the value is escaped unless the tag marks it as HTML, so "a<b" becomes "a&lt;b".
     */
    private static void appendValue(StringBuilder html, String element, String value, XmlTagSettings tag) {
        if (tag != null && tag.isInContent && !TextUtils.isEmpty(value)) {
            html.append('<').append(element).append('>').append(tag.isHtml ? value : Html.escapeHtml(value)).append("</").append(element).append('>');
        }
    }

    /**
     * Gives each page its own WebView, created when the pager asks for it and removed when the
     * page is dropped.
     */
    private class ItemPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return _items.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            WebView webView = new WebView(container.getContext());
            webView.setBackgroundColor(Color.TRANSPARENT);
            // The item's link is the base URL, so relative links and images in the content resolve
            // against it.
            webView.loadDataWithBaseURL(_items.get(position).getLink(), toHtml(_items.get(position)), "text/html", "UTF-8", null);
            container.addView(webView);
            return webView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // The page key is the WebView itself, so identity matches it.
            return view == object;
        }
    }
}
