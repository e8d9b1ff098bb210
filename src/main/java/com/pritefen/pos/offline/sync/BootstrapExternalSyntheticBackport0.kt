/*
 * Declares an empty class with no members, fields or behavior.
 */
package com.pritefen.pos.offline.sync

class `Bootstrap$$ExternalSyntheticBackport0`{}
