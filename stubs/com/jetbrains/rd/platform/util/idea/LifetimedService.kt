// Stand-in for the platform's base of services that live as long as their component: plain.
package com.jetbrains.rd.platform.util.idea

abstract class LifetimedService
