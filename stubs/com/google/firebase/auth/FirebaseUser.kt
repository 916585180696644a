// Stand-in for Firebase Auth's signed-in user (sign-in service): just the user's uid.
package com.google.firebase.auth

class FirebaseUser(val uid: String)
