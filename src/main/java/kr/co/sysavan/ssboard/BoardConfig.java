package kr.co.sysavan.ssboard;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the board page is opened with. Every value that is set goes to the page as a query
 * parameter of the server URL, in the order first set, under the keys board_id, user_id,
 * player_name, private_key, title, option1..3, and the added options under their own keys.
 */
public class BoardConfig {
    private String mServerUrl;
    /**
     * Insertion ordered, so the URL lists the parameters in the order first set. Setting a key
     * again keeps its old place.
     */
    private final Map<String, String> mParams = new LinkedHashMap<String, String>();
    private boolean mFullScreen = false;
    private BoardListener mListener;

    public void setServerUrl(String serverUrl) {
        // Must be set before buildUrl, which parses it.
        mServerUrl = serverUrl;
    }

    public void setBoardId(String boardId) {
        mParams.put("board_id", boardId);
    }

    public void setUserId(String userId) {
        mParams.put("user_id", userId);
    }

    public void setPlayerName(String playerName) {
        mParams.put("player_name", playerName);
    }

    public void setPrivateKey(String privateKey) {
        mParams.put("private_key", privateKey);
    }

    public void setTitle(String title) {
        mParams.put("title", title);
    }

    public void setOption1(String option) {
        mParams.put("option1", option);
    }

    public void setOption2(String option) {
        mParams.put("option2", option);
    }

    public void setOption3(String option) {
        mParams.put("option3", option);
    }

    public void addOption(String key, String value) {
        // A key that a setter also uses is shared with that setter: addOption("title", v) also
        // changes the dialog title.
        mParams.put(key, value);
    }

    /** Covers the whole screen, status bar included; otherwise the page opens in a dialog window. */
    public void setFullScreen() {
        mFullScreen = true;
    }

    public void setListener(BoardListener listener) {
        mListener = listener;
    }

    String getTitle() {
        return mParams.get("title");
    }

    boolean isFullScreen() {
        return mFullScreen;
    }

    BoardListener getListener() {
        return mListener;
    }

    /** The server URL with the values set (null ones left out) as query parameters. */
    String buildUrl() {
        // Parameters already in the server URL stay, and the set ones are appended after them,
        // encoded.
        Uri.Builder builder = Uri.parse(mServerUrl).buildUpon();
        for (Map.Entry<String, String> e : mParams.entrySet()) {
            // Setting a value to null drops it from the URL but keeps its place if it is set again
            // later.
            if (e.getValue() != null) {
                builder.appendQueryParameter(e.getKey(), e.getValue());
            }
        }
        return builder.build().toString();
    }
}
