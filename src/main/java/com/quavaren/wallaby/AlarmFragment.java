/*
 * Shows and edits one alarm's time, repeat days, sound and on/off state, and sends every change
 * through an AlarmManager that saves it and schedules the system alarm. onCreate reads the feature
 * and sound list that newInstance put in the arguments Bundle, adds the feature's extra audio, and
 * picks a default sound. onCreateView binds the views, applies the feature's colors and calls
 * updateAlarmDisplay. Tapping a row opens a child dialog, and its listener callback writes into
 * the manager and refreshes the display. The host context must implement EventTrackerInterface,
 * which toggleAlarm uses to log each enabling.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.Setter;
import butterknife.Unbinder;
import butterknife.ViewCollections;

import com.quavaren.view.ColorableSwitch;
import com.quavaren.wallaby.data.AlarmAudio;
import com.quavaren.wallaby.feature.Alarm;
import com.quavaren.wallaby.feature.FeatureColors;
import com.talvetix.view.ListDialogFragment;
import com.talvetix.view.TimePickerFragment;

import java.util.ArrayList;
import java.util.List;

public class AlarmFragment extends Fragment implements TimePickerFragment.TimePickerFragmentListener,
        ListDialogFragment.ListDialogFragmentMultiChoiceListener, ListDialogFragment.ListDialogFragmentListener {

    private Unbinder unbinder;

    @BindView(R.id.alarmTimeValue) TextView _time;
    @BindView(R.id.alarmRepeatValue) TextView _repeat;
    @BindView(R.id.alarmSoundValue) TextView _soundName;
    @BindView(R.id.alarmToggleButton) ColorableSwitch _toggle;
    @BindViews({R.id.alarmTimeLabel, R.id.alarmRepeatLabel, R.id.alarmSoundLabel, R.id.alarmAlarmLabel})
    List<TextView> _labels;

    private String[] _dayNames;
    private String[] _soundNames;
    private AlarmManager _alarmManager;
    private List<AlarmAudio> _sounds;
    private AlarmAudio _sound;
    private Alarm _feature;
    private EventTrackerInterface _eventTracker;

    /**
     * Stores the feature and sound list under the same keys onCreate reads back; onCreate throws
     * when the Bundle is missing, so the fragment has to be built here.
     */
    public static AlarmFragment newInstance(Alarm feature, ArrayList<AlarmAudio> sounds) {
        AlarmFragment fragment = new AlarmFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.feature", feature);
        args.putParcelableArrayList("com.quavaren.wallaby.Streams", sounds);
        fragment.setArguments(args);

        return fragment;
    }

    public AlarmFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast fails at attach time, so a host without EventTrackerInterface is reported by
        // name instead of failing later inside toggleAlarm.
        try {
            _eventTracker = (EventTrackerInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + EventTrackerInterface.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _alarmManager = new AlarmManager(requireContext());
        _dayNames = getResources().getStringArray(R.array.feature_alarm_days_of_week);

        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("missing args");
        }
        // _feature is used on the following lines without a null check, so the arguments must
        // carry it.
        _feature = args.getParcelable("com.quavaren.wallaby.feature");
        _sounds = args.getParcelableArrayList("com.quavaren.wallaby.Streams");
        if (_sounds == null) {
            _sounds = new ArrayList<>();
        }
        // The extra audio goes after the passed sounds, and _soundNames is built from the merged
        // list in the same order. For example, two passed sounds plus one extra give three names,
        // and dialog item 2 selects the extra one.
        _sounds.addAll(_feature.getAdditionalAudio());

        _soundNames = new String[_sounds.size()];
        for (int i = 0; i < _soundNames.length; i++) {
            _soundNames[i] = _sounds.get(i).name;
        }

        // A saved sound wins. Otherwise the first entry becomes the default and is saved at once,
        // because setAlarmEnabled only records the alarm as on when a sound exists. With both
        // lists empty, _sound stays null.
        _sound = _alarmManager.getSound();
        if (_sound == null) {
            if (_sounds.size() > 0) {
                _sound = _sounds.get(0);
                _alarmManager.setSound(_sound);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_alarm, container, false);
        // The root consumes every touch, so nothing reaches views behind the fragment.
        // performClick on ACTION_UP keeps click semantics for accessibility.
        view.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return true;
        });
        // Binding must come before any @BindView field is read below; the Unbinder is released in
        // onDestroyView.
        unbinder = ButterKnife.bind(this, view);

        int foreground = _feature.getForegroundColor();

        view.setBackgroundColor(_feature.getBackgroundColor());
        _time.setTextColor(foreground);
        _repeat.setTextColor(foreground);
        _soundName.setTextColor(foreground);

        _toggle.setColors(_feature.getColors());

        // Runs LABEL_SETTER on each of the four label views, with the feature as its value.
        ViewCollections.set(_labels, LABEL_SETTER, _feature);

        // The dividers share one border color derived from the foreground color.
        int dividerColor = FeatureColors.createBorderColor(foreground);
        view.findViewById(R.id.alarmDivider1).setBackgroundColor(dividerColor);
        view.findViewById(R.id.alarmDivider2).setBackgroundColor(dividerColor);
        view.findViewById(R.id.alarmDivider3).setBackgroundColor(dividerColor);
        view.findViewById(R.id.alarmDivider4).setBackgroundColor(dividerColor);

        updateAlarmDisplay();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onTimeSet(int hours, int minutes) {
        _alarmManager.setAlarmTime(hours, minutes);
        updateAlarmDisplay();
    }

    @Override
    public void onListItemsSelected(ListDialogFragment dialog, List<Integer> list) {
        _alarmManager.setAlarmActiveDays(list);
        updateAlarmDisplay();
    }

    @Override
    public void onListItemSelected(ListDialogFragment dialog, int itemId) {
        // itemId indexes _sounds directly, which depends on the dialog listing _soundNames in the
        // same order.
        _sound = _sounds.get(itemId);
        _alarmManager.setSound(_sound);

        updateAlarmDisplay();
    }

    @OnClick(R.id.alarmTimeContainer)
    public void doSetTime() {
        // The picker opens at the stored hour and minute.
        TimePickerFragment dialog = TimePickerFragment.newInstance(R.string.feature_alarm_set_time,
                _alarmManager.getAlarmHour(), _alarmManager.getAlarmMinutes());
        dialog.setTimePickerFragmentListener(this);
        dialog.show(getChildFragmentManager(), "dialog");
    }

    @OnClick(R.id.alarmRepeatContainer)
    public void doSetRepeat() {
        // Index 0 is Sunday and 6 is Saturday, matching AlarmManager's day keys; the options array
        // is expected to follow the same order.
        boolean[] initialStates = new boolean[7];
        for (int i = 0; i < initialStates.length; i++) {
            initialStates[i] = _alarmManager.isAlarmActiveOnDay(i);
        }

        ListDialogFragment dialog = ListDialogFragment.newMultiChoiceInstance(R.string.feature_alarm_repeat,
                getResources().getStringArray(R.array.feature_alarm_repeat_options), initialStates, true);
        dialog.setListDialogFragmentMultiChoiceListener(this);
        dialog.show(getChildFragmentManager(), "dialog");
    }

    @OnClick(R.id.alarmSoundContainer)
    public void doSetSound() {
        ListDialogFragment dialog = ListDialogFragment.newInstance(R.string.feature_alarm_sound, _soundNames, true);
        dialog.setListDialogFragmentListener(this);
        dialog.show(getChildFragmentManager(), "dialog");
    }

    @OnCheckedChanged(R.id.alarmToggleButton)
    public void toggleAlarm(boolean checked) {
        _alarmManager.setAlarmEnabled(checked);

        // Only enabling is logged, as a six-hour band of the alarm hour: hour 7 gives "6am -
        // 12pm", and hour 18 gives "6pm - 12am".
        if (checked) {
            int hours = _alarmManager.getAlarmHour();
            String timePeriod = hours < 6 ? "12am - 6am" : hours < 12 ? "6am - 12pm" : hours < 18 ? "12pm - 6pm" : "6pm - 12am";
            _eventTracker.logEvent(EventTrackerInterface.EventType.ALARM_SET, timePeriod);
        }
    }

    private void updateAlarmDisplay() {
        // setChecked fires toggleAlarm through the bound listener whenever the switch state
        // changes, so this can call setAlarmEnabled again.
        _toggle.setChecked(_alarmManager.isAlarmEnabled());

        _time.setText(_alarmManager.getAlarmTimeString());

        // All three flags start true, and each day clears the ones it contradicts. With Monday to
        // Friday on and the weekend off, only weekdays stays true, so the label reads weekdays.
        boolean everyDay = true;
        boolean weekdays = true;
        boolean weekends = true;
        List<String> daysOfWeek = new ArrayList<>(6);
        for (int i = 0; i < 7; i++) {
            if (_alarmManager.isAlarmActiveOnDay(i)) {
                daysOfWeek.add(_dayNames[i]);
                if (i == 0 || i == 6) {
                    weekdays = false;
                } else {
                    weekends = false;
                }
            } else {
                everyDay = false;
                if (i == 0 || i == 6) {
                    weekends = false;
                } else {
                    weekdays = false;
                }
            }
        }
        if (everyDay) {
            _repeat.setText(R.string.feature_alarm_every_day);
        } else if (weekdays) {
            _repeat.setText(R.string.feature_alarm_weekdays);
        } else if (weekends) {
            _repeat.setText(R.string.feature_alarm_weekends);
        } else {
            // Any other pattern is labeled by count: none gives never, one or two days give full
            // names in a format string, and three or more give the first three characters of each
            // name, joined with commas.
            switch (daysOfWeek.size()) {
                case 0:
                    _repeat.setText(R.string.feature_alarm_repeat_never);
                    break;
                case 1:
                    _repeat.setText(getString(R.string.feature_alarm_one_day_format, daysOfWeek.get(0)));
                    break;
                case 2:
                    _repeat.setText(getString(R.string.feature_alarm_two_days_format, daysOfWeek.get(0), daysOfWeek.get(1)));
                    break;
                default:
                    StringBuilder sb = new StringBuilder(daysOfWeek.get(0).substring(0, 3));
                    for (int i = 1; i < daysOfWeek.size(); i++) {
                        sb.append(", ");
                        sb.append(daysOfWeek.get(i).substring(0, 3));
                    }
                    _repeat.setText(sb.toString());
            }
        }

        // With no sound chosen, the sound label keeps its previous text.
        if (_sound != null) {
            _soundName.setText(_sound.name);
        }
    }

    /**
     * A null feature leaves the label colors untouched.
     */
    static final Setter<TextView, Alarm> LABEL_SETTER = (view, feature, index) -> {
        if (feature != null) {
            view.setTextColor(feature.getForegroundColor());
        }
    };
}
