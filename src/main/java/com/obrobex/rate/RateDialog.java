/*
 * Builds and shows a five-star rating dialog, then routes the user by the chosen rating: five
 * stars opens the store through PlayStoreOpener, while anything lower closes all queued dialogs
 * and opens FeedbackDialog. show inflates one of two layouts, wires the star and button listeners,
 * optionally registers the dialog with DialogQueue and starts the star animation after a delay.
 * The rating field is state shared by three parts. StarClickListener changes it on each star tap,
 * updateRatingViews redraws emoji, texts and button from it, and the button listener reads it.
 * Events and errors go to the optional RateListener.
 */
package com.obrobex.rate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obrobex.rate.view.StarAnimator;
import com.obrobex.rate.view.StarCheckView;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.RateConfig;
import unnamed.RateListener;

public class RateDialog {

    /**
     * These views are looked up in show, which must run before any star click reaches
     * StarClickListener or updateRatingViews.
     */
    private StarCheckView star1, star2, star3, star4, star5;
    private TextView tipText, resultTitle, resultTip;
    private ImageView emojiView;
    private TextView button;
    /**
     * 0 means no star selected, 1 to 5 otherwise; the button stays disabled while it is 0.
     */
    private int rating = 0;
    private Dialog dialog;
    private LinearLayout buttonBg;

    /**
     * Holds the stars in rating order, so select(rating - 1) targets the star that stands for that
     * rating in either layout.
     */
    private StarAnimator starAnimator;

    /**
     * Everything runs inside one try block, so a failure at any step goes to callback.onError and
     * the dialog may be left unbuilt or unshown. config.title is used as text and
     * config.rateButtonText as a string resource id. addQueue decides whether DialogQueue takes
     * charge of this dialog.
     */
    void show(final Context context, final RateConfig config, final RateListener callback, final boolean addQueue) {
        try {
            // When config.cancelable is set and either the default or the resource locale matches
            // isIndonesia, the method returns before any event is logged or anything is shown.
            if (config.cancelable && isIndonesia(context)) {
                return;
            }


            if (callback != null) {
                callback.logEvent("AppRate_new", "Show", "");
            }

            unnamed.RateDialog.Builder builder = new unnamed.RateDialog.Builder(context);
            View view;
            // The rtl layout is used only when showOnFirstLaunch is set and showOnLaunch is not;
            // the same condition reverses the star list below and selects the mirrored branch in
            // StarClickListener, so all three must change together.
            if (config.showOnFirstLaunch && !config.showOnLaunch) {
                view = LayoutInflater.from(context).inflate(R.layout.lib_rate_dialog_rtl, null);
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.lib_rate_dialog, null);
                // With the default layout, showOnFirstLaunch alone flips the hand image and the
                // shining view horizontally through a negative X scale.
                if (config.showOnFirstLaunch) {
                    ImageView imageView = view.findViewById(R.id.rate_hand);
                    imageView.setScaleX(-1f);
                    view.findViewById(R.id.lib_rate_shining_view).setScaleX(-1f);
                }
            }

            emojiView = view.findViewById(R.id.rate_emoji);
            tipText = view.findViewById(R.id.rate_tip);
            buttonBg = view.findViewById(R.id.lib_rate_button_bg);
            button = view.findViewById(R.id.lib_rate_button);

            resultTitle = view.findViewById(R.id.rate_result_title);
            resultTip = view.findViewById(R.id.rate_result_tip);

            // showOnExit switches to the dark background and recolors the three text views to
            // match it.
            if (config.showOnExit) {
                view.setBackgroundResource(R.drawable.lib_rate_dialog_bg_dark);

                tipText.setTextColor(ContextCompat.getColor(context, R.color.lib_rate_dialog_message_text_color_dark));
                resultTitle.setTextColor(ContextCompat.getColor(context, R.color.lib_rate_dialog_message_text_color_dark));
                resultTip.setTextColor(ContextCompat.getColor(context, R.color.lib_rate_dialog_message_text_color_dark));
            }

            // This initial state matches the rating 0 branch of updateRatingViews: neutral emoji,
            // prompt visible, result texts hidden but still taking space, button disabled at half
            // opacity.
            emojiView.setImageResource(R.drawable.lib_rate_emoji_star_0);
            tipText.setText(config.title);
            tipText.setVisibility(View.VISIBLE);

            resultTitle.setVisibility(View.INVISIBLE);
            resultTip.setVisibility(View.INVISIBLE);

            button.setEnabled(false);
            button.setAlpha(.5f);
            buttonBg.setAlpha(.5f);
            // toUpperCase without an argument uses the default locale.
            button.setText(context.getString(config.rateButtonText).toUpperCase());

            star1 = view.findViewById(R.id.rate_star_1);
            star2 = view.findViewById(R.id.rate_star_2);
            star3 = view.findViewById(R.id.rate_star_3);
            star4 = view.findViewById(R.id.rate_star_4);
            star5 = view.findViewById(R.id.rate_star_5);

            // One listener instance serves all five stars and tells them apart by view id.
            StarClickListener listener = new StarClickListener(config, callback);
            star1.setOnClickListener(listener);
            star2.setOnClickListener(listener);
            star3.setOnClickListener(listener);
            star4.setOnClickListener(listener);
            star5.setOnClickListener(listener);

            builder.setView(view);
            dialog = builder.create();
            // The dismiss listener set below also runs when a cancelled dialog goes away, so a
            // cancel reports both onDialogCancel and onDialogDismiss.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    //用户取消对话框
                    if (callback != null) {
                        callback.onDialogCancel(1);
                        callback.logEvent("AppRate_new", "Show", "cancel");
                    }
                    dialog.dismiss();
                }
            });
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Only rating 5 passes this test, so ratings 1 to 4 take the feedback path; 0
                    // does not reach here because the button is disabled while the rating is 0.
                    if (rating > 4) {
                        PlayStoreOpener.open(context, config);
                        if (callback != null) {
                            callback.onRate();
                            callback.logEvent("AppRate_new", "Like", "Review");
                        }
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    } else {
                        // dismissAll also drops the queue's instance, so later getInstance calls
                        // start a fresh queue.
                        DialogQueue.getInstance().dismissAll();
                        new FeedbackDialog().show(context, config, callback);
                    }
                }
            });

            // Runs whenever the dialog closes, whether through either button path or a cancel, and
            // reports onDialogDismiss(1).
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (callback != null) {
                        callback.onDialogDismiss(1);
                    }
                }
            });
            dialog.show();


            //调整Rate界面的位置
            int currentOrientation = context.getResources().getConfiguration().orientation;
            // In landscape the content is scrolled to the bottom; posting defers fullScroll until
            // after layout, and the runnable skips the scroll if the activity is already finishing
            // by then.
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                final ScrollView scrollView = view.findViewById(R.id.scrollView);
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (((Activity) context).isFinishing()) {
                            return;
                        }
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }

            // Registering with DialogQueue dismisses any dialog it still holds, so only this one
            // stays tracked.
            if (addQueue) {
                DialogQueue.getInstance().show(dialog, 1);
            }

            //设置星星数组
            ArrayList<StarCheckView> stars = new ArrayList<>();
            // The list order must follow the rating each star stands for: in the rtl layout star5
            // means rating 1, so for rating 1 select(0) hits star5, while in the default layout it
            // hits star1.
            if (config.showOnFirstLaunch && !config.showOnLaunch) {
                stars.add(star5);
                stars.add(star4);
                stars.add(star3);
                stars.add(star2);
                stars.add(star1);
            } else {
                stars.add(star1);
                stars.add(star2);
                stars.add(star3);
                stars.add(star4);
                stars.add(star5);
            }
            starAnimator = new StarAnimator(stars);

            // StarAnimator is created before this runnable is queued, so both the delayed start
            // 1200 ms later and any earlier star tap find it set.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    starAnimator.start();
                }
            }, 1200);
        } catch (Exception e) {
            // Any exception from building or showing lands here, and the dialog is left in
            // whatever state it had reached.
            if (callback != null) {
                callback.onError(e);
            }
            e.printStackTrace();
        }
    }

    /**
     * A tap either sets the rating to that star's value and checks exactly the stars up to it, or,
     * when the tapped star matches the current rating, lowers the rating by one and unchecks only
     * that star. modifyRating is true only when the rating leaves 0.
     */
    private class StarClickListener implements View.OnClickListener {

        RateConfig config;
        RateListener callback;

        public StarClickListener(RateConfig config, RateListener callback) {
            this.config = config;
            this.callback = callback;
        }

        @Override
        public void onClick(View v) {
            int clickId = v.getId();
            // In the mirrored layout star1 stands for 5 and star5 for 1, so checked stars run from
            // star5 toward star1. Example: with rating 0, tapping star3 sets rating 3 and checks
            // star3, star4 and star5.
            if (config.showOnFirstLaunch && !config.showOnLaunch) {
                if (clickId == R.id.rate_star_1) {
                    boolean modifyRating = false;
                    // Tapping the star that equals the current rating steps down by one: at 5,
                    // tapping star1 gives 4 and unchecks star1 only, leaving star2 to star5
                    // checked.
                    if (rating == 5) {
                        rating = 4;
                        star1.setCheck(false);
                    } else {
                        modifyRating = rating == 0;
                        rating = 5;
                        star1.setCheck(true);
                        star2.setCheck(true);
                        star3.setCheck(true);
                        star4.setCheck(true);
                        star5.setCheck(true);
                    }
                    updateRatingViews(v.getContext(), config, modifyRating, callback);
                } else if (clickId == R.id.rate_star_2) {
                    boolean modifyRating = false;
                    if (rating == 4) {
                        rating = 3;
                        star2.setCheck(false);
                    } else {
                        modifyRating = rating == 0;
                        rating = 4;
                        star1.setCheck(false);
                        star2.setCheck(true);
                        star3.setCheck(true);
                        star4.setCheck(true);
                        star5.setCheck(true);
                    }
                    updateRatingViews(v.getContext(), config, modifyRating, callback);
                } else if (clickId == R.id.rate_star_3) {
                    boolean modifyRating = false;
                    if (rating == 3) {
                        rating = 2;
                        star3.setCheck(false);
                    } else {
                        modifyRating = rating == 0;
                        rating = 3;
                        star1.setCheck(false);
                        star2.setCheck(false);
                        star3.setCheck(true);
                        star4.setCheck(true);
                        star5.setCheck(true);
                    }
                    updateRatingViews(v.getContext(), config, modifyRating, callback);
                } else if (clickId == R.id.rate_star_4) {
                    boolean modifyRating = false;
                    if (rating == 2) {
                        rating = 1;
                        star4.setCheck(false);
                    } else {
                        modifyRating = rating == 0;
                        rating = 2;
                        star1.setCheck(false);
                        star2.setCheck(false);
                        star3.setCheck(false);
                        star4.setCheck(true);
                        star5.setCheck(true);
                    }
                    updateRatingViews(v.getContext(), config, modifyRating, callback);
                } else if (clickId == R.id.rate_star_5) {
                    boolean modifyRating = false;
                    if (rating == 1) {
                        rating = 0;
                        star5.setCheck(false);
                    } else {
                        modifyRating = rating == 0;
                        rating = 1;
                        star1.setCheck(false);
                        star2.setCheck(false);
                        star3.setCheck(false);
                        star4.setCheck(false);
                        star5.setCheck(true);
                    }
                    updateRatingViews(v.getContext(), config, modifyRating, callback);
                }
            } else {
                // In the default layout star N stands for rating N. Example: with rating 2,
                // tapping star4 sets rating 4, checks star1 to star4 and unchecks star5; tapping
                // star4 again gives 3 with star1 to star3 still checked.
                if (clickId == R.id.rate_star_1) {
                    boolean modifyRating = false;
                    // At rating 1 a second tap on star1 returns to 0, which makes
                    // updateRatingViews restore the initial prompt and disable the button.
                    if (rating == 1) {
                        rating = 0;
                        star1.setCheck(false);
                    } else {
                        modifyRating = rating == 0;
                        rating = 1;
                        star1.setCheck(true);
                        star2.setCheck(false);
                        star3.setCheck(false);
                        star4.setCheck(false);
                        star5.setCheck(false);
                    }
                    updateRatingViews(v.getContext(), config, modifyRating, callback);
                } else if (clickId == R.id.rate_star_2) {
                    boolean modifyRating = false;
                    if (rating == 2) {
                        rating = 1;
                        star2.setCheck(false);
                    } else {
                        modifyRating = rating == 0;
                        rating = 2;
                        star1.setCheck(true);
                        star2.setCheck(true);
                        star3.setCheck(false);
                        star4.setCheck(false);
                        star5.setCheck(false);
                    }
                    updateRatingViews(v.getContext(), config, modifyRating, callback);
                } else if (clickId == R.id.rate_star_3) {
                    boolean modifyRating = false;
                    if (rating == 3) {
                        rating = 2;
                        star3.setCheck(false);
                    } else {
                        modifyRating = rating == 0;
                        rating = 3;
                        star1.setCheck(true);
                        star2.setCheck(true);
                        star3.setCheck(true);
                        star4.setCheck(false);
                        star5.setCheck(false);
                    }
                    updateRatingViews(v.getContext(), config, modifyRating, callback);
                } else if (clickId == R.id.rate_star_4) {
                    boolean modifyRating = false;
                    if (rating == 4) {
                        rating = 3;
                        star4.setCheck(false);
                    } else {
                        modifyRating = rating == 0;
                        rating = 4;
                        star1.setCheck(true);
                        star2.setCheck(true);
                        star3.setCheck(true);
                        star4.setCheck(true);
                        star5.setCheck(false);
                    }
                    updateRatingViews(v.getContext(), config, modifyRating, callback);
                } else if (clickId == R.id.rate_star_5) {
                    boolean modifyRating = false;
                    if (rating == 5) {
                        rating = 4;
                        star5.setCheck(false);
                    } else {
                        modifyRating = rating == 0;
                        rating = 5;
                        star1.setCheck(true);
                        star2.setCheck(true);
                        star3.setCheck(true);
                        star4.setCheck(true);
                        star5.setCheck(true);
                    }
                    updateRatingViews(v.getContext(), config, modifyRating, callback);
                }
            }
        }
    }

    /**
     * Maps the rating to an emoji, result texts and a button label, then shows them; the defaults
     * set here are the values used for rating 0.
     */
    private void updateRatingViews(final Context context, RateConfig config, final boolean modifyRating, RateListener callback) {
        int buttonTextResId = R.string.lib_rate_btn_rate;
        int resultTitleResId = R.string.lib_rate_like_you;
        int resultTipResId = R.string.lib_rate_thanks_feedback;
        int emojiResId = R.drawable.lib_rate_emoji_star_0;

        // Ratings 1 to 3 share the oh-no title and feedback prompt, while 4 and 5 share the
        // like-you title; only 5 labels the button with config.marketButtonText, matching the
        // button listener that opens the store only for 5.
        if (rating != 0) {
            switch (rating) {
                case 1:
                    // The animator index is the rating minus one, following the star list order
                    // built in show.
                    starAnimator.select(0);
                    emojiResId = R.drawable.lib_rate_emoji_star_1;
                    buttonTextResId = R.string.lib_rate_btn_rate;
                    resultTitleResId = R.string.lib_rate_oh_no;
                    resultTipResId = R.string.lib_rate_leave_feedback;
                    break;
                case 2:
                    starAnimator.select(1);
                    emojiResId = R.drawable.lib_rate_emoji_star_2;
                    buttonTextResId = R.string.lib_rate_btn_rate;
                    resultTitleResId = R.string.lib_rate_oh_no;
                    resultTipResId = R.string.lib_rate_leave_feedback;
                    break;
                case 3:
                    starAnimator.select(2);
                    emojiResId = R.drawable.lib_rate_emoji_star_3;
                    buttonTextResId = R.string.lib_rate_btn_rate;
                    resultTitleResId = R.string.lib_rate_oh_no;
                    resultTipResId = R.string.lib_rate_leave_feedback;

                    break;
                case 4:
                    starAnimator.select(3);
                    emojiResId = R.drawable.lib_rate_emoji_star_4;
                    buttonTextResId = R.string.lib_rate_btn_rate;
                    resultTitleResId = R.string.lib_rate_like_you;
                    resultTipResId = R.string.lib_rate_thanks_feedback;
                    break;
                case 5:
                    starAnimator.select(4);
                    emojiResId = R.drawable.lib_rate_emoji_star_5;
                    buttonTextResId = config.marketButtonText;
                    resultTitleResId = R.string.lib_rate_like_you;
                    resultTipResId = R.string.lib_rate_thanks_feedback;
                    break;
            }
            // Result texts replace the prompt and the button becomes tappable at full opacity; the
            // else branch undoes each of these when the rating returns to 0.
            animateEmoji(emojiResId);
            tipText.setVisibility(View.INVISIBLE);
            resultTitle.setVisibility(View.VISIBLE);
            resultTip.setVisibility(View.VISIBLE);
            resultTitle.setText(resultTitleResId);
            resultTip.setText(resultTipResId);

            button.setText(buttonTextResId);
            button.setEnabled(true);
            button.setAlpha(1f);
            buttonBg.setAlpha(1f);

            if (config.showFeedback) {
                if (rating <= 4) {
                }
            }
        } else {
            // no star selected: back to the initial state
            animateEmoji(emojiResId);
            tipText.setVisibility(View.VISIBLE);
            resultTitle.setVisibility(View.INVISIBLE);
            resultTip.setVisibility(View.INVISIBLE);

            button.setEnabled(false);
            button.setAlpha(.5f);
            buttonBg.setAlpha(.5f);
        }
    }

    /**
     * Shrinks and fades the emoji to 0.2 over 120 ms, swaps the image once that ends, then grows
     * it back to full size over another 120 ms; a null emojiView skips the whole effect, including
     * the image change.
     */
    private void animateEmoji(final int emojiResId) {
        if (emojiView != null) {
            // setListener stays attached to the view's animator, so the scale-up started inside
            // onAnimationEnd clears it before starting.
            emojiView.animate().scaleX(0.2f).scaleY(0.2f).alpha(0.2f).setDuration(120).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    try {
                        // If setImageResource throws, the exception is only printed and the
                        // grow-back step is skipped.
                        emojiView.setImageResource(emojiResId);
                        emojiView.animate().setListener(null).scaleX(1f).scaleY(1f).alpha(1f).setDuration(120);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * 去掉印度尼西亚市场
     */
    private boolean isIndonesia(Context context) {
        // The default locale is checked first; the resource configuration locale is consulted only
        // when that does not match, and a null configuration counts as no match.
        if (isIndonesia(Locale.getDefault())) {
            return true;
        }

        Configuration configuration = context.getResources().getConfiguration();
        if (configuration != null) {
            if (isIndonesia(configuration.locale)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches when the country code equals ID in any case, or when the lowercased language code
     * starts with in; a null locale or any exception yields false. Example: a locale with language
     * in and country US matches on language alone.
     */
    private boolean isIndonesia(Locale locale) {
        try {
            if (locale != null) {
                String country = locale.getCountry();
                String language = locale.getLanguage();

                if (!TextUtils.isEmpty(country) && country.equalsIgnoreCase("ID")) {
                    return true;
                }
                return !TextUtils.isEmpty(language) && language.toLowerCase().startsWith("in");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
