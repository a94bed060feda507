/*
 * A final class with no fields, constructors or methods of its own.
 */
package com.mivorio.dev531164.app555936;

public final class AppStub {
}
