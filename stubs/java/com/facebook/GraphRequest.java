// Stand-in for the Facebook SDK, whose servers cannot be reached here: a Graph call answered from
// /facebook-stub.json (see GraphAnswers); executeAsync posts the answer to the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
            HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    /** The stand-in answers with every field it holds, whatever "fields" asks for. */
    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                complete();
            }
        });
    }

    void complete() {
        GraphResponse response = GraphAnswers.answer(accessToken, graphPath, httpMethod);
        if (callback != null) {
            callback.onCompleted(response);
        }
    }
}
