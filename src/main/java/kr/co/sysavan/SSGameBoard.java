/*
 * Opens a board web page through BoardLauncher, configured from game-supplied values plus the API
 * client's private key. The page's closing is reported back through the native
 * onSSGameBoardViewClose callback. setActivity and setQueueMessage must run before showBoardPage,
 * since the page opens on mAct and the close event goes through mQueueMessage. The launch itself
 * is posted to mHandler, so it runs on that Handler's thread rather than the caller's.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import kr.co.sysavan.ssboard.BoardConfig;
import kr.co.sysavan.ssboard.BoardLauncher;
import kr.co.sysavan.ssboard.BoardListener;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.SSApiClient;

public class SSGameBoard {
    public interface SSGameBoardQueueMessage extends CommonGLQueueMessage {
    }

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * first loads this class. handleMessage adds nothing, and the Handler is used only for post.
     */
    static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    private static Activity mAct = null;
    private static CommonGLQueueMessage mQueueMessage = null;
    /**
     * Forwards the close event through the queue, so the native callback runs wherever the queue
     * executes its Runnables rather than on the thread that called onClose.
     */
    private static BoardListener mBoardListener = new BoardListener() {
        @Override
        public void onClose() {
            mQueueMessage.run(new Runnable() {
                @Override
                public void run() {
                    onSSGameBoardViewClose();
                }
            });
        }
    };

    public static void setActivity(Activity activity) {
        mAct = activity;
    }

    public static void setQueueMessage(CommonGLQueueMessage queueMessage) {
        mQueueMessage = queueMessage;
    }

    public static void showBoardPage(String boardId, String userId, String nick, String title, boolean isFullScreen, String option1, String option2, String option3){
        String serverUrl = "https://board.studio.example";
        String privateKey = SSApiClient.getInstance().getPrivateKey();

        BoardConfig config = new BoardConfig();
        config.setServerUrl(serverUrl);
        config.setPrivateKey(privateKey);
        config.setPlayerName(nick);
        config.setBoardId(boardId);
        config.setUserId(userId);

        if (isFullScreen) config.setFullScreen();

        // Null or empty options and title are skipped, so the BoardConfig setters are only ever
        // called with non-empty strings.
        if (option1 != null && option1.length() > 0) {
            config.setOption1(option1);
        }
        if (option2 != null && option2.length() > 0) {
            config.setOption2(option2);
        }
        if (option3 != null && option3.length() > 0) {
            config.setOption3(option3);
        }
        if (title != null && title.length() > 0) {
            config.setTitle(title);
        }

        config.addOption("overview", "true");
        config.addOption("overwriteuseragent", "false");

        config.setListener(mBoardListener);

        // config is captured by the posted Runnable, so BoardLauncher.open reads it later on the
        // Handler's thread, after showBoardPage has returned.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                BoardLauncher.open(mAct, config);
            }
        });
    }

    public static native void onSSGameBoardViewClose();
}
