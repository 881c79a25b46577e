package com.telronix.desktop.ui

/**
 * The PIN wizards available on desktop.
 */
enum class DesktopPinFlow { Set, SetForKids, ChangeCheck, ChangeChoose, Remove }
