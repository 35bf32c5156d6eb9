/*
 * Shows the push topics as a checkable list and sends one subscription change per tap. The rows
 * are never checked directly by a tap: each topic list delivered by the observer rebuilds both
 * _topics and the adapter in the same order and sets every checkmark from the stored state, so a
 * row only changes once the push library reports updated topics.
 */
package com.quavaren.wallaby;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.quavaren.push.Jacapush;
import com.quavaren.push.model.Topic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The push topics of the push-subscriptions setting, one row per topic, checked while subscribed.
 * A tap subscribes or unsubscribes; the rows follow the stored topics, which change once the push
 * server has taken the change.
 */
public class PushTopicsDialogFragment extends DialogFragment {

    /**
     * Kept in step with the adapter rows by index, so a tapped position finds its Topic here.
     */
    private final List<Topic> _topics = new ArrayList<>();

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ListView listView = new ListView(requireContext());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_multiple_choice);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(adapter);
        // Tied to this fragment's lifecycle; each delivery replaces every row rather than merging,
        // so removed topics disappear too.
        Jacapush.getInstance().getTopics().observe(this, topics -> {
            _topics.clear();
            _topics.addAll(topics);
            adapter.clear();
            for (int i = 0; i < topics.size(); i++) {
                adapter.add(topics.get(i).getName());
                listView.setItemChecked(i, topics.get(i).isSubscribed());
            }
        });
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Topic topic = _topics.get(position);
            // Undoes the check toggle the multiple-choice ListView made on the tap, so the mark
            // keeps showing the stored state until the observer reports the change.
            listView.setItemChecked(position, topic.isSubscribed());
            // Sends only the tapped topic, with its subscription flipped; the topics that are not
            // sent are left as they are.
            Jacapush.getInstance().updateSubscriptions(Collections.singletonList(topic.withSubscribed(!topic.isSubscribed())));
        });
        // The OK button has no listener and only closes the dialog, because every change has
        // already been sent when it was tapped.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.push_topics_title)
                .setView(listView)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
