package com.telronix.desktop.ui

// What the About page is currently showing.
internal enum class AboutView { Links, Notices }
