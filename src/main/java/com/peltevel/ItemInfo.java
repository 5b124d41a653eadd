/*
 * Plain record holding a name, value, label, summary and list of items, tied to an ItemInfoSource.
 * All strings start empty and the list starts empty.
 */
package com.peltevel;

import java.util.ArrayList;
import java.util.List;

final class ItemInfo {
    final ItemInfoSource owner;
    String name;
    String value;
    String label;
    String summary;
    List items;

    private ItemInfo(ItemInfoSource source) {
        this.owner = source;
        this.name = "";
        this.value = "";
        this.label = "";
        this.summary = "";
        this.items = new ArrayList();
    }

    /**
     * The byte argument is ignored; this constructor only delegates to the private one.
     */
    ItemInfo(ItemInfoSource source, byte unused) {
        this(source);
    }
}
