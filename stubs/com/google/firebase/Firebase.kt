// Stand-in for Firebase (a remote telemetry service that can't be had here): only the members the
// app calls. See README, "Stand-ins".
package com.google.firebase

object Firebase
