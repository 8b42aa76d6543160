// Part of the stand-in for the Facebook SDK, whose servers cannot be reached here: answers the
// Graph paths the app calls from /facebook-stub.json. "[v2.8/]<person or me>/albums" gives the
// albums without their photos, "<album>/photos" that album's photos, "<id>" the person, album
// or photo, DELETE "me/permissions" revokes the grant; anything else, or a token that is not
// the current granted one, gives a FacebookRequestError.
package com.facebook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class GraphAnswers {

    static GraphResponse answer(AccessToken accessToken, String graphPath, HttpMethod method) {
        if (!AccessToken.isGranted(accessToken)) {
            return error(190, "Invalid OAuth access token", "Please log in again.");
        }
        try {
            JSONObject data = FacebookStubData.read();
            JSONObject person = data.getJSONObject("person");
            JSONArray albums = data.getJSONArray("albums");
            List<String> path = new ArrayList<>(Arrays.asList(graphPath.replaceAll("^/+|/+$", "").split("/+")));
            if (path.get(0).matches("v\\d+(\\.\\d+)?")) {
                path.remove(0);
            }
            if (path.get(0).equals("me")) {
                path.set(0, person.getString("id"));
            }
            String id = path.get(0);
            String edge = path.size() == 2 ? path.get(1) : null;
            boolean isPerson = id.equals(person.getString("id"));
            JSONObject album = album(albums, id);
            if (method == HttpMethod.DELETE) {
                if (isPerson && "permissions".equals(edge)) {
                    AccessToken.revokeCurrent();
                    return answer(new JSONObject().put("success", true));
                }
            } else if (path.size() == 1) {
                // Returns every stored field of the person, album or photo, while the Graph API
                // gives only the fields asked for or its defaults.
                JSONObject found = isPerson ? person : album != null ? withoutPhotos(album) : photo(albums, id);
                if (found != null) {
                    return answer(found);
                }
            } else if (isPerson && "albums".equals(edge)) {
                JSONArray list = new JSONArray();
                for (int i = 0; i < albums.length(); i++) {
                    list.put(withoutPhotos(albums.getJSONObject(i)));
                }
                return answer(new JSONObject().put("data", list));
            } else if (album != null && "photos".equals(edge)) {
                // All photos come back in one answer with no paging data, unlike Graph API edges,
                // which page their results.
                return answer(new JSONObject().put("data", album.getJSONArray("photos")));
            }
        } catch (JSONException e) {
            return error(1, e.getMessage(), "An unknown error occurred.");
        }
        return error(100, "Unknown path: " + graphPath, "The request could not be answered.");
    }

    private static JSONObject album(JSONArray albums, String id) throws JSONException {
        for (int i = 0; i < albums.length(); i++) {
            if (albums.getJSONObject(i).getString("id").equals(id)) {
                return albums.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject photo(JSONArray albums, String id) throws JSONException {
        for (int i = 0; i < albums.length(); i++) {
            JSONArray photos = albums.getJSONObject(i).getJSONArray("photos");
            for (int j = 0; j < photos.length(); j++) {
                if (photos.getJSONObject(j).getString("id").equals(id)) {
                    return photos.getJSONObject(j);
                }
            }
        }
        return null;
    }

    private static JSONObject withoutPhotos(JSONObject album) throws JSONException {
        JSONObject copy = new JSONObject(album.toString());
        copy.remove("photos");
        return copy;
    }

    private static GraphResponse answer(JSONObject json) {
        return new GraphResponse(json, null);
    }

    private static GraphResponse error(int code, String message, String userMessage) {
        return new GraphResponse(null, new FacebookRequestError(code, message, userMessage));
    }
}
