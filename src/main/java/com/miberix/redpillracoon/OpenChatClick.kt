/*
 * Click handler that opens the captured conversation by passing its id to openChat.
 */
package com.miberix.redpillracoon

private class OpenChatClick(
    private val vm: MainViewModel,
    private val chat: Conversation,
) : Function0<Unit> {

    override fun invoke() {

        vm.openChat(chat.id)
    }
}
