package local.nexremote.viewer.ui

import androidx.compose.runtime.MutableState

import local.nexremote.viewer.data.Computer

private class ConnectOrAskPassword(
    private val computer: Computer,
    private val idState: MutableState<String>,
    private val messageState: MutableState<String>,
    private val onConnect: (Computer) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // An empty saved password means the user must type one: the id is prefilled and a prompt
        // shown instead of connecting.
        if (computer.password.isEmpty()) {
            setId(idState, computer.id)
            setMessage(messageState, "Введите пароль для ${formatId(computer.id)}")
        } else connect(onConnect, computer)
    }
}
