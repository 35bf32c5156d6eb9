package com.quavaren.xml;

import org.xml.sax.Attributes;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects, for every element named itemTagName, the values the identifiers name. A tag's text is
 * all text inside it, trimmed; when a tag occurs more than once in an item the first one counts.
 * Works on qualified names, so it expects a parser that is not namespace aware (the default).
 */
public class GenericXmlItemHandler extends XmlItemHandler {

    private final String _itemTagName;
    private final List<ValueIdentifier> _identifiers;
    private final List<Map<ValueIdentifier, String>> _items = new ArrayList<>();

    /**
     * The item being read, null outside items.
     */
    private Map<ValueIdentifier, String> _item;
    /**
     * Path below the item element and text of each open element, innermost first.
     */
    private final Deque<String> _paths = new ArrayDeque<>();
    private final Deque<StringBuilder> _texts = new ArrayDeque<>();

    public GenericXmlItemHandler(String itemTagName, List<ValueIdentifier> identifiers) {
        _itemTagName = itemTagName;
        _identifiers = identifiers;
    }

    @Override
    public int size() {
        return _items.size();
    }

    @Override
    public String getValueForIndex(int index, ValueIdentifier identifier) {
        return _items.get(index).get(identifier);
    }

    @Override
    public void startDocument() {
        _items.clear();
        _item = null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String path;
        if (_item == null) {
            if (!qName.equals(_itemTagName)) {
                return;
            }
            _item = new HashMap<>();
            _paths.clear();
            _texts.clear();
            path = "";
        } else {
            String parent = _paths.peek();
            path = parent.isEmpty() ? qName : parent + "/" + qName;
        }
        _paths.push(path);
        _texts.push(new StringBuilder());

        for (ValueIdentifier identifier : _identifiers) {
            if (identifier._attribute != null && identifier._tag.equals(path) && !_item.containsKey(identifier)) {
                String value = attributes.getValue(identifier._attribute);
                if (value != null) {
                    _item.put(identifier, value);
                }
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (_item != null) {
            _texts.peek().append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (_item == null) {
            return;
        }
        String path = _paths.pop();
        StringBuilder text = _texts.pop();
        for (ValueIdentifier identifier : _identifiers) {
            if (identifier._attribute == null && identifier._tag.equals(path) && !_item.containsKey(identifier)) {
                _item.put(identifier, text.toString().trim());
            }
        }

        if (path.isEmpty()) {
            _items.add(_item);
            _item = null;
        } else {
            _texts.peek().append(text);
        }
    }
}
