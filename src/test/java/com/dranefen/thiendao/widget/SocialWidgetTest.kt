/*
 * Runs the widget under Robolectric against the stub home screen and a stub API server, checking
 * what each instance's views show and what a tap opens. The helpers used here act on the shared
 * widget manager and preferences. Results that arrive asynchronously are read only through
 * waitFor, which idles the main looper between polls.
 */
package com.dranefen.thiendao.widget

import com.dranefen.thiendao.MainActivity
import com.dranefen.thiendao.PrefsManager
import com.dranefen.thiendao.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SocialWidgetTest {
    /**
     * JUnit 4 builds a new test object for each test, so each test gets its own server on a free
     * port.
     */
    private val api = WidgetApi()

    @Test
    fun refreshAfterSignInShowsNewestStoryInEveryInstance() {
        val ids = place(2)
        assertEquals(listOf("Chưa Login", "Chưa Login"), ids.map { text(it, R.id.txt_username) })
        // Before any story, tap returns the started activity's class name, because that intent
        // carries no link.
        assertEquals(MainActivity::class.java.name, tap(ids[0]))

        signIn("minh", api.url)
        // One instance's refresh updates every instance.
        click(ids[0], R.id.btn_refresh)
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Đang kiểm tra..." })
        assertTrue(waitFor { ids.all(::loaded) })
        for (id in ids) {
            assertEquals("Nguyễn Thị...", text(id, R.id.txt_username))
            assertTrue(text(id, R.id.txt_time).endsWith("trước"))
            // Once a story shows, tap returns the started intent's link instead.
            assertEquals("thiendao://story/2", tap(id))
        }
        assertEquals(1766000000L, PrefsManager.getLastTimestamp(RuntimeEnvironment.getApplication(), ids[0]))
        // A later instance gets the story though nothing is newer.
        val later = place(1)[0]
        assertTrue(waitFor { text(later, R.id.txt_username) == "Nguyễn Thị..." })
    }

    @Test
    fun userWithoutStorySeesMessageAndServerErrorKeepsLoading() {
        signIn("khach", api.url)
        val unknown = place(1)[0]
        // The test relies on each instance fetching with the user code saved when it is placed.
        signIn("an", api.url)
        val empty = place(1)[0]
        // The server answers in order, so the error for the unknown user has come by then.
        assertTrue(waitFor { text(empty, R.id.txt_username) == "Thiên Đạo" })
        assertEquals("Không có tin mới", text(empty, R.id.txt_time))
        assertEquals("Đang tải...", text(unknown, R.id.txt_username))
    }
}
