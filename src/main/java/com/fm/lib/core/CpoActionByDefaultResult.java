/*
 * Holds a queue, typed by its ITotalQueue interface, with a flag about breaking a cycle; the
 * constructor sets both, and each has a getter and a setter.
 */
package com.fm.lib.core;

import com.fm.lib.core.interfaces.ITotalQueue;

public class CpoActionByDefaultResult {

    public CpoActionByDefaultResult(ITotalQueue totalMainQueue, boolean enableToBreakCycle){
        ITotalQueue = totalMainQueue;
        this.enableToBreakCycle = enableToBreakCycle;
    }
    private ITotalQueue ITotalQueue = null;

    public ITotalQueue getTotalQueue() {
        return ITotalQueue;
    }

    /**
     * Accepts only a TotalMainQueue, while the constructor takes any ITotalQueue.
     */
    public void setTotalQueue(TotalMainQueue totalMainQueue) {
        this.ITotalQueue = totalMainQueue;
    }

    public boolean isEnableToBreakCycle() {
        return enableToBreakCycle;
    }

    public void setEnableToBreakCycle(boolean enableToBreakCycle) {
        this.enableToBreakCycle = enableToBreakCycle;
    }

    /**
     * This initializer runs before the constructor body, so the constructor's argument always
     * replaces it.
     */
    private boolean enableToBreakCycle = false;

}
