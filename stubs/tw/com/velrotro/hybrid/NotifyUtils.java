/*
 * Stand-in for the hybrid bridge library (tw.com.velrotro.hybrid), which no registry serves:
 * handles native://notify/... page commands as ../shared/hybrid-protocol.md lays them out.
 */
package tw.com.velrotro.hybrid;

import android.net.Uri;

public class NotifyUtils {

    private static final String HOST = "notify";

    public interface Callback {
        void getNotifyStatus(String functionName);

        void setNotifyEnable(boolean enable);
    }

    public boolean isNativeRequest(String url) {
        return NativeRequest.isUnder(url, HOST);
    }

    public void exec(String url, Callback callback) {
        Uri uri = Uri.parse(url);
        switch (NativeRequest.command(uri, HOST)) {
            case "getnotifystatus":
                callback.getNotifyStatus(NativeRequest.required(uri, "callback"));
                break;
            case "setnotifyenable":
                callback.setNotifyEnable(NativeRequest.bool(uri, "enable"));
                break;
            default:
                throw NativeRequest.unknown(uri);
        }
    }
}
