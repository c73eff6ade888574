/*
 * Static helpers that create a picture-in-picture parameter builder and ask a PlayerActivity to
 * enter picture-in-picture with given parameters, returning the platform's answer.
 */
package pl.cyroza.tv;

import android.app.PictureInPictureParams;

public final class PictureInPictureCalls {
    public static PictureInPictureParams.Builder newBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static void warmUp() {
    }

    public static boolean enterPictureInPicture(PlayerActivity activity, PictureInPictureParams params) {
        return activity.enterPictureInPictureMode(params);
    }
}
