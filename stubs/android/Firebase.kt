// Stand-in for Firebase Analytics and Firebase Instance ID, which are not served here at the
// versions the app names and need Google's servers. Analytics records nothing; the instance id
// is made on the device and handed back as a successful Task of the real play-services-tasks.
package com.google.firebase.ktx

object Firebase
