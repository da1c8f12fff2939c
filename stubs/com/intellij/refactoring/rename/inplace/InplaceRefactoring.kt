// Stand-in for the IDE's in-place refactoring: holds whether its balloons show when the IDE runs headless.
package com.intellij.refactoring.rename.inplace

object InplaceRefactoring {
  @Volatile private var showBalloonInHeadlessMode = false

  fun setShowBalloonInHeadlessMode(show: Boolean) {
    showBalloonInHeadlessMode = show
  }
}
