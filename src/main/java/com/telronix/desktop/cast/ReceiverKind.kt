package com.telronix.desktop.cast

/** Kind of receiver; decides which implementation [Receiver.of] builds. */
enum class ReceiverKind { GoogleCast, Dlna }
