/*
 * Calls ReaderViewModel.search directly, with no UI. A blank query moves the screen to search
 * without setting loading, while a non-blank query sets loading at once. The MagazineStub server
 * is started first so that request has a server to reach.
 */
package net.sybevio.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReaderViewModelTest {
    @Before
    fun server() = MagazineStub.start()

    @Test
    fun blankSearchSendsNoRequest() {
        val model = ReaderViewModel()
        model.query = "   "
        model.search()
        assertEquals("search", model.screen)
        assertFalse(model.loading)
        // A query that is not blank starts its request at once.
        model.query = "tokamak"
        model.search()
        assertTrue(model.loading)
    }
}
