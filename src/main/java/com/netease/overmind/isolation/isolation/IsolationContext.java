/*
 * Keeps a per-thread environment so one thread's tag can override the process default; callers set
 * it with addEnv and clear it with cleanupThread so a reused thread does not keep a stale tag.
 */
package com.netease.overmind.isolation.isolation;

public class IsolationContext {

    private static final ThreadLocal<IsolationEnv> CURRENT = new ThreadLocal<>();

    public static void addEnv(IsolationEnv isolationEnv) {
        CURRENT.set(isolationEnv);
    }

    public static void cleanupThread() {
        CURRENT.remove();
    }

    public static String getEnv() {
        if (CURRENT.get() == null) {
            return null;
        }

        return CURRENT.get().getEnv();
    }
}
