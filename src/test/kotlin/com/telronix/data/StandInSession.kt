package com.telronix.data

import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The Telegram stand-in's sign-in for tests that need a signed-in session with chats. */
object StandInSession {
    /**
     * Serves [served] as Telegram, starts TDLib in [tdlib] and signs in by [phone] with the code the
     * stand-in logs, unless a session is signed in already; returns once it is connected.
     */
    fun signIn(served: File, tdlib: File, phone: String): Unit = runBlocking {
        System.setProperty("telronix.telegram.dir", served.path)
        Td.start(tdlib)
        withTimeout(20_000) {
            if (Td.auth.first { it == AuthState.ChooseMethod || it == AuthState.Ready } != AuthState.Ready) {
                Td.chooseSignInMethod(SignInMethod.Phone)
                Td.submitPhone(phone)
                Td.auth.first { it is AuthState.WaitCode }
                Td.submitCode(File(served, "telegram.log").readLines().last { "Login code" in it }.substringAfterLast(": ").trim())
            }
            Td.awaitConnectedSession()
        }
    }

    /** Leaves TDLib signed out, as the other Telegram tests expect to find it. */
    fun signOut(): Unit = runBlocking {
        withTimeout(10_000) {
            Td.logOut()
            Td.auth.first { it == AuthState.ChooseMethod }
        }
    }
}
