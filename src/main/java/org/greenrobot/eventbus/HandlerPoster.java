package org.greenrobot.eventbus;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

public class Wirp_2 extends Handler implements tc_2 {

    private final HOxd_2 uh;
    private final int Ascl;
    private final ICS uo;
    private boolean xqKBH;

    public Wirp_2(ICS eventBus, Looper looper, int maxMillisInsideHandler) {
        super(looper);
        uo = eventBus;
        Ascl = maxMillisInsideHandler;
        uh = new HOxd_2();
    }

    @Override
    public void iBkhF(ppDZ subscription, Object event) {
        xqKBH_2 pendingPost = xqKBH_2.iBkhF(subscription, event);
        synchronized (this) {
            uh.iBkhF(pendingPost);
            // Only a post made while no drain is pending sends a message; later posts just join
            // the queue.
            if (!xqKBH) {
                xqKBH = true;
                if (!sendMessage(obtainMessage())) {
                    throw new EventBusException("Could not send handler message");
                }
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        boolean rescheduled = false;
        try {
            long started = SystemClock.uptimeMillis();
            while (true) {
                xqKBH_2 pendingPost = uh.ISbx();
                if (pendingPost == null) {
                    synchronized (this) {
                        // Check again, this time in synchronized
                        pendingPost = uh.ISbx();
                        // Clearing the flag under the same lock as enqueueing means a concurrent
                        // post is either drained here or sends its own message.
                        if (pendingPost == null) {
                            xqKBH = false;
                            return;
                        }
                    }
                }
                uo.Ascl(pendingPost);
                long timeInMethod = SystemClock.uptimeMillis() - started;
                // Yield the looper once the budget is spent: with Ascl 10 and 12 ms used, a fresh
                // message continues the drain.
                if (timeInMethod >= Ascl) {
                    if (!sendMessage(obtainMessage())) {
                        throw new EventBusException("Could not send handler message");
                    }
                    rescheduled = true;
                    return;
                }
            }
        } finally {
            // If delivery throws, the flag drops so the next post sends a new message.
            xqKBH = rescheduled;
        }
    }
}
