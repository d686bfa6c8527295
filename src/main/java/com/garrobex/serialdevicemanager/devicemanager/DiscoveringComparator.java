package com.garrobex.serialdevicemanager.devicemanager;

import java.util.Comparator;

/**
 * Orders devices most recently discovered first; equal times keep their order.
 */
public class DiscoveringComparator implements Comparator<SioDevice> {
    @Override
    public int compare(SioDevice a, SioDevice b) {
        return Long.compare(b.getDiscoverTime(), a.getDiscoverTime());
    }
}
