package com.dranefen.thiendao.widget

import android.appwidget.AppWidgetManager
import android.widget.TextView
import com.dranefen.thiendao.MainActivity
import com.dranefen.thiendao.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SocialWidgetTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun signedOutWidgetShowsChuaLoginAndOpensApp() {
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        val id = manager.createWidget(SocialWidget::class.java, R.layout.widget_social)
        val view = manager.getViewFor(id)
        assertEquals("Chưa Login", view.findViewById<TextView>(R.id.txt_username)?.text.toString())
        view.findViewById<android.view.View>(R.id.widget_social_root)?.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
