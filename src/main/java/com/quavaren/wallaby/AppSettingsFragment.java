package com.quavaren.wallaby;

import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.feature.AppSettings;
import com.talvetix.view.ListDialogFragment;

import java.util.List;

/**
 * This app's settings screen: push subscriptions are the topics of Jacapush, so they are offered
 * only while Jacapush is the app's push service.
 */
public class AppSettingsFragment extends AppSettingsCommonFragment {

    public static AppSettingsFragment newInstance(AppSettings feature) {
        return newInstance(new AppSettingsFragment(), feature);
    }

    @Override
    protected boolean canShowPushSubscriptions() {
        return _featureSupport.getApiOfType(ApiType.JACAPUSH) != null;
    }

    /**
     * Hides the subscriptions row for good when there is no Jacapush.
     */
    @Override
    protected boolean initializePush() {
        return !canShowPushSubscriptions();
    }

    @Override
    protected void showPushSubscriptions() {
        new PushTopicsDialogFragment().show(getChildFragmentManager(), "topics");
    }

    /**
     * Not called: the topics dialog stores each choice itself.
     */
    @Override
    public void onListItemsSelected(ListDialogFragment dialog, List<Integer> selected) {
    }
}
