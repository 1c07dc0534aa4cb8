/*
 * Stand-in for the Facebook SDK's Graph API request. Only the "me" request exists: it answers the
 * user id that the access token was given for, as "id", on the main thread. A token without a
 * user id gets an error in place of the profile.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /** The "me" request answers the id whatever fields are asked for. */
    public void setParameters(Bundle parameters) {
    }

    public static void executeBatchAsync(final GraphRequest... requests) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (GraphRequest request : requests) {
                    request.execute();
                }
            }
        });
    }

    private void execute() {
        if (TextUtils.isEmpty(accessToken.getUserId())) {
            callback.onCompleted(null, new GraphResponse(new FacebookRequestError(190, "Invalid OAuth access token")));
            return;
        }
        try {
            JSONObject me = new JSONObject();
            me.put("id", accessToken.getUserId());
            callback.onCompleted(me, new GraphResponse(null));
        } catch (JSONException e) {
            callback.onCompleted(null, new GraphResponse(new FacebookRequestError(-1, e.getMessage())));
        }
    }
}
