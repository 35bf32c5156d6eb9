package com.quavaren.xml;

import java.util.Objects;

/**
 * Names one value of an XML item for GenericXmlItemHandler: the text of a tag, or one of its
 * attributes. The tag is a path below the item element, with '/' between the names of nested
 * tags (e.g. "media:group/media:thumbnail"); an empty or null tag is the item element itself.
 * Names are written as in the feed, prefix included.
 */
public class ValueIdentifier {

    final String _tag;
    final String _attribute;

    /**
     * @param attribute null for the tag's text
     */
    public ValueIdentifier(String tag, String attribute) {
        _tag = tag != null ? tag : "";
        _attribute = attribute;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ValueIdentifier)) {
            return false;
        }
        ValueIdentifier other = (ValueIdentifier) o;
        return _tag.equals(other._tag) && Objects.equals(_attribute, other._attribute);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_tag, _attribute);
    }

    @Override
    public String toString() {
        return _attribute != null ? _tag + "@" + _attribute : _tag;
    }
}
