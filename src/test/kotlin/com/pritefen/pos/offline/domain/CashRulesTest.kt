/*
 * Unit tests for the pure cash rules. They cover Money parsing and formatting in minor units,
 * CashLine limits and validation, how CashTenderDraft follows or keeps the received text, and the
 * screen helpers InitialScreen, OrderDisplay, CashierLayout and SafeWindowPadding. Refusals are
 * checked only as IllegalArgumentException, which Kotlin's require throws.
 */
package com.pritefen.pos.offline.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CashRulesTest {
    /**
     * Passes only for IllegalArgumentException; any other exception, or none, fails.
     */
    private fun refused(block: () -> Unit) =
        assertTrue(runCatching(block).exceptionOrNull() is IllegalArgumentException)

    @Test
    fun moneyParsesPlainAmountsOnly() {
        // 12.5 USD is 1250 minor units.
        assertEquals(1250L, Money.parseMinor("12.5", Currency.USD))
        assertEquals(0L, Money.parseMinor("0", Currency.KHR))
        // 10000000000 is the largest accepted amount and equals MAX_MINOR; one more cent is
        // refused.
        assertEquals(MAX_MINOR, Money.parseMinor("10000000000", Currency.USD))
        // Three decimals, signs, grouping, exponents, a leading space and a missing leading digit
        // are all refused.
        for (bad in listOf("", "12.345", "abc", "-1", "1,000", "1e3", " 1", ".5", "10000000000.01", "12345678901234")) {
            refused { Money.parseMinor(bad, Currency.USD) }
        }
        assertEquals("12.50", Money.formatMinor(1250, Currency.USD))
        // KHR is also printed with two decimals: 1,000,000 minor units print as 10000.00.
        assertEquals("10000.00", Money.formatMinor(1_000_000, Currency.KHR))
    }

    @Test
    fun cashLineLimits() {
        // 3 × 333,333,333,333 = 999,999,999,999 is accepted; raising the unit by one gives
        // 1,000,000,000,002, which is refused.
        assertEquals(999_999_999_999L, CashLine("Rice", 3, 333_333_333_333).lineTotalMinor)
        // 10,000 is the highest accepted quantity; 0 and 10,001 are refused.
        assertEquals(2_500_000L, CashLine("Rice", 10_000, 250).lineTotalMinor)
        refused { CashLine("Rice", 3, 333_333_333_334).lineTotalMinor }
        refused { CashLine("Rice", 0, 250).lineTotalMinor }
        refused { CashLine("Rice", 10_001, 250).lineTotalMinor }
        refused { CashLine("Rice", 1, -1).lineTotalMinor }
        refused { CashLine("Rice", 1, MAX_MINOR + 1).lineTotalMinor }
        // 200 characters pass and 201 fail; a blank name, a tab and a lone surrogate also fail.
        CashLine("饭".repeat(200), 1, 250).validate()
        for (name in listOf(" ", "Rice\tbowl", "饭".repeat(201), "Rice\uD800")) refused { CashLine(name, 1, 250).validate() }
        // asPayload keeps quantity as Int and the money fields as Long.
        assertEquals(mapOf("nameSnapshot" to "Rice", "quantity" to 2, "unitMinor" to 250L, "lineTotalMinor" to 500L), CashLine("Rice", 2, 250).asPayload())
    }

    @Test
    fun tenderFollowsTheTotalUntilTypedAndStaysWithItsOrder() {
        // Restoring with no saved text gives the formatted total, with automatic set to true.
        val fresh = CashTenderDraft.restore("a", 500, Currency.USD, null, null, true)
        assertEquals(CashTenderDraft("a", "5.00", true), fresh)
        // An automatic draft follows a new 7.50 total; once edited, it stops following.
        assertEquals("7.50", fresh.totalChanged(750, Currency.USD).text)
        val typed = fresh.edited("20")
        assertFalse(typed.automatic)
        assertEquals(typed, typed.totalChanged(750, Currency.USD))
        // Saved text for the same order comes back as typed.
        assertEquals(typed, CashTenderDraft.restore("a", 750, Currency.USD, "a", "20", false))
        // A saved automatic draft is recomputed from the current total: 7.50, not the saved 5.00.
        assertEquals("7.50", CashTenderDraft.restore("a", 750, Currency.USD, "a", "5.00", true).text)
        // Saved text for order a is ignored for order b, which starts from its own 0.00 total.
        assertEquals(CashTenderDraft("b", "0.00", true), CashTenderDraft.restore("b", 0, Currency.KHR, "a", "20", false))
        // Missing saved text falls back to the automatic total even when the saved flag is false.
        assertEquals(CashTenderDraft("a", "7.50", true), CashTenderDraft.restore("a", 750, Currency.USD, "a", null, false))
    }

    @Test
    fun screenRules() {
        // Welcome shows when nothing argues against it, and whenever savedWelcome is true;
        // otherwise any one of enteredBefore, an active draft or a binding hides it.
        assertTrue(InitialScreen.showWelcome(savedWelcome = false, enteredBefore = false, hasActiveDraft = false, hasBinding = false))
        assertTrue(InitialScreen.showWelcome(savedWelcome = true, enteredBefore = true, hasActiveDraft = true, hasBinding = true))
        assertFalse(InitialScreen.showWelcome(savedWelcome = false, enteredBefore = true, hasActiveDraft = false, hasBinding = false))
        assertFalse(InitialScreen.showWelcome(savedWelcome = false, enteredBefore = false, hasActiveDraft = true, hasBinding = false))
        assertFalse(InitialScreen.showWelcome(savedWelcome = false, enteredBefore = false, hasActiveDraft = false, hasBinding = true))
        // Numbers are padded to four digits, longer ones are kept whole, and 0 is refused.
        assertEquals(listOf("0007", "12345"), listOf(OrderDisplay.number(7), OrderDisplay.number(12345)))
        refused { OrderDisplay.number(0) }
        // 1280x800 with a third argument of 1 gives the wide five-column layout; 360 wide gives
        // two columns.
        assertEquals(CashierLayout(wide = true, columns = 5, orderWidthDp = 320, compact = false), CashierLayout.forViewport(1280, 800, 1f))
        assertEquals(CashierLayout(wide = false, columns = 2, orderWidthDp = 328, compact = false), CashierLayout.forViewport(360, 800, 0.8f))
        assertFalse(CashierLayout.forViewport(1280, 800, 1.4f).wide)
        // Raising the third argument to 1.4 drops the wide layout, and both 1.3 and an 800x400
        // viewport give compact.
        assertTrue(CashierLayout.forViewport(1280, 800, 1.3f).compact && CashierLayout.forViewport(800, 400, 1f).compact)
        refused { CashierLayout.forViewport(0, 800, 1f) }
        val padding = SafeWindowPadding.combine(PixelEdges(1, 2, 3, 4), PixelEdges(10, 24, 0, 48), PixelEdges(30, 0, 0, 0), PixelEdges(0, 0, 0, 300))
        // Each side is the base plus the largest inset: left 1 + max(10, 30) = 31, top 2 + 24 =
        // 26, right 3 + 0 = 3, bottom 4 + max(48, 300) = 304.
        assertEquals(PixelEdges(31, 26, 3, 304), padding)
        // Int.MAX_VALUE plus 1 would overflow an Int, and combine refuses it instead of wrapping.
        refused { SafeWindowPadding.combine(PixelEdges(Int.MAX_VALUE, 0, 0, 0), PixelEdges(1, 0, 0, 0), PixelEdges(0, 0, 0, 0), PixelEdges(0, 0, 0, 0)) }
    }
}
