// Stand-in for the widget API server (api/widget.php): answers from stubs/stories.json, serves stubs/img/.
// Its server runs until the test JVM exits.
package com.dranefen.thiendao.widget

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class WidgetApi {
    // Stories with image paths; time_ago is worked out per answer.
    private class Data(val api_key: String, val users: Map<String, List<StoryData>>)

    private val data = Gson().fromJson(File("stubs/stories.json").readText(), Data::class.java)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base = "http://127.0.0.1:${server.address.port}"
    val url = "$base/api/widget.php"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = if (path.startsWith("/img/")) File("stubs$path").readBytes()
                else Gson().toJson(answer(exchange.requestURI.rawQuery ?: "")).toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    private fun answer(query: String): Any {
        val q = query.split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val stories = data.users[q["user_code"]]
        val newest = stories?.maxByOrNull { it.timestamp }
        return when {
            q["api_key"] != data.api_key || q["type"] != "social" || stories == null -> mapOf("error" to "Yêu cầu không hợp lệ")
            newest == null || newest.timestamp <= (q["last_timestamp"]?.toLongOrNull() ?: 0) -> SocialResponse(false, null, "Không có tin mới")
            else -> SocialResponse(true, newest.copy(image_url = base + newest.image_url, author_avatar = base + newest.author_avatar, time_ago = timeAgo(newest.timestamp)), null)
        }
    }

    private fun timeAgo(timestamp: Long): String {
        val seconds = System.currentTimeMillis() / 1000 - timestamp
        return if (seconds < 3600) "${seconds / 60} phút trước" else if (seconds < 86400) "${seconds / 3600} giờ trước" else "${seconds / 86400} ngày trước"
    }
}
