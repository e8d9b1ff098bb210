/*
 * Declares an empty public class with no members or behaviour.
 */
package com.pritefen.pos.offline.domain

public /* synthetic */ class CashTenderDraftExternalSyntheticBackport0 {
}
