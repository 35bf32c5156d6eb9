package com.quavaren.xml;

import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that collects the repeated items of a document (e.g. the entries of a feed).
 */
public abstract class XmlItemHandler extends DefaultHandler {

    /**
     * The number of items of the last parsed document.
     */
    public abstract int size();

    /**
     * The value of an item, null if the item does not have it.
     */
    public abstract String getValueForIndex(int index, ValueIdentifier identifier);
}
