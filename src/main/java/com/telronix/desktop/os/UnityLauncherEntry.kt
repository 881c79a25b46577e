package com.telronix.desktop.os

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.Variant

/**
 * The `com.canonical.Unity.LauncherEntry` D-Bus interface.
 */
@DBusInterfaceName("com.canonical.Unity.LauncherEntry")
interface UnityLauncherEntry : DBusInterface {

    /** The Update signal: an app URI and its launcher properties. */
    class Update(path: String, val appUri: String, val properties: Map<String, Variant<*>>) :
        DBusSignal(path, appUri, properties)
}
