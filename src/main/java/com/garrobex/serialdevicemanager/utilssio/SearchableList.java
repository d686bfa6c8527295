package com.garrobex.serialdevicemanager.utilssio;

import java.util.ArrayList;

/**
 * An ArrayList whose elements are also found by key: the key of an element is its toString()
 * (the address for devices).
 */
public class SearchableList<T> extends ArrayList<T> {

    public SearchableList() {
        super();
    }

    /** The first element whose toString() equals the key, or null. */
    public T get(String key) {
        if (key == null) return null;
        for (T item : this) {
            if (item != null && key.equals(item.toString())) return item;
        }
        return null;
    }

    /** Removes the elements whose toString() equals the key; true if one was removed. */
    public boolean remove(String key) {
        if (key == null) return false;
        return removeIf(item -> item != null && key.equals(item.toString()));
    }
}
