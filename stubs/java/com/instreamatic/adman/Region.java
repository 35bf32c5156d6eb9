// Stand-in for the Instreamatic Adman SDK (voice ads), which no registry serves: the ad server
// region of an account. Only the value the app names.
package com.instreamatic.adman;

public enum Region {
    GLOBAL
}
