package com.telronix.desktop.ui

// What the About page is currently showing.
enum class AboutView { Links, Notices }
