package com.telronix.desktop.ui
