// Stand-in for firebase-common's FirebaseNetworkException: firebase-common is not on this build's
// classpath, and the Firebase stand-ins here report "no network" with it. FirebaseException itself
// is the real class (play-services-basement).
package com.google.firebase

/** Thrown when a Firebase call cannot reach its server. */
class FirebaseNetworkException(message: String) : FirebaseException(message)
