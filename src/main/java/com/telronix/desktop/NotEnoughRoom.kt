package com.telronix.desktop

import java.io.IOException

/** Signals that there is not enough room. */
class NotEnoughRoom(message: String) : IOException(message)
