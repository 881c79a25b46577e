package com.telronix.desktop.player
