package unnamed;

/**
 * Events of the rate dialog and of the feedback prompt that follows a low rating.
 */
public interface RateListener {
    void logEvent(String category, String action, String label);

    void onDialogCancel(int code);

    void onRate();

    void onError(Exception e);

    void onDialogDismiss(int code);

    void onFeedback();

    void onFeedbackClose();
}
