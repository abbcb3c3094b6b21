/*
 * Process-wide mutable top-level state shared by the main UI code, with no synchronization between
 * threads.
 */
package com.ellenex.app.ui.main

import java.time.LocalDateTime

 var isSubscribedState = 0
 var newUpdate = false
 var timeRemainingms: Long? = 10_000_000_000
var storedTimeStamp = LocalDateTime.now()
 var currentUserId = ""
 var isPatron = false
 var isSpecialTheme = false
 const val parentSKU = "pb-subscription"
 var plexState = 0
var plexPosterLoaded = false
 var plexIMDBid = ""
