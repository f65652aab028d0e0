// Stand-in for the Flutter embedding's MethodChannel (the Flutter engine is not served by any
// registry). A reply is [value] on success, [code, message, details] on error, null when the
// method is not implemented, as the standard method codec's envelopes carry them.
package io.flutter.plugin.common;

import java.util.Arrays;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) ->
            handler.onMethodCall((MethodCall) message, new Result() {
                @Override public void success(Object result) { reply.reply(Arrays.asList(result)); }
                @Override public void error(String code, String message, Object details) {
                    reply.reply(Arrays.asList(code, message, details));
                }
                @Override public void notImplemented() { reply.reply(null); }
            }));
    }

    public interface Result {
        void success(Object result);
        void error(String errorCode, String errorMessage, Object errorDetails);
        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}
