package com.telronix.desktop.ui

// TEMPORARY (helper "chats" only, listed in build-excludes.txt): stands in for NavBar.4 until it compiles.
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

@Composable
fun TipIconButton(icon: ImageVector, label: String, onClick: () -> Unit, shortcut: String? = null, enabled: Boolean = true, tint: Color = Color.Unspecified) {}

@Composable
fun BarTooltip(label: String, shortcut: String? = null, below: Boolean = false, content: @Composable () -> Unit) = content()
