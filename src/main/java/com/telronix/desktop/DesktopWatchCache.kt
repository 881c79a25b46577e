package com.telronix.desktop
