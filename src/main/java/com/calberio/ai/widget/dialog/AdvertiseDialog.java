/*
 * Shows a full-window, swipeable carousel of advertisement images as a dialog for one of eight
 * placement types. A caller creates it with a type, may set a click listener, and then calls
 * showAdIfNeeded. That method checks and clears the app-wide advertiseBean flag for the type,
 * reads the matching list from stored base data and filters it for user type 2, then posts the
 * show to the calling thread's Handler. Showing runs onCreate, which builds the carousel from the
 * adverts already loaded, so adverts must be filled before show. Changing the selected page
 * redraws the dot indicator, and a tap on an item either notifies the listener or hands the item
 * to a shared click handler.
 */
package com.calberio.ai.widget.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.model.CommonEventUtil;
import com.model.RequestParams;
import com.model.AppPreferenceStore;

import github.hellocsl.layoutmanager.gallery.GalleryLayoutManager;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;

import com.utils.DensityUtils;

public class AdvertiseDialog extends AlertDialog {
    private RecyclerView recyclerView;
    private AdAdapter adapter;
    private float cornerRadius;
    private int indicatorMargin;
    /**
     * Items to display; null until showAdIfNeeded loads a non-empty list. initViews reads it to
     * feed the adapter, and updateIndicator reads it to count dots.
     */
    private JSONArray adverts;
    private LinearLayout indicatorLayout;
    private Context context;
    /**
     * One of the TYPE_ constants. It selects the app flag, the key into advertising_list (its
     * decimal string), and whether taps go to the listener (TYPE_REGISTER) or to the shared click
     * handler.
     */
    private int adType;
    /**
     * Placement types; each value is also the key of its list in advertising_list, e.g.
     * TYPE_SHOP_CART looks up "3".
     */
    public static final int
            TYPE_COMMUNITY = 1,
            TYPE_PLAZA = 2,
            TYPE_SHOP_CART = 3,
            TYPE_GROWTH = 4,
            TYPE_SCHOOL_SERVICE = 5,
            TYPE_REGISTER = 6,
            TYPE_PAYMENT = 7,
            TYPE_PAYMENT_SERVICE = 8;
    /**
     * Receives the tapped position; only TYPE_REGISTER dialogs call it, from item taps and from
     * the close path with position 0.
     */
    public interface OnAdClickListener{void onAdClick(int position);}
    private OnAdClickListener adListener;
    private ImageView closeButton;

    /**
     * The layout is inflated here rather than in onCreate, so contentView exists before the first
     * show; onCreate only attaches it.
     */
    public AdvertiseDialog(Context context, int adType) {
        super(context);
        this.context = context;
        this.adType = adType;
        contentView = View.inflate(context, R.layout.layout_advertise_dialog, null);
    }

    /**
     * Cleared by showAdIfNeeded, after which taps on the backdrop no longer dismiss the dialog.
     */
    private boolean dismissible = true;
    private View contentView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Attaches the pre-inflated view so it fills the window in both directions; initViews
        // looks up children through this view, so this step must come first.
        setContentView(contentView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        initDimensions();
        initViews();
    }

    private void initDimensions(){
        // Converts dp to pixels for the current display density.
        this.cornerRadius = DensityUtils.dp2px(context, 25.0F);
        this.indicatorMargin = DensityUtils.dp2px(context, 2.0F);
    }


    private void initViews(){
        closeButton = contentView.findViewById(R.id.close_btn);
        // Register dialogs hide the close button.
        if (adType == TYPE_REGISTER) closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For register dialogs the close path reports position 0 to the listener before
                // dismissing; other types only dismiss.
                if (adType == TYPE_REGISTER) if (adListener != null) adListener.onAdClick(0);
                dismiss();
            }
        });
        indicatorLayout = contentView.findViewById(R.id.circleIndicator);
        recyclerView = contentView.findViewById(R.id.recycler_hor_view);
        // Horizontal gallery layout whose canScrollHorizontally is overridden to always return
        // true.
        GalleryLayoutManager layoutManager = new GalleryLayoutManager(RecyclerView.HORIZONTAL) {
            @Override
            public boolean canScrollHorizontally() {
                return true;
            }
        };
        layoutManager.attach(recyclerView);
        layoutManager.setItemTransformer(new GalleryLayoutManager.ItemTransformer() {
            @Override public void transformItem(GalleryLayoutManager manager, View item, float position) {
                // Items shrink by 12% per unit of distance from the center: the centered item
                // (position 0) keeps scale 1, and its neighbours (position ±1) are drawn at 0.88.
                float scale = 1 - 0.12f * Math.abs(position);
                float alpha = 1 - Math.abs(position);
                item.setScaleX(scale);
                item.setScaleY(scale);
            }
        });

        // Each time a new item becomes the selection, the dots are rebuilt to highlight it.
        layoutManager.setOnItemSelectedListener(new GalleryLayoutManager.OnItemSelectedListener() {
            @Override public void onItemSelected(RecyclerView recyclerView, View item, int position) {
                updateIndicator(position);
            }
        });
        adapter = new AdAdapter();
        recyclerView.setAdapter(adapter);
        // Hands over whatever adverts holds now; showAdIfNeeded fills it before calling show, and
        // show is what runs this onCreate path.
        adapter.setAdverts(adverts);
        // Lowers the maximum fling velocity to 2500, so flings travel a shorter distance.
        setFlingVelocity(recyclerView, 2500);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Backdrop taps dismiss only while dismissible is true; showAdIfNeeded turns it
                // off.
                if (dismissible) dismiss();
            }
        });
    }

    /**
     * Writes RecyclerView's private mMaxFlingVelocity field by reflection. getDeclaredField looks
     * only at the exact runtime class. Any exception is printed and ignored, which leaves the
     * limit unchanged.
     */
    public static void setFlingVelocity(RecyclerView recyclerView, int velocity) {
        try {
            Field field = recyclerView.getClass().getDeclaredField("mMaxFlingVelocity");
            field.setAccessible(true);
            field.set(recyclerView, velocity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateIndicator(int selected){
        indicatorLayout.removeAllViews();
        // Dots are removed first and are drawn only for two or more adverts, so a single advert
        // shows none. With 3 adverts and selected 1, for example, the row reads off, on, off.
        if (adverts == null || adverts.length() < 2) return;
        for(int i = 0 ; i < adverts.length() ; i ++){
            ImageView indicatorImg = new ImageView(context);
            indicatorImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams indicatorParams;
            if(i == selected){
                // The selected dot keeps its image's natural width at a height of 4 dp; the other
                // dots are fixed 4 × 4 dp squares.
                indicatorParams = new LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, DensityUtils.dp2px(context, 4.0F));
                indicatorImg.setImageResource(R.drawable.banner_dot_on);
            }
            else{
                indicatorParams = new LinearLayout.LayoutParams(DensityUtils.dp2px(context, 4.0F), DensityUtils.dp2px(context, 4.0F));
                indicatorImg.setImageResource(R.drawable.banner_dot_off);
            }
            // 2 dp on each side gives 4 dp between adjacent dots.
            indicatorParams.leftMargin = DensityUtils.dp2px(context, 2.0F);
            indicatorParams.rightMargin = DensityUtils.dp2px(context, 2.0F);
            indicatorLayout.addView(indicatorImg, indicatorParams);
        }
    }

    /**
     * Binds the JSON advert objects to item views, using the array reference passed to setAdverts.
     */
    private class AdAdapter extends RecyclerView.Adapter<AdAdapter.AdViewHolder> {

        private JSONArray adverts;

        private void setAdverts(JSONArray adverts) {
            this.adverts = adverts;
            notifyDataSetChanged();
        }

        public JSONArray getAdverts() {
            return adverts;
        }

        @Override
        public void onBindViewHolder(@NonNull AdViewHolder holder, int position) {
            // Each item reads popUpImage as the image source that Glide loads and title as the
            // caption.
            JSONObject item = adverts.optJSONObject(position);
            Glide.with(context).load(item.optString("popUpImage")).into(holder.imageView);
            holder.titleView.setText(item.optString("title"));
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Register dialogs report the position and stay open. Other types pass the
                    // item to CommonEventUtil.handleDataClick and dismiss only when it returns
                    // true.
                    if (adType == TYPE_REGISTER) {
                        if (adListener!=null) adListener.onAdClick(position);
                    }
                    else if (CommonEventUtil.handleDataClick(item, context, false)) dismiss();
                }
            });
        }

        @NonNull
        @Override
        public AdViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_advertise_item, parent, false);
            // Every item gets a fixed width of 280 dp, the full parent height and centered
            // gravity, whatever the screen width.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            int adWidth;
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            params.gravity = Gravity.CENTER;
            adWidth = DensityUtils.dp2px(context, 280.0F);
            params.width = adWidth;
            view.setLayoutParams(params);
            return new AdViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // Zero before setAdverts runs or when it is given null, so an empty dialog binds
            // nothing.
            return adverts != null ? adverts.length() : 0;
        }

        /**
         * Caches lookups of the item layout's views so that binding avoids repeated findViewById
         * calls.
         */
        class AdViewHolder extends RecyclerView.ViewHolder{
            public RelativeLayout contentLayout;
            public TextView button;
            public TextView titleView;
            public ImageView imageView;

            public AdViewHolder(View itemView) {
                super(itemView);
                contentLayout = itemView.findViewById(R.id.content_layout);
                button = itemView.findViewById(R.id.adv_btn);
                titleView = itemView.findViewById(R.id.adv_title);
                imageView = itemView.findViewById(R.id.adv_img);
            }
        }
    }

    public void setAdListener(OnAdClickListener listener){this.adListener = listener;}

    /**
     * Decides from the app-wide advertiseBean flag for adType whether to show. It does nothing
     * when context is null, when the flag is off, or when no adverts remain after lookup and
     * filtering.
     */
    public void showAdIfNeeded(){
        if (context == null) return;
        // This is set before any check, so even when nothing is shown, this instance no longer
        // dismisses on backdrop taps.
        dismissible = false;
        boolean showAd = false;
        switch (adType){
            case TYPE_COMMUNITY:
                showAd = CalberioApp.advertiseBean.Comunity_Index;
                break;
            case TYPE_PLAZA:
                showAd = CalberioApp.advertiseBean.Plaza_Index;
                break;
            case TYPE_SHOP_CART:
                showAd = CalberioApp.advertiseBean.Shop_Cart;
                break;
            case TYPE_GROWTH:
                showAd = CalberioApp.advertiseBean.Growth;
                break;
            case TYPE_SCHOOL_SERVICE:
                showAd = CalberioApp.advertiseBean.School_Service;
                break;
            case TYPE_REGISTER:
                showAd = CalberioApp.advertiseBean.Register;
                break;
            case TYPE_PAYMENT:
                showAd = CalberioApp.advertiseBean.Payment;
                break;
            case TYPE_PAYMENT_SERVICE:
                showAd = CalberioApp.advertiseBean.Payment_Service;
                break;
        }
        // The flag is consumed before the advert list is read, so a type whose list turns out
        // empty is still switched off. TYPE_REGISTER has no case here and falls to default, which
        // leaves its flag as it was.
        if (showAd) {
            switch (adType) {
                case TYPE_COMMUNITY:
                    CalberioApp.advertiseBean.setComunity_Index(false);
                    break;
                case TYPE_PLAZA:
                    CalberioApp.advertiseBean.setPlaza_Index(false);
                    break;
                case TYPE_SHOP_CART:
                    CalberioApp.advertiseBean.setShop_Cart(false);
                    break;
                case TYPE_GROWTH:
                    CalberioApp.advertiseBean.setGrowth(false);
                    break;
                case TYPE_SCHOOL_SERVICE:
                    CalberioApp.advertiseBean.setSchool_Service(false);
                    break;
                case TYPE_PAYMENT:
                    CalberioApp.advertiseBean.setPayment(false);
                    break;
                case TYPE_PAYMENT_SERVICE:
                    CalberioApp.advertiseBean.setPayment_Service(false);
                    break;
                default:
                    break;
            }
            JSONObject baseData = new AppPreferenceStore().getBaseData(context);
            JSONObject object;
            JSONArray temAdverts = null;
            if (baseData != null) {
                object = baseData.optJSONObject("advertising_list");
                if (object != null){
                    // Lists are keyed by the type number as a string, e.g. adType 7 reads
                    // advertising_list["7"].
                    temAdverts = object.optJSONArray("" + adType);
                }
            }
            if (temAdverts == null || temAdverts.length() == 0) return;
            // For user type 2, items whose studentNotShow equals 1 are dropped; three items with
            // the middle one flagged leave two. Every other user type uses the stored array as it
            // is.
            if (RequestParams.getInstance(context).getUserType() == 2) {
                adverts = new JSONArray();
                for (int i = 0; i < temAdverts.length(); i++) {
                    if (temAdverts.optJSONObject(i).optInt("studentNotShow") != 1) {
                        adverts.put(temAdverts.optJSONObject(i));
                    }
                }
            }
            else adverts = temAdverts;
            // Filtering can empty the list, so the size is checked again here.
            if (adverts == null || adverts.length() == 0) return;
            // Posting with zero delay defers the show to a later pass of the calling thread's
            // message queue. The activity may finish in between, hence the isFinishing check.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(context instanceof Activity && ((Activity)context).isFinishing()) return;
                    // Back presses and outside taps cannot close it; only the close path or an
                    // item action that dismisses can.
                    setCanceledOnTouchOutside(false);
                    setCancelable(false);
                    Window dialogWindow = AdvertiseDialog.this.getWindow();
                    android.view.WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.gravity = Gravity.CENTER;
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    dialogWindow.setAttributes(lp);
                    // A transparent window background leaves all visible background to the content
                    // layout.
                    dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    AdvertiseDialog.this.show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Draws the initial dots with the first item selected, 100 ms after
                            // show.
                            updateIndicator(0);
                        }
                    }, 100L);
                }
            }, 0);

        }
    }
}
