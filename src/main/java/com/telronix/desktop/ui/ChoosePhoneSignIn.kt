package com.telronix.desktop.ui

import com.telronix.data.SignInMethod
import com.telronix.data.Td

/** Switches sign-in to the phone-number method. */
internal suspend fun choosePhoneSignIn() {
    // Only switches the method; no phone number is sent here.
    Td.chooseSignInMethod(SignInMethod.Phone)
}
