// Stand-in for the Instreamatic Adman SDK (voice ads), which no registry serves: the kind of ad
// requested. Only the value the app names.
package com.instreamatic.adman;

public enum Type {
    VOICE
}
