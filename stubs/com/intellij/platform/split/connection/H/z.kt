// Stand-in for the platform's connection object that the TURN connection is handed: plain, it holds nothing.
package com.intellij.platform.split.connection.H

class z
