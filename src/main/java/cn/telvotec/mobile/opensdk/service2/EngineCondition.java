/*
 * Wraps an Android ConditionVariable so one thread can wait, up to a fixed timeout, until another
 * thread opens it. The no-arg constructor leaves it null, so reset must run before blocking or
 * opening does anything. releaseEngine closes and drops it, after which both calls return false at
 * once.
 */
package cn.telvotec.mobile.opensdk.service2;

import android.os.ConditionVariable;

import cn.telvotec.mobile.opensdk.core.common.Logger2;

/**
 * @Description 条件变量
 */
public class EngineCondition {

    public static final long LINK_SERVICE_TIMEOUT_MS = 10000;
    private ConditionVariable engineCondition = null;

    public EngineCondition() {
        this.engineCondition = null;
    }

    public EngineCondition(ConditionVariable conditionLocal) {
        this.engineCondition = conditionLocal;
    }

    public ConditionVariable getEngineCondition() {
        return engineCondition;
    }

    /**
     * Swaps in a new, closed variable; threads still blocked on the old one are not woken by a
     * later openEngine.
     */
    public void reset() {
        engineCondition = new ConditionVariable();
    }

    public boolean blockUntilOpened() {
        if (null != engineCondition) {
            Logger2.log("block - LINK_SERVICE_TIMEOUT = " + LINK_SERVICE_TIMEOUT_MS);
            // True if opened within 10 seconds, false on timeout.
            return engineCondition.block(LINK_SERVICE_TIMEOUT_MS);
        }
        Logger2.log("block engineCV = null already");
        return false;
    }

    public boolean openEngine() {
        if (null != engineCondition) {
            Logger2.log("open - engineCV open...");
            engineCondition.open();
            return true;
        }

        Logger2.log("open - engineCV = null already");
        return false;
    }

    public void releaseEngine() {
        if (null != engineCondition) {
            // 关闭条件变量并置为空指针
            Logger2.log("release - engineCV close...");
            engineCondition.close();
            engineCondition = null;
            return;
        }
        Logger2.log("release - engineCV = null already");
    }
}
