// Stand-in for the home screen and the app's sign-in, which Robolectric lacks. Run: mvn test -Dtest=HomeScreen -Duser=CODE
package com.dranefen.thiendao.widget

import android.appwidget.AppWidgetManager
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dranefen.thiendao.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private val app get() = RuntimeEnvironment.getApplication()
private val manager get() = shadowOf(AppWidgetManager.getInstance(app))

// As the app's sign-in: saves user_code, and points api_url at the stand-in.
fun signIn(userCode: String?, apiUrl: String) {
    app.getSharedPreferences("thiendao_prefs", 0).edit().putString("user_code", userCode).putString("api_url", apiUrl).commit()
}

// Places instances as a launcher does, which runs the widget's onUpdate for them.
fun place(count: Int) = manager.createWidgets(SocialWidget::class.java, R.layout.widget_social, count).toList()

fun view(id: Int): View = manager.getViewFor(id)

fun text(id: Int, viewId: Int) = view(id).findViewById<TextView>(viewId)?.text.toString()

fun click(id: Int, viewId: Int) = view(id).findViewById<View>(viewId)?.performClick()

fun loaded(id: Int) = listOf(R.id.img_story_bg, R.id.img_avatar).all { view(id).findViewById<ImageView>(it)?.drawable != null }

// What a tap on the widget opens: the started intent's link, else its activity.
fun tap(id: Int): String {
    click(id, R.id.widget_social_root)
    val intent = shadowOf(app).nextStartedActivity
    return "${intent.data ?: intent.component?.className}"
}

// The fetch thread and Glide's loads land on the main looper, so it is run until done or 10 s pass.
fun waitFor(done: () -> Boolean): Boolean {
    repeat(200) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return true; Thread.sleep(50) }
    return false
}

@RunWith(RobolectricTestRunner::class)
class HomeScreen {
    @Test
    fun run() {
        val api = WidgetApi()
        signIn(System.getProperty("user"), api.url)
        val ids = place(2)
        waitFor { ids.all(::loaded) }
        for (id in ids) println("Widget $id: ${text(id, R.id.txt_username)} | ${text(id, R.id.txt_time)} | ảnh: ${loaded(id)} | chạm: ${tap(id)}")
    }
}
