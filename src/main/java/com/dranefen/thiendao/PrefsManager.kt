package com.dranefen.thiendao

import android.content.Context

// The app's settings. Its sign-in saves user_code; the widget saves last_timestamp.
object PrefsManager {
    private fun prefs(context: Context) = context.getSharedPreferences("thiendao_prefs", Context.MODE_PRIVATE)

    fun getUserCode(context: Context): String? = prefs(context).getString("user_code", null)

    // The app's key for the widget API: a constant, as no Context is passed.
    fun getApiKey(): String = "thiendao-widget-key"

    fun getApiUrl(context: Context): String = prefs(context).getString("api_url", null) ?: "https://widget-api.example/api/widget.php"

    // Per widget id: 0 until that instance has shown a story.
    fun getLastTimestamp(context: Context, appWidgetId: Int): Long = prefs(context).getLong("last_timestamp_$appWidgetId", 0L)

    fun saveLastTimestamp(context: Context, appWidgetId: Int, timestamp: Long) = prefs(context).edit().putLong("last_timestamp_$appWidgetId", timestamp).apply()
}
