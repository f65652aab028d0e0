// Stand-in for the Flutter embedding's BinaryMessenger (the Flutter engine is not served by any
// registry). Messages are passed as objects instead of codec-encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sends a message from the platform to Dart on the named channel. */
    void send(String channel, Object message, BinaryReply callback);

    /** Registers the platform handler for messages that Dart sends on the named channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}
