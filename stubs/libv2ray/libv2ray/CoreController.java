// Stand-in for the Xray core library libv2ray's CoreController (not served by any registry): it
// reads the JSON config and runs the handler's lifecycle, without proxying any traffic.
package libv2ray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoreController {
    /** The config of the loop that runs now, or null; the stand-in's record of what it loaded. */
    public static volatile JSONObject runningConfig;
    /** How many loops run now, over all controllers. */
    public static volatile int runningLoops;

    private final CoreCallbackHandler handler;
    private boolean running;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    /** Throws on a config that is not JSON or that has no outbound, as the core refuses to start. */
    public void startLoop(String config, int tunFd) throws Exception {
        JSONObject json;
        try {
            json = new JSONObject(config);
        } catch (JSONException e) {
            throw new Exception("failed to load config: " + e.getMessage(), e);
        }
        JSONArray outbounds = json.optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() == 0) {
            throw new Exception("failed to load config: no outbound");
        }
        if (tunFd < 0) throw new Exception("invalid tun fd " + tunFd);
        running = true;
        runningLoops++;
        runningConfig = json;
        handler.startup();
        handler.onEmitStatus(0, "started");
    }

    public void stopLoop() throws Exception {
        if (!running) return;
        running = false;
        runningLoops--;
        runningConfig = null;
        handler.shutdown();
    }
}
