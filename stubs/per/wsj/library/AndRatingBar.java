// Stand-in for AndRatingBar (per.wsj.library): a RatingBar that also reports rating changes to an OnRatingChangeListener.
package per.wsj.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

public class AndRatingBar extends RatingBar {
    private OnRatingBarChangeListener barListener;
    private OnRatingChangeListener changeListener;

    public interface OnRatingChangeListener {
        void onRatingChanged(AndRatingBar ratingBar, float rating, boolean fromUser);
    }

    public AndRatingBar(Context context) {
        this(context, null);
    }

    public AndRatingBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.ratingBarStyle);
    }

    public AndRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            if (barListener != null) barListener.onRatingChanged(bar, rating, fromUser);
            if (changeListener != null) changeListener.onRatingChanged(this, rating, fromUser);
        });
    }

    @Override
    public void setOnRatingBarChangeListener(OnRatingBarChangeListener listener) {
        barListener = listener;
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        changeListener = listener;
    }
}
