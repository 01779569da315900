/*
 * Story fields: author, images, relative time, optional deep link, timestamp.
 */
package com.dranefen.thiendao.widget

data class StoryData(
    val author_name: String,
    val image_url: String,
    val author_avatar: String,
    val time_ago: String,
    val deep_link: String?,
    val timestamp: Long
)
