/*
 * Home-screen widget provider that shows the newest social story for the logged-in user. A system
 * update or a tap on the refresh button rebuilds each widget's RemoteViews and sets up its click
 * actions. It then fetches the story on a background thread, using the user code, the API key and
 * that widget's saved last timestamp from PrefsManager. The reply is handled on the main thread. A
 * new story saves its timestamp, fills in the texts, loads images through Glide and points the
 * root click at the story's deep link. The saved timestamp decides whether placeholder texts
 * appear.
 */
package com.dranefen.thiendao.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.RemoteViews
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.AppWidgetTarget
import com.dranefen.thiendao.MainActivity
import com.dranefen.thiendao.PrefsManager
import com.dranefen.thiendao.R
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

class SocialWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateSingleWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // The refresh intent carries no widget id, so a tap on any widget refreshes every instance
        // of this provider.
        if (intent.action == ACTION_REFRESH) {
            Toast.makeText(context, "Đang kiểm tra...", Toast.LENGTH_SHORT).show()
            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(ComponentName(context, SocialWidget::class.java))
            onUpdate(context, mgr, ids)
        }
    }

    private fun updateSingleWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val applicationContext = context.applicationContext
        val views = RemoteViews(context.packageName, R.layout.widget_social)

        // Broadcasts back to this provider, where onReceive matches ACTION_REFRESH.
        val refreshIntent = Intent(context, SocialWidget::class.java).apply { action = ACTION_REFRESH }
        val refreshPending = PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        views.setOnClickPendingIntent(R.id.btn_refresh, refreshPending)

        val mainIntent = Intent(context, MainActivity::class.java)
        val mainPending = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The whole widget opens MainActivity until a loaded story replaces this click with its
        // deep link.
        views.setOnClickPendingIntent(R.id.widget_social_root, mainPending)

        val userCode = PrefsManager.getUserCode(applicationContext)
        val apiKey = PrefsManager.getApiKey()
        val lastTimestamp = PrefsManager.getLastTimestamp(applicationContext, appWidgetId)

        // Without a user code there is nothing to fetch, so the widget stops at the placeholder
        // text.
        if (userCode.isNullOrEmpty()) {
            views.setTextViewText(R.id.txt_username, "Chưa Login")
            appWidgetManager.updateAppWidget(appWidgetId, views)
            return
        }

        // Zero means this widget has not shown a story yet, so the loading text only appears then
        // and an existing story stays visible during a refresh.
        if (lastTimestamp == 0L) {
            views.setTextViewText(R.id.txt_username, "Đang tải...")
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        Thread {
            try {
                val client = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build()
                // The saved timestamp is sent so the server can report whether anything newer
                // exists; the first request sends 0.
                val url = "${PrefsManager.getApiUrl(applicationContext)}?type=social&user_code=${Uri.encode(userCode)}&api_key=${Uri.encode(apiKey)}&last_timestamp=$lastTimestamp"
                val request = Request.Builder().url(url).build()
                val response = client.newCall(request).execute()
                val body = response.body?.string()

                // Widget updates and Glide's into() run on the main thread, so the parsed result
                // is handled there.
                Handler(Looper.getMainLooper()).post {
                    try {
                        if (body != null && !body.contains("\"error\"")) {
                            val data = Gson().fromJson(body, SocialResponse::class.java)
                            val story = data.story
                            // Without an update flag and a story, the current content is kept.
                            if (data.has_update && story != null) {
                                PrefsManager.saveLastTimestamp(applicationContext, appWidgetId, story.timestamp)
                                // Names longer than 10 characters are cut, so a 14-character name
                                // shows its first 10 characters plus "...", 13 in all.
                                val authorName = if (story.author_name.length > 10) story.author_name.substring(0, 10) + "..." else story.author_name
                                views.setTextViewText(R.id.txt_username, authorName)
                                views.setTextViewText(R.id.txt_time, story.time_ago)

                                // Each AppWidgetTarget pushes the views to this widget again when
                                // its bitmap arrives, after the text update below.
                                val widgetTarget = AppWidgetTarget(applicationContext, R.id.img_story_bg, views, appWidgetId)
                                Glide.with(applicationContext).asBitmap().load(story.image_url).into(widgetTarget)

                                val avatarTarget = AppWidgetTarget(applicationContext, R.id.img_avatar, views, appWidgetId)
                                Glide.with(applicationContext).asBitmap().load(story.author_avatar).circleCrop().into(avatarTarget)

                                val deepLink = story.deep_link ?: "thiendao://app"
                                val deepLinkIntent = Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP }
                                // Using the widget id as the request code keeps each widget's
                                // deep-link PendingIntent separate, so FLAG_UPDATE_CURRENT does
                                // not overwrite another widget's link.
                                val deepLinkPending = PendingIntent.getActivity(applicationContext, appWidgetId, deepLinkIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                                views.setOnClickPendingIntent(R.id.widget_social_root, deepLinkPending)

                                appWidgetManager.updateAppWidget(appWidgetId, views)
                            } else {
                                // Only show the placeholder when no story has been shown yet
                                if (lastTimestamp == 0L) {
                                    views.setTextViewText(R.id.txt_username, "Thiên Đạo")
                                    views.setTextViewText(R.id.txt_time, data.message ?: "Chưa có tin")
                                    appWidgetManager.updateAppWidget(appWidgetId, views)
                                }
                            }
                        }
                    } catch (e: Exception) { e.printStackTrace() }
                }
            } catch (e: Exception) { e.printStackTrace() }
        }.start()
    }

    companion object {
        const val ACTION_REFRESH = "com.dranefen.thiendao.ACTION_REFRESH"
    }
}
