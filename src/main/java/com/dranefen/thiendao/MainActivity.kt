package com.dranefen.thiendao

import android.app.Activity

// The app's own screen, which a tap on the widget opens; its screens and sign-in live elsewhere.
class MainActivity : Activity()
