// Stand-in for the Instreamatic Adman SDK (voice ads), which no registry serves: the base of the
// views that show an ad. Only the members the app calls.
package com.instreamatic.adman.view.core;

public class BaseAdmanView {

    public void close() {
    }
}
