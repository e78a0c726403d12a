package com.talvevel.aimusic.scaleschords

/**
 * Top-level request code, visible only within this file.
 */
private const val SELECT_DEVICE_REQUEST_CODE=0
