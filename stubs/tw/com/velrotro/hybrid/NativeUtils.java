/*
 * Stand-in for the hybrid bridge library (tw.com.velrotro.hybrid), which no registry serves:
 * handles native://app/... page commands as ../shared/hybrid-protocol.md lays them out, and keeps
 * the page's storage in the app's SharedPreferences.
 */
package tw.com.velrotro.hybrid;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

public class NativeUtils {

    private static final String HOST = "app";
    private static final String STORAGE_NAME = "hybrid_storage";

    public enum EGames {
        MG, PT, JDB
    }

    public interface Callback {
        Context getContext();

        void getUUID(String functionName);

        void getAppVersion(String functionName);

        void launchGame(EGames game, Uri gameUrl, Uri launchUrl, boolean isLandscape);

        void launchGame(NativeV2Utils.EGames game, NativeV2Utils.ECategory category, Uri gameUrl, boolean isLandscape, boolean hasCloseButton);

        void launchSlotGameByNativeV2(NativeV2Utils.EGames game, Uri gameUrl, Uri launchUrl, boolean isLandscape, boolean hasCloseButton);

        void launchJdbCasinoGameByNativeV2(Uri gameUrl, boolean isLandscape);

        void launchJdbFishMachineGameByNativeV2(Uri gameUrl, boolean isLandscape);

        void launchGameByHtmlCode(NativeV2Utils.EGames game, NativeV2Utils.ECategory category, String gameHtml, boolean isLandscape, boolean hasCloseButton);

        void storageResult(String action, String key, String value, String callbackFunctionName, String result);

        void verification(String message, String callbackFunctionName, String token);

        void openQRCodeScanner(String callbackFunctionName);

        void getAppInfo(String callbackFunctionName);
    }

    public boolean isNativeRequest(String url) {
        return NativeRequest.isUnder(url, HOST);
    }

    public void exec(String url, Callback callback) {
        Uri uri = Uri.parse(url);
        switch (NativeRequest.command(uri, HOST)) {
            case "getuuid":
                callback.getUUID(NativeRequest.required(uri, "callback"));
                break;
            case "getappversion":
                callback.getAppVersion(NativeRequest.required(uri, "callback"));
                break;
            case "launchgame":
                callback.launchGame(EGames.valueOf(NativeRequest.required(uri, "game")), gameUrl(uri), uri,
                        NativeRequest.bool(uri, "isLandscape"));
                break;
            case "v2/launchgame":
                callback.launchGame(v2Game(uri), category(uri), gameUrl(uri),
                        NativeRequest.bool(uri, "isLandscape"), NativeRequest.bool(uri, "hasCloseButton"));
                break;
            case "v2/launchslotgame":
                callback.launchSlotGameByNativeV2(v2Game(uri), gameUrl(uri), uri,
                        NativeRequest.bool(uri, "isLandscape"), NativeRequest.bool(uri, "hasCloseButton"));
                break;
            case "v2/launchjdbcasinogame":
                callback.launchJdbCasinoGameByNativeV2(gameUrl(uri), NativeRequest.bool(uri, "isLandscape"));
                break;
            case "v2/launchjdbfishmachinegame":
                callback.launchJdbFishMachineGameByNativeV2(gameUrl(uri), NativeRequest.bool(uri, "isLandscape"));
                break;
            case "v2/launchgamebyhtml":
                callback.launchGameByHtmlCode(v2Game(uri), category(uri), NativeRequest.required(uri, "html"),
                        NativeRequest.bool(uri, "isLandscape"), NativeRequest.bool(uri, "hasCloseButton"));
                break;
            case "v2/storage":
                storage(uri, callback);
                break;
            case "v2/verification":
                callback.verification(NativeRequest.optional(uri, "message"), NativeRequest.optional(uri, "callback"),
                        NativeRequest.optional(uri, "token"));
                break;
            case "v2/openqrcodescanner":
                callback.openQRCodeScanner(NativeRequest.required(uri, "callback"));
                break;
            case "v2/getappinfo":
                callback.getAppInfo(NativeRequest.required(uri, "callback"));
                break;
            default:
                throw NativeRequest.unknown(uri);
        }
    }

    private void storage(Uri uri, Callback callback) {
        String action = NativeRequest.required(uri, "action");
        String key = NativeRequest.required(uri, "key");
        String functionName = NativeRequest.optional(uri, "callback");
        SharedPreferences preferences = callback.getContext().getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
        if ("set".equals(action)) {
            String value = NativeRequest.required(uri, "value");
            preferences.edit().putString(key, value).commit();
            callback.storageResult(action, key, value, functionName, value);
        } else if ("get".equals(action)) {
            callback.storageResult(action, key, "", functionName, preferences.getString(key, null));
        } else {
            throw NativeRequest.unknown(uri);
        }
    }

    private static Uri gameUrl(Uri uri) {
        return Uri.parse(NativeRequest.required(uri, "url"));
    }

    private static NativeV2Utils.EGames v2Game(Uri uri) {
        return NativeV2Utils.EGames.valueOf(NativeRequest.required(uri, "game"));
    }

    private static NativeV2Utils.ECategory category(Uri uri) {
        return NativeV2Utils.ECategory.valueOf(NativeRequest.required(uri, "category"));
    }
}
