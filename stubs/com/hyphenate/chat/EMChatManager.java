// Stand-in for the Hyphenate IM SDK's chat manager: keeps one conversation per peer in memory; a sent
// message is added to the conversation with its receiver. Nothing leaves this machine.
package com.hyphenate.chat;

import java.util.HashMap;
import java.util.Map;

public class EMChatManager {
    private final Map<String, EMConversation> conversations = new HashMap<>();

    public synchronized EMConversation getConversation(String username) {
        EMConversation c = conversations.get(username);
        if (c == null) conversations.put(username, c = new EMConversation());
        return c;
    }

    public void sendMessage(EMMessage message) {
        getConversation(message.getTo()).getAllMessages().add(message);
    }
}
