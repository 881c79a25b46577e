package com.telronix.desktop.ui

/** Aggiornamento disponibile: etichetta e versione. */
internal data class NavUpdate(val label: String, val version: String)
