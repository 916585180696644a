// Stand-in for Firebase Auth's Kotlin extension (sign-in service): Firebase.auth is the same
// process-wide object as FirebaseAuth.getInstance().
package com.google.firebase.auth.ktx

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.getInstance()
