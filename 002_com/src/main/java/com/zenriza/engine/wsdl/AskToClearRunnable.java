/*
 * Background task that clears Invocation entries from WsdlAPI.askToDelete once their
 * delayBeforeClear time has passed. It waits on its own monitor while the map is empty. It then
 * sleeps until the earliest deadline among the entries, and clears and removes each entry whose
 * deadline has passed. _notify wakes it early, and an interrupt ends it.
 */
package com.zenriza.engine.wsdl;

import java.util.HashSet;
import java.util.Set;

class AskToClearRunnable implements Runnable {

    public AskToClearRunnable() {
    }

    public synchronized void _notify() {
        notifyAll();
    }

    @Override
    public synchronized void run() {
        while (!Thread.interrupted()) {

            if (WsdlAPI.askToDelete.size() == 0) {
                try {
                    this.wait();
                } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }

            Set<Invocation> lst;
            long min = -1;

            synchronized (WsdlAPI.askToDelete) {
                lst = new HashSet<>(WsdlAPI.askToDelete.values());
            }

            for (Invocation invoc : lst) {
                if (min == -1)
                    min = invoc.delayBeforeClear;
                else if (invoc.delayBeforeClear < min)
                    min = invoc.delayBeforeClear;

            }

            // delayBeforeClear is an absolute time in milliseconds. For example, an earliest
            // deadline 5000 ms ahead gives a wait of 5000, while an already-passed deadline gives
            // l <= 0 and no wait.
            long l = (min - System.currentTimeMillis());
            if (l > 0) {
                try {
                    this.wait(l);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }

            synchronized (WsdlAPI.askToDelete) {
                lst = new HashSet<>(WsdlAPI.askToDelete.values());
            }

            for (Invocation invoc : lst) {
                l = invoc.delayBeforeClear;
                if (l < System.currentTimeMillis()) {
                    String id = invoc.getSessionId();
                    invoc.clear();
                    WsdlAPI.askToDelete.remove(id);
                }

            }
        }
    }

}
