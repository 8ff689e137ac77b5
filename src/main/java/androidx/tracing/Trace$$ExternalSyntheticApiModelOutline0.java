/*
 * Wraps single platform API steps, three field writes on BitmapFactory.Options, one on EditorInfo
 * and four constructor calls, in static methods that keep no state, so callers reach each of these
 * APIs through one plain call.
 */
package androidx.tracing;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.session.MediaSessionManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.webkit.TracingConfig;

import java.util.Map;

/**
 * Outlined constructor calls and field writes for platform APIs that may be newer than the minimum SDK level.
 */
public final class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * Writes an output field that BitmapFactory decoding normally fills. The options object is
     * changed in place, and a null options argument throws NullPointerException.
     */
    public static void setOutConfig(BitmapFactory.Options options, Bitmap.Config config) {
        options.outConfig = config;
    }

    public static void setInPreferredColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    /**
     * Stores the array reference exactly as given.
     */
    public static void setContentMimeTypes(EditorInfo editorInfo, String[] contentMimeTypes) {
        editorInfo.contentMimeTypes = contentMimeTypes;
    }

    public static Notification.DecoratedMediaCustomViewStyle newDecoratedMediaCustomViewStyle() {
        return new Notification.DecoratedMediaCustomViewStyle();
    }

    public static void setOutColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.outColorSpace = colorSpace;
    }

    /**
     * Arguments pass to the constructor unchanged and in the same order, so any checks on them are
     * the platform's.
     */
    public static MediaSessionManager.RemoteUserInfo newRemoteUserInfo(String packageName, int pid, int uid) {
        return new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo newTouchDelegateInfo(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    /**
     * Each call returns a new builder, and nothing is cached between calls.
     */
    public static TracingConfig.Builder newTracingConfigBuilder() {
        return new TracingConfig.Builder();
    }
}
