// Stand-in for the Instreamatic Adman SDK (voice ads), which no registry serves: the standard view
// of an ad over an activity. Only the members the app calls.
package com.instreamatic.adman.view.generic;

import android.app.Activity;

import com.instreamatic.adman.view.core.BaseAdmanView;

public class DefaultAdmanView extends BaseAdmanView {

    public DefaultAdmanView(Activity activity) {
    }
}
