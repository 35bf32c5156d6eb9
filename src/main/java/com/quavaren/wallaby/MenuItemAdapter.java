/*
 * Shows a list of Feature objects as menu rows, using a full row layout or a simple list layout
 * chosen once at construction. In simple mode names are upper-cased. getView reuses recycled rows
 * and caches the text view in a holder kept in the row's tag.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quavaren.wallaby.feature.Feature;

import java.util.List;
import java.util.Locale;

public class MenuItemAdapter extends ArrayAdapter<Feature> {

    private final LayoutInflater _layoutInflater;
    private final int _textColor;
    private final Locale defaultLocale;
    private final boolean fullMenu;

    public MenuItemAdapter(Context context, int textColor, boolean fullMenu) {
        super(context, 0);
        _layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _textColor = textColor;
        defaultLocale = Locale.getDefault();
        this.fullMenu = fullMenu;
    }

    /**
     * A null list leaves the adapter empty instead of failing.
     */
    public void setData(List<Feature> data) {
        clear();
        if (data != null) {
            addAll(data);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Both layouts must contain a view with id android.R.id.text1, which the holder looks
            // up.
            convertView = _layoutInflater.inflate(fullMenu ? R.layout.item_menu_full : R.layout.menu_simple_list_item, parent, false);
        }

        SimpleHolder holder = SimpleHolder.get(convertView, _textColor);
        Feature menuItem = getItem(position);
        if (menuItem != null) {
            // Upper-casing uses the locale captured in the constructor, so a later change of
            // default locale is not picked up.
            holder.name.setText(fullMenu ? menuItem.getName() : menuItem.getName().toUpperCase(defaultLocale));
        }

        return convertView;
    }

    static class SimpleHolder {
        public TextView name;

        public static SimpleHolder get(View convertView, int textColor) {
            // A recycled row already carries its holder, so the text color is applied only when
            // the holder is first created.
            if (convertView.getTag() instanceof SimpleHolder) {
                return (SimpleHolder) convertView.getTag();
            } else {
                return new SimpleHolder(convertView, textColor);
            }
        }

        private SimpleHolder(View convertView, int textColor) {
            name = convertView.findViewById(android.R.id.text1);
            name.setTextColor(textColor);
            convertView.setTag(this);
        }
    }
}
