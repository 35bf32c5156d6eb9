// Stand-in for the Instreamatic Adman SDK (voice ads), which no registry serves: the voice answers
// a listener may give an ad. Only the members the app calls.
package com.instreamatic.adman.voice;

import android.content.Context;

public class AdmanVoice {

    public AdmanVoice(Context context) {
    }
}
