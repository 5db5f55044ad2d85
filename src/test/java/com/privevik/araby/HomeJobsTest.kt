/*
 * Taps the home screen's cards and checks what each produces: a toast, a browser intent or a
 * started activity. The network counts as connected, the Robolectric default, until
 * TestSupport.setOffline clears it. JUnit makes a new test instance per method, so each test gets
 * its own MainActivity.
 */
package com.privevik.araby

import android.content.Intent
import android.net.Uri
import com.privevik.araby.home.MainActivity
import com.privevik.araby.templates.MainTemplt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {

    private val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun tap(id: Int) = home.findViewById<android.view.View>(id).performClick()

    @Test
    fun logoShowsWelcome() {
        tap(R.id.imageLogo)
        assertEquals(home.getString(R.string.app_ic_0), TestSupport.toast())
    }

    @Test
    fun comicsCardOnlyOnline() {
        tap(R.id.comic)
        assertEquals("نأسف هذه الخدمة غير متاحة حاليا", TestSupport.toast())
        // Clears recorded toasts so that the null check below sees only toasts raised while
        // offline.
        org.robolectric.shadows.ShadowToast.reset()
        TestSupport.setOffline()
        tap(R.id.comic)
        assertNull(TestSupport.toast())
    }

    @Test
    fun facebookCardOpensBrowserOnline() {
        tap(R.id.face)
        val started = shadowOf(home).nextStartedActivity
        // The browser is requested through a selector intent, while the page URL stays on the
        // outer intent.
        assertTrue(started.selector!!.hasCategory(Intent.CATEGORY_APP_BROWSER))
        assertEquals(Uri.parse("https://www.facebook.com/ExamplePage"), started.data)
        TestSupport.setOffline()
        tap(R.id.face)
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun templatesCardOpensList() {
        tap(R.id.temp)
        assertEquals(MainTemplt::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
