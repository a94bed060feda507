/*
 * Something that can be started and asked whether it is active.
 */
package com.mivorio.dev531164.app555936;

public interface Startable {
    public void start();

    public boolean isActive();
}
