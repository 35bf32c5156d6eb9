package com.quavaren.wallaby.feature;

import java.util.Date;

/**
 * An adapter whose rows have dates, so a container can merge several lists by date.
 */
public interface DateAdapterInterface {

    Date getDateForItem(int position);
}
