// Stand-in for the Xray core library libv2ray's callback interface (not served by any registry).
package libv2ray;

public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long code, String message);
}
