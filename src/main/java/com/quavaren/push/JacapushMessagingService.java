package com.quavaren.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quavaren.push.model.Message;

import java.util.Map;

/**
 * Receives the push server's Firebase data messages (keys id, body, linkUrl, mediaUrl) and hands
 * them to Jacapush; a new Firebase token is registered with the push server.
 */
public class JacapushMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // A message without an id gets 0, which Jacapush does not report as received.
        String id = data.get("id");
        Message message = new Message(id != null ? Integer.parseInt(id) : 0, data.get("body"), data.get("linkUrl"), data.get("mediaUrl"));
        Jacapush.getInstance().onMessageReceived(this, message);
    }

    @Override
    public void onNewToken(String token) {
        Jacapush.getInstance().registerDevice(token);
    }
}
