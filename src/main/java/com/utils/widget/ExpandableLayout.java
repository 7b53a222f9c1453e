/*
 * Wraps an ExpandableTextView from an inflated layout with a "view more" toggle, copy on long
 * press, and a callback for plain taps. Every constructor runs initView, which inflates the layout
 * into this view, wires the long-press copy and the toggle, and shows the toggle only when the
 * text runs past four lines. Callers then set content through setText or setTextWithTitle, and
 * setTextWithTitle also installs the touch listener that forwards plain taps to the registered
 * OnTextClickListener. The shared longClicked flag links the long-press and touch listeners so
 * that a long press does not also count as a tap. setIsPush affects only text set after it is
 * called.
 */
package com.utils.widget;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.utils.DensityUtils;

public class ExpandableLayout extends LinearLayout {

    /**
     * Inner text view found in the inflated layout; every text setter writes to it.
     */
    ExpandableTextView textView;

    Context context;

    String text = "";
    /**
     * Root returned by inflate with this as parent, so it is this layout itself; the toggle views
     * are looked up through it.
     */
    View container;

    /**
     * Selects which arrow and label the toggle shows; false (collapsed) at start and flipped after
     * each toggle click.
     */
    boolean expanded;

    /**
     * Set by the long-press handler and cleared on each ACTION_DOWN, so the touch listener skips
     * the tap callback on the ACTION_UP that ends a long press.
     */
    private boolean longClicked;

    /**
     * When true, setText switches to 14dp text and wrap-content RelativeLayout params with zero
     * top margin.
     */
    private boolean isPush;


    /**
     * Each constructor stores the context before initView, which needs it to inflate the layout
     * and later to read strings.
     */
    public ExpandableLayout(Context context) {
        super(context);
        this.context = context;
        initView();
    }


    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public ExpandableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }


    /**
     * Finds all URLs in the input; matches that start with "www" get an "http://" prefix.
     */
    public static List<String> extractUrls(String input) {
        List<String> result = new ArrayList<>();
        String regex = "((http|https)://|www)(([a-zA-Z0-9\\._-]+\\.[a-zA-Z]{2,6})|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}))(:[0-9]{1,4})*(/[a-zA-Z0-9\\&%_\\./-~-]*)?";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(input);
        while (matcher.find()) {
            int flag_www = matcher.group().indexOf("www");
            if (flag_www == 0) {
                result.add("http://" + matcher.group());
            } else {
                result.add(matcher.group());
            }
        }
        return result;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void initView() {
        // Inflating with this as parent attaches the layout's views under this LinearLayout.
        container = inflate(context, com.calberio.ai.R.layout.expandable_text_layout, this);
        textView = container.findViewById(com.calberio.ai.R.id.expandText);
        // Copies the whole displayed text, including any title prefix, as plain text and shows a
        // toast; returning true consumes the event, and longClicked is set even when nothing is
        // copied.
        textView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                longClicked = true;
                ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                String content = textView.getText().toString();
                if (cm != null && !TextUtils.isEmpty(content)) {
                    cm.setPrimaryClip(ClipData.newPlainText("message", content));
                    ToastUtils.show(getContext().getResources().getString(com.calberio.ai.R.string.copy_success_tip));
                }
                return true;

            }
        });
        // setExpandable switches the inner view between its collapsed and expanded line limits on
        // each call, whatever its argument; expanded tracks the same state here for the arrow and
        // label.
        container.findViewById(com.calberio.ai.R.id.view_more).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                textView.setExpandable(true);
                // expanded still holds the state from before this click, so true means the text is
                // collapsing and the down arrow with the spread label is shown.
                if (expanded) {
                    container.findViewById(com.calberio.ai.R.id.view_arrow).setBackgroundResource(com.calberio.ai.R.drawable.icon_read_more_down);
                    // This local shadows the field and refers to the toggle's label, not the
                    // expandable text.
                    TextView textView = container.findViewById(com.calberio.ai.R.id.text_more);
                    textView.setText(context.getString(com.calberio.ai.R.string.desc_spread));
                } else {
                    container.findViewById(com.calberio.ai.R.id.view_arrow).setBackgroundResource(com.calberio.ai.R.drawable.icon_read_more_up);
                    TextView textView = container.findViewById(com.calberio.ai.R.id.text_more);
                    textView.setText(context.getString(com.calberio.ai.R.string.desc_shrinkup));

                }
                expanded = !expanded;

            }
        });

        // A text view that has no layout yet reports 0 lines, so the check moves to a listener
        // that reruns after every layout; more than four lines shows the toggle, matching the
        // inner view's collapsed limit, and INVISIBLE keeps its space reserved.
        if (textView.getLineCount() == 0) {
            textView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int lineCount = textView.getLineCount();
                    if (lineCount > 4) {
                        container.findViewById(com.calberio.ai.R.id.view_more).setVisibility(View.VISIBLE);
                    } else {
                        container.findViewById(com.calberio.ai.R.id.view_more).setVisibility(View.INVISIBLE);
                    }
                }
            });
        } else {
            if (textView.getLineCount() > 4) {
                container.findViewById(com.calberio.ai.R.id.view_more).setVisibility(View.VISIBLE);
            } else {
                container.findViewById(com.calberio.ai.R.id.view_more).setVisibility(View.INVISIBLE);
            }

        }
    }

    /**
     * Installs the tap listener and applies sizing through setText, then, if a title is given,
     * replaces the text with title, newline, content. The title part gets an absolute size from
     * dpToPx(10) and a fixed color; for title "Tip" and content "Hi" the text is "Tip\nHi" with
     * both spans over indices 0 to 3.
     */
    public void setTextWithTitle(String content, String title) {
        bindTouchListener();
        setText(content);
        if (!TextUtils.isEmpty(title)) {
            SpannableString spannableString = new SpannableString(title + "\n" + content);
            spannableString.setSpan(new AbsoluteSizeSpan(DensityUtils.dpToPx(getContext(), 10)), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#646464")), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannableString);
        }

    }

    /**
     * Parses the HTML into the given view, then rebuilds the text so that only its link ranges
     * keep a span, each now a UrlClickSpan holding the link target. Other HTML styling is dropped
     * by clearSpans, and LinkMovementMethod lets taps reach the clickable spans.
     */
    public void setHtmlText(String content, TextView contentView) {

        contentView.setText((Spannable) Html.fromHtml(content));
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence charSequence = contentView.getText();
        if (charSequence instanceof Spannable) {
            int end = charSequence.length();
            Spannable spannableString = (Spannable) contentView.getText();
            URLSpan[] oldUrls = spannableString.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder stylesBuilder = new SpannableStringBuilder(charSequence);
            stylesBuilder.clearSpans(); // should clear old spans
            for (URLSpan url : oldUrls) {
                UrlClickSpan newUrl = new UrlClickSpan(url.getURL());
                // Offsets come from the parsed text, whose characters match the builder's, so each
                // range carries over unchanged.
                int span_start = spannableString.getSpanStart(url);
                int span_end = spannableString.getSpanEnd(url);
                stylesBuilder.setSpan(newUrl, span_start, span_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            contentView.setText(stylesBuilder);
        }
        invalidate();

    }

    @SuppressLint("ClickableViewAccessibility")
    public void bindTouchListener() {
        // Each call replaces the previous listener. Every touch goes to LinkMovementMethod first
        // so that link spans get their clicks. When it does not handle an ACTION_UP and no long
        // press happened since the last ACTION_DOWN, the tap goes to listener and is consumed;
        // other events return false, so the view's own handling, including long-click detection,
        // still runs.
        textView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                TextView widget = (TextView) v;
                CharSequence text = widget.getText();
                Spannable stext;
                if (text instanceof Spannable) {
                    stext = (Spannable) text;
                } else {
                    // Plain text is wrapped so that LinkMovementMethod receives a Spannable either
                    // way.
                    stext = SpannableString.valueOf(text);
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    longClicked = false;
                }
                if (!LinkMovementMethod.getInstance().onTouchEvent(widget, stext, event)) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (!longClicked) {
                            if (listener != null) {
                                listener.onClick(v);
                            }
                        }
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Clickable span carrying a link target; setHtmlText places one over each HTML link range, and
     * a tap prints the target to standard output.
     */
    private class UrlClickSpan extends ClickableSpan {

        private String url;

        UrlClickSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            System.out.println("===" + url);
        }
    }

    public ExpandableTextView getTextView() {
        return textView;
    }

    public void setIsPush(boolean isPush) {
        this.isPush = isPush;
    }

    /**
     * Callback for a plain tap on the text, fired from the touch listener installed by
     * bindTouchListener.
     */
    public interface OnTextClickListener {
        void onClick(View view);
    }

    /**
     * Null until set, and while it is null taps are ignored.
     */
    OnTextClickListener listener;

    public void setOnTextClickLisenter(OnTextClickListener listener) {
        this.listener = listener;
    }

    /**
     * The one-argument setTextSize uses scaled pixels, so the text is 16sp; in push mode this is
     * then overridden with 14dp and new wrap-content params with no top margin.
     */
    public void setText(String text) {
        textView.setText(text);
        textView.setTextSize(16);
        if (isPush) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = 0;
            textView.setLayoutParams(params);
        }
    }

    /**
     * Same sizing as the String overload, while keeping the spans of the given text.
     */
    public void setText(Spanned text) {
        textView.setText(text);
        textView.setTextSize(16);
        if (isPush) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = 0;
            textView.setLayoutParams(params);
        }
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setTextGravity(int gravity) {
        if (textView != null)
            textView.setGravity(gravity);
    }
}
