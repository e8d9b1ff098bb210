/*
 * Declares an empty public class with no members and no behavior.
 */
package com.pritefen.pos.offline.store

public class `NativePosActivity$$ExternalSyntheticBackport0` {
}
