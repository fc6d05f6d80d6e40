package org.greenrobot.eventbus;

public interface Ascl_2 {
    boolean ISbx();
    /**
     * Yields a tc_2 bound to the given bus, as the Handler-based Wirp_2 is.
     */
    tc_2 iBkhF(ICS eventBus);
}
