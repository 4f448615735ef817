/*
 * Events a rating dialog reports: cancel, close, completion, item selection, error codes,
 * exceptions and sent feedback.
 */
package unnamed;

public interface RateDialogCallback {
    void onCancel();

    void onError(int errorCode);

    void onSendFeedback(String text, String six, String five);

    void onException(Throwable throwable);

    void onComplete();

    void onSelect(int selectItem);

    void onClose();
}
