/*
 * Checks that isNewerThan compares versions part by part as numbers, so 1.10.0 beats 1.9.3, while
 * the equal, shorter and lower versions here do not count as newer.
 */
package com.ellenex.app

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateInfoTest {
    private fun offer(version: String) = UpdateInfo(version, "", "", false)

    @Test
    fun onlyAHigherVersionNumberIsNewer() {
        assertTrue(offer("1.3.0").isNewerThan("1.2.6"))
        assertTrue(offer("1.10.0").isNewerThan("1.9.3"))
        assertFalse(offer("1.2.6").isNewerThan("1.2.6"))
        assertFalse(offer("1.2").isNewerThan("1.2.6"))
        assertFalse(offer("1.2.5").isNewerThan("1.2.6"))
    }
}
