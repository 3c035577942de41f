// Stand-in for Firebase Analytics (see Firebase.kt): the app only obtains the instance.
package com.google.firebase.analytics

class FirebaseAnalytics internal constructor()
