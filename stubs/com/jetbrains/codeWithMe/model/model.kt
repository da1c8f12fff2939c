// Stand-ins for the shared protocol model: a user's model, the parameters of a connection, and the table of
// reflective call sites. Every call site in the plug-in's files reads the wall clock in milliseconds, so the
// table resolves each to System.currentTimeMillis().
package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

class RdUserModel(val userId: RdUserId)

class RdUserId(val clientIdValue: String)

class ConnectionParameters(val accessToken: String)

object CallSiteTable {
  fun arguments(): Array<Any?> = emptyArray()
  fun method(site: Long, key: Long): Method = System::class.java.getMethod("currentTimeMillis")
}
