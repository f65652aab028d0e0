// Stand-in for the Xray core library libv2ray (gomobile bindings of Xray-core, not served by any
// registry): the members that the app calls, with no proxying behind them.
package libv2ray;

public abstract class Libv2ray {
    private Libv2ray() {}

    public static String checkVersionX() {
        return "libv2ray stand-in";
    }

    /** Where the core would find its assets; the stand-in loads none. */
    public static void initCoreEnv(String envPath, String key) {}

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }
}
