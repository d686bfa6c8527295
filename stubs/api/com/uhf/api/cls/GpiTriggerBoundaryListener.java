// Stand-in for a UHF reader's SDK (com.uhf.api.cls), which no registry serves; the reader is a
// device. Only the types the Java callable wrappers name.
package com.uhf.api.cls;

public interface GpiTriggerBoundaryListener {
    void GpiTriggerBoundary(Reader reader, GpiTriggerBoundaryType type, GpiTriggerBoundaryReasonType reason);
}
