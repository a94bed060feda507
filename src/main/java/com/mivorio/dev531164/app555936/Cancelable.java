/*
 * Declares one cancel method, with a flag about interrupting running work.
 */
package com.mivorio.dev531164.app555936;

public interface Cancelable {
    boolean cancel(boolean mayInterruptIfRunning);
}
