package com.talvevel.aimusic.scaleschords

import com.google.firebase.analytics.FirebaseAnalytics

/**
 * File-private and separate from ConsentActivity's instance.
 */
private lateinit var mFirebaseAnalytics: FirebaseAnalytics
