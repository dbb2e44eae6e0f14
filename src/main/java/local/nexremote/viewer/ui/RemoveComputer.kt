package local.nexremote.viewer.ui

import androidx.compose.runtime.MutableState

import local.nexremote.viewer.data.Computer
import local.nexremote.viewer.data.Prefs

private class RemoveComputer(
    private val prefs: Prefs,
    private val computer: Computer,
    private val savedState: MutableState<List<Computer>>,
) : () -> Unit {
    override fun invoke() {
        // After removal the saved list is reread from prefs rather than edited in place, so the UI
        // matches stored data.
        prefs.remove(computer.id)
        setSaved(savedState, prefs.computers())
    }
}
