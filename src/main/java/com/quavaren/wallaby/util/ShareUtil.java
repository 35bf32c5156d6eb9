/*
 * Builds a plain-text share intent for a Shareable and opens the system chooser from the given
 * FragmentActivity; the text formats the app name, the item's full message and its link, and the
 * subject falls back to a formatted default naming the app when the item has none.
 */
package com.quavaren.wallaby.util;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.FragmentActivity;

import com.quavaren.wallaby.R;
import com.quavaren.wallaby.data.Shareable;

public class ShareUtil {
    private final FragmentActivity _activity;

    public ShareUtil(FragmentActivity activity) {
        _activity = activity;
    }

    public void shareItem(Shareable item) {
        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(_activity);
        builder.setChooserTitle(R.string.share_chooser);
        builder.setType("text/plain");
        builder.setText(_activity.getString(R.string.share_text_format, _activity.getString(R.string.app_name), item.getFullMessage(), item.getLink()));
        builder.setSubject(item.getSubject() != null ? item.getSubject() : _activity.getString(R.string.share_email_subject_format, _activity.getString(R.string.app_name)));
        builder.startChooser();
    }
}
