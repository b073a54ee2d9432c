package kr.co.sysavan.ssboard;

/**
 * Hears that the user closed the board page.
 */
public interface BoardListener {
    /**
     * Called on each dismissal, after the page's WebView has been destroyed.
     */
    void onClose();
}
