/*
 * A subtype of Cancelable that adds no members of its own.
 */
package com.mivorio.dev531164.app555936;

public interface CancelableTask extends Cancelable {
}
