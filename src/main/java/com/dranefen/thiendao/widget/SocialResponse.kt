package com.dranefen.thiendao.widget

// Gson model of the widget API's answer.
data class SocialResponse(val has_update: Boolean, val story: StoryData?, val message: String?)
