// Stand-in for the platform's factory that routes protocol logging to the IDE's log: plain.
package com.jetbrains.rd.platform.util

import com.jetbrains.rd.util.ILoggerFactory

object IdeaRdLoggerFactor : ILoggerFactory
