package com.dranefen.thiendao

import android.app.Activity

// The app's own screen, which a tap on the widget opens.
class MainActivity : Activity()
