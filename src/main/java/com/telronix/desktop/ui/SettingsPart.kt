/*
 * Declares two settings parts, Label and Row, with no further behavior.
 */
package com.telronix.desktop.ui

enum class SettingsPart { Label, Row }
