/*
 * Stand-in for the hybrid bridge library (tw.com.velrotro.hybrid), which no registry serves:
 * the parsing shared by its native:// handlers, as ../shared/hybrid-protocol.md lays it out.
 */
package tw.com.velrotro.hybrid;

import android.net.Uri;

final class NativeRequest {

    private NativeRequest() {
    }

    static boolean isUnder(String url, String host) {
        Uri uri = Uri.parse(url);
        return "native".equals(uri.getScheme()) && host.equals(uri.getHost());
    }

    /** The command's path without its leading slash; a URL under another host is refused. */
    static String command(Uri uri, String host) {
        if (!"native".equals(uri.getScheme()) || !host.equals(uri.getHost())) {
            throw new IllegalArgumentException("not a native://" + host + " request: " + uri);
        }
        String path = uri.getPath();
        return path == null ? "" : path.replaceFirst("^/", "");
    }

    static String required(Uri uri, String name) {
        String value = uri.getQueryParameter(name);
        if (value == null) {
            throw new IllegalArgumentException("missing parameter " + name + ": " + uri);
        }
        return value;
    }

    static String optional(Uri uri, String name) {
        String value = uri.getQueryParameter(name);
        return value == null ? "" : value;
    }

    static boolean bool(Uri uri, String name) {
        return Boolean.parseBoolean(uri.getQueryParameter(name));
    }

    static IllegalArgumentException unknown(Uri uri) {
        return new IllegalArgumentException("unknown command: " + uri);
    }
}
