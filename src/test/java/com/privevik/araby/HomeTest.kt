/*
 * Launches MainActivity with the package's launcher intent and checks its starting state: the
 * application object is Database, the templates card shows and the action bar is hidden.
 */
package com.privevik.araby

import android.view.View
import com.privevik.araby.home.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    private fun launch(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test
    fun startsOnTheHomeScreen() {
        val activity = launch()
        assertTrue(RuntimeEnvironment.getApplication() is com.privevik.araby.home.Database)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.temp).visibility)
        // A missing action bar fails too, since null is not equal to false.
        assertTrue(activity.supportActionBar?.isShowing == false)
    }
}
