// Stand-in for the one piece of firebase-analytics-ktx that the app uses, which no registry
// serves: the Firebase.analytics extension, handing on to the served FirebaseAnalytics client.
package com.google.firebase.analytics.ktx

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.ktx.app

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.getInstance(Firebase.app.applicationContext)
