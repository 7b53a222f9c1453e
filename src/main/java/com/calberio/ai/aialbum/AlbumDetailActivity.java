/*
 * Shows one album, passed in as JSON through the "album" intent extra. The screen has a header
 * with the album's name, type and photo count, a tab bar over a pager of photo pages, an add-photo
 * button and a bottom menu. onCreate parses the extra into fields and menu entries, then builds
 * the views, the pager and the tab bar, in that order; the tab bar and pager then move each other
 * to the same index through listeners. Menu entries and the add button open other album screens,
 * and bus events update the cached album JSON and the subtitle. Edit mode locks tabs and swiping,
 * so the delete bar always acts on the fragment at the tab bar's current position.
 */
package com.calberio.ai.aialbum;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.aialbum.fragment.AlbumNewPhotoFragment;
import com.calberio.ai.aialbum.fragment.AlbumPhotoFragment;
import com.calberio.ai.widget.CustomBottomDialog;
import com.model.EventMessage;
import com.model.EventType;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.widget.TabBarView;
import com.utilslibrary.widget.ViewHolderUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.utils.DensityUtils;

public class AlbumDetailActivity extends BaseActivity
{
    /**
     * Parsed copy of the "album" extra. The event handler rewrites its count, type and name in
     * place, and the edit menu entry sends the whole object on.
     */
    private JSONObject album;
    private String albumId;

    private TextView titleTv;
    private TextView subtitleTv;

    private TextView introductionTv;

    private TextView introductionDetailTv;

    private ArrayList<Fragment> fragments;
    private ScrollViewPager pager;
    /**
     * Static, so it is shared across instances of this screen. getCurrentFragment, the pager
     * listener and the event handler all read whichever instance initTabs assigned last.
     */
    private static TabBarView tabBar;

    /**
     * Rights read from the album JSON; each is false when its key is missing. hasNotApproval also
     * gates the red dot in the event handler.
     */
    private boolean hasNotApproval;
    private boolean canAddImg;
    private boolean canAddVideo;
    /**
     * Bottom menu entries, each an object with a title and an int type. showMenuDialog picks the
     * action by the type, not by the row position.
     */
    private JSONArray menuItems;

    private ImageView addImgBtn;
    private LinearLayout deleteLayout;
    private TextView deleteCancelTv;
    private TextView deleteConfirmTv;

    /**
     * Uses the tab bar's position as an index into the pager's fragment list. This holds because
     * the two listeners keep tab and page indices equal.
     */
    private AlbumPhotoFragment getCurrentFragment()
    {
        return (AlbumPhotoFragment) fragments.get(tabBar.getCurrentPosition());
    }

    private void initMenuItems()
    {
        try
        {
            // Every later step depends on this parse. If any line in the block throws, the catch
            // prints it and the remaining fields keep their defaults.
            album = new JSONObject(getIntent().getStringExtra("album"));
            albumId = album.optString("id");
            canAddImg = album.optBoolean("addImgAuth",false);
            canAddVideo = album.optBoolean("addVideoAuth",false);
            hasNotApproval = album.optBoolean("hasNotApproval",false);
            // Stored in shared AlbumSettings rather than in a field, so every reader of that
            // setting sees the value of the album opened last. Here it gates the download entry.
            AlbumSettings.cropEnabled = album.optBoolean("downloadAuth",false);

            menuItems = new JSONArray();
            JSONObject item1 = new JSONObject();
            item1.put("title", getString(R.string.album_item_edit));
            item1.put("type", 1);
            JSONObject item2 = new JSONObject();
            item2.put("title", getString(R.string.album_item_delete));
            item2.put("type", 2);
            JSONObject item3 = new JSONObject();
            item3.put("title", getString(R.string.album_down_photo));
            item3.put("type", 3);
            JSONObject item4 = new JSONObject();
            item4.put("title", getString(R.string.cancel));
            item4.put("type", 0);

            // Entries are added in a fixed order, so positions vary with rights. For example, with
            // singleChoice, userType 1, canAddImg true and the download flag false, the rows are
            // edit, delete, cancel at positions 0, 1, 2. With no rights, only cancel is added.
            if (AlbumSettings.singleChoice && userType == 1)
            {
                menuItems.put(item1);
            }

            if (canAddImg)
                menuItems.put(item2);

            if (AlbumSettings.cropEnabled)
                menuItems.put(item3);

            // Cancel is always appended last; the dialog's last-row margin relies on that.
            menuItems.put(item4);
        } catch (Exception e)
        {
                e.printStackTrace();
        }
    }

    private void initPager()
    {
        // All users get two pages, and userType 1 gets two more. The order all, approved, pending,
        // rejected is also the tab index order, so tab 1 is the approved page.
        fragments = new ArrayList<Fragment>();
        fragments.add(AlbumNewPhotoFragment.newInstance(AlbumNewPhotoFragment.PAGE_TYPE_ALL, albumId));
        fragments.add(AlbumNewPhotoFragment.newInstance(AlbumNewPhotoFragment.PAGE_TYPE_APPROVED, albumId));
        if(userType == 1)
        {
            fragments.add(AlbumNewPhotoFragment.newInstance(AlbumNewPhotoFragment.PAGE_TYPE_PENDING, albumId));
            fragments.add(AlbumNewPhotoFragment.newInstance(AlbumNewPhotoFragment.PAGE_TYPE_REJECTED, albumId));
        }

        pager = (ScrollViewPager) findViewById(R.id.pager);
        pager.setAdapter(new AlbumPagerAdapter(getSupportFragmentManager()));
        // A swipe selects the matching tab. The tab bar's own listener moves the pager in turn, so
        // a change from either side ends with both on one index.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                tabBar.selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });
    }

    /**
     * Hands out the fragments already built in initPager by index instead of creating new ones.
     * getCount is the size of that list.
     */
    public class AlbumPagerAdapter extends FragmentPagerAdapter
    {
        public AlbumPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        public Fragment getItem(int position)
        {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(View container, int position)
        {
            ((ViewPager) container).addView(fragments.get(position).getView());// important:must add root
            // view!
            return fragments.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount()
        {
            return fragments.size();
        }

        /**
         * Left empty because the tab bar draws the titles itself from tabTitles.
         */
        @Override
        public CharSequence getPageTitle(int position)
        {
            return "";

        }
    }

    private void initTabs()
    {
        // Chosen by the same userType test that decides in initPager whether the pending and
        // rejected pages exist.
        final String[] tabTitles;
        if(userType == 1)
        {
            tabTitles = getResources()
                    .getStringArray(R.array.album_detail_tabs);
        }
        else
        {
            tabTitles = getResources()
                    .getStringArray(R.array.album_detail_tabs2);
        }
        tabBar = (TabBarView) findViewById(R.id.tabBarView);
        tabBar.setAdapter(new TabBarView.TabAdapter()
        {
            @Override
            public void onTabStateChanged(View tabView, boolean addFlag)
            {

            }

            @Override
            public int getCount()
            {
                return tabTitles.length;
            }

            @Override
            public View getNormalView(int position, View currentView)
            {
                return createTabView(position, currentView, false);
            }

            @Override
            public View getSelectedView(int position, View currentView)
            {
                return createTabView(position, currentView, true);
            }

            // Reuses currentView when one is given and inflates the tab cell only the first time.
            // A selected tab shows its underline and blue text. Other tabs use dark text and an
            // INVISIBLE underline, which keeps the line's space so the tab height does not jump.
            public View createTabView(int position, View currentView, boolean selectMode)
            {
                TextView nameTV;
                View lineView;
                View view = currentView;
                if (view == null)
                {
                    view = View.inflate(context, R.layout.tabcell_notice_main, null);

                }
                nameTV = (TextView) ViewHolderUtil.get(view, R.id.tv_name);
                nameTV.setText(tabTitles[position]);

                lineView = ViewHolderUtil.get(view, R.id.view_line);
                if (selectMode)
                {
                    lineView.setVisibility(View.VISIBLE);
                    nameTV.setTextColor(Color.parseColor("#5c9be4"));
                } else
                {
                    lineView.setVisibility(View.INVISIBLE);
                    nameTV.setTextColor(Color.parseColor("#262626"));
                }
                return view;
            }

        });
        // A tapped tab drives the pager to the same index.
        tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(int position)
            {
                pager.setCurrentItem(position);
            }
        });

        // Opens on the approved page (index 1) when isMyTab is set, and otherwise on the all page.
        if(getIntent().getBooleanExtra("isMyTab",false))
        {
            tabBar.selectTab(1);
        }
        else
        {
            tabBar.selectTab(0);
        }
    }

    /**
     * Builds a bottom sheet that lists menuItems, one 45 dp row per entry, with white centred text
     * over a grey list background. It is rebuilt on every tap of the menu button.
     */
    private void showMenuDialog()
    {
        ListView listView = new ListView(context);
        listView.setDividerHeight(0);
        listView.setBackgroundColor(Color.parseColor("#ededed"));
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        // Created before the listener below, so the click handler can dismiss it.
        final CustomBottomDialog dialog = new CustomBottomDialog(context, listView);

        BaseAdapter adapter = new BaseAdapter(context)
        {
            @Override
            public View getView(int position, View view, ViewGroup group)
            {
                TextView textView;
                if (view == null)
                {
                    FrameLayout frameLayout = new FrameLayout(AlbumDetailActivity.this.context);
                    view = frameLayout;
                    textView = new TextView(AlbumDetailActivity.this.context);
                    textView.setTextSize(16);
                    textView.setTextColor(Color.parseColor("#282828"));
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            DensityUtils.dp2px(AlbumDetailActivity.this.context, 45));
                    // the last item (cancel) is set apart from the others
                    if (position == dataArray.length() - 1)
                    {
                        params.topMargin = DensityUtils.dp2px(AlbumDetailActivity.this.context,3);
                    }
                    else
                    {
                        params.topMargin = DensityUtils.dp2px(AlbumDetailActivity.this.context,0);
                        params.bottomMargin = DensityUtils.dp2px(AlbumDetailActivity.this.context,1);
                    }
                    params.gravity = Gravity.CENTER;
                    textView.setLayoutParams(params);
                    textView.setGravity(Gravity.CENTER);
                    textView.setBackgroundColor(Color.WHITE);
                    frameLayout.addView(textView);
                    view.setBackgroundColor(Color.TRANSPARENT);
                }
                else
                {
                    // A recycled row only gets its text replaced; its frame and margins stay as
                    // first built.
                    textView = (TextView) ((FrameLayout) view).getChildAt(0);
                }
                textView.setText(dataArray.optJSONObject(position).optString("title"));

                return view;
            }
        };
        listView.setAdapter(adapter);
        adapter.setData(menuItems);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
            {
                // Dismisses before looking at the type. Cancel (type 0) matches no case, so it
                // only closes the sheet.
                dialog.dismissDialog();
                // Reads the type from menuItems at the clicked position, so the adapter rows must
                // stay in menuItems order.
                int type = menuItems.optJSONObject(position).optInt("type");
                switch (type)
                {
                    case 1:
                        Intent intent = new Intent(context, AddAlbumActivity.class);
                        intent.putExtra("album", album.toString());
                        intent.putExtra("isEdit", true);
                        startActivity(intent);
                        break;
                    case 2:
                        Intent intent2 = new Intent(context, AlbumDeleteActivity.class);
                        intent2.putExtra("albumId", albumId);
                        startActivity(intent2);
                        break;
                    // Opens the same screen as delete, with isDown set to switch it to
                    // downloading.
                    case 3:
                        Intent intent3 = new Intent(context, AlbumDeleteActivity.class);
                        intent3.putExtra("isDown",true);
                        intent3.putExtra("albumId", albumId);
                        startActivity(intent3);
                        break;

                }
            }
        });

        dialog.showDialog();
    }

    private void initView()
    {
        findViewById(R.id.title_left_tv).setVisibility(View.GONE);
        findViewById(R.id.back_btn).setOnClickListener(v -> finish());

        titleTv = (TextView) findViewById(R.id.title_tv);
        subtitleTv = (TextView) findViewById(R.id.subtitle_tv);
        ImageView menuBtn = (ImageView) findViewById(R.id.menu_btn);
        menuBtn.setVisibility(View.VISIBLE);
        titleTv.setVisibility(View.VISIBLE);
        subtitleTv.setVisibility(View.VISIBLE);

        introductionTv = (TextView) findViewById(R.id.introduction_tv);

        introductionDetailTv = (TextView) findViewById(R.id.introduction_detail_tv);
        introductionDetailTv.setText(getString(R.string.eshop_detail) + " >");
        introductionDetailTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        // The header is filled only when the album parsed.
        if(album != null)
        {
            titleTv.setText(album.optString("name"));
            // Type 0 gives an empty subtitle. Other types index the type names from 1: type 2 with
            // count 5 shows the second name, a dot, 5 and the photo word.
            if(album.optInt("type") != 0)
            {
                // The type names are loaded once into the shared AlbumSettings array; the event
                // handler reuses them without loading them again.
                if (AlbumSettings.selectedPaths == null)
                    AlbumSettings.selectedPaths = getResources().getStringArray(R.array.album_types_dialog);
                subtitleTv.setText(AlbumSettings.selectedPaths[album.optInt("type") - 1] + " · " +  album.optInt("count") + " " + getString(R.string.album_photo));
            }
            else
            {
                subtitleTv.setText("");
            }
            // The same introduction text is what the underlined detail link passes to
            // openNoticeLink.
            introductionTv.setText(getString(R.string.album_introduction) + album.optString("introduction"));
            introductionDetailTv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    openNoticeLink(album.optString("introduction"));
                }
            });
        }

        menuBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showMenuDialog();
            }
        });

        addImgBtn = (ImageView) findViewById(R.id.add_img);
        addImgBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(context, AddPhotoActivity.class);
                intent.putExtra("name", album.optString("name"));
                // The extra key is spelled "ablumId", and the receiving screen has to read that
                // exact spelling.
                intent.putExtra("ablumId", albumId);
                startActivity(intent);

            }
        });

        deleteLayout = (LinearLayout) findViewById(R.id.delete_layout);
        deleteCancelTv = (TextView) findViewById(R.id.delete_cancel_tv);
        deleteConfirmTv = (TextView) findViewById(R.id.delete_confirm_tv);
        // Rounded backgrounds, radius 50, for the cancel and confirm buttons of the delete bar.
        deleteCancelTv.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#FAFBFC"), 50));
        deleteConfirmTv.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#FF83AC"), 50));

        deleteCancelTv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                exitEditMode();
            }
        });

        deleteConfirmTv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Deletes the selection in the fragment at the current tab. Edit mode keeps that
                // index fixed while selecting.
                getCurrentFragment().deleteSelected();
            }
        });

        // The menu button only shows when the menu holds at least one entry besides cancel. An
        // album with no rights gives length 1, so the button is hidden.
        if (menuItems.length() < 2)
        {
            menuBtn.setVisibility(View.GONE);
        } else
        {
            menuBtn.setVisibility(View.VISIBLE);
        }

        if (canAddImg)
            addImgBtn.setVisibility(View.VISIBLE);
        else
            addImgBtn.setVisibility(View.GONE);
    }

    /**
     * Reverses each step of enterEditMode and turns selection off in the current fragment.
     */
    public void exitEditMode()
    {
        deleteLayout.setVisibility(View.GONE);
        addImgBtn.setVisibility(View.VISIBLE);
        tabBar.setSelectAble(true);
        pager.setScrollble(true);
        getCurrentFragment().setSelectMode(false);
    }

    /**
     * Shows the delete bar and hides the add button. It also blocks tab taps and swipes, so the
     * fragment being selected in stays the current one until exitEditMode.
     */
    public void enterEditMode()
    {
        deleteLayout.setVisibility(View.VISIBLE);
        addImgBtn.setVisibility(View.GONE);
        tabBar.setSelectAble(false);
        pager.setScrollble(false);
        getCurrentFragment().setSelectMode(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_detail);
        // The order matters. initView reads album, menuItems and canAddImg, which are set here.
        // initTabs runs after initPager because its tab listener and its initial tab selection
        // drive the pager.
        initMenuItems();
        initView();
        initPager();
        initTabs();
    }

    @Override
    public void onEventMainThread(final EventMessage message)
    {
        // The base class handles the message first; the cases below then update this screen.
        super.onEventMainThread(message);
        switch (message.type)
        {
            case Event_Album_Add_Photo:
            case Event_Album_Delete_Photo:
                // The album's "count" is kept plus or minus each event's "size". With count 10 it
                // shows 13 after an add of 3, and 12 after a delete of 1 then. Photos put in
                // another album, picked on the add-photo screen, leave it as it is.
                JSONObject jbAlbum = (JSONObject) message.data;
                // Ignores add and delete events for any other album id.
                if (!jbAlbum.optString("albumId").equals(albumId))
                    break;
                try
                {
                    // The factor is +1 for an add and -1 for a delete, multiplied by the event's
                    // size.
                    album.put("count", album.optInt("count") + (message.type == EventType.Event_Album_Add_Photo ? 1 : -1) * jbAlbum.optInt("size"));
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
                // Rebuilds the subtitle with the same rule as initView.
                if(album.optInt("type") != 0)
                {
                    subtitleTv.setText(AlbumSettings.selectedPaths[album.optInt("type") - 1] + " · " +  album.optInt("count") + " " + getString(R.string.album_photo));
                }
                else
                    subtitleTv.setText("");
                break;
            case Event_Album_Add_Album:
                jbAlbum = (JSONObject) message.data;
                // Size 1 is a new album, made from the album list of this screen's photos, and
                // not this album: only an edit (size 0) names this screen again.
                if (jbAlbum.optInt("size") != 0)
                    break;
                try
                {
                    // Writes the saved type and name into the album with their opt defaults (0 and
                    // ""), so missing keys become explicit values; its count stays.
                    album.put("type", jbAlbum.optInt("type"));
                    album.put("name", jbAlbum.optString("name"));
                    titleTv.setText(jbAlbum.optString("name"));
                    subtitleTv.setText(AlbumSettings.selectedPaths[album.optInt("type") - 1] + " · " + album.optInt("count") + " " + getString(R.string.album_photo));
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
                break;
            case Event_Album_Appvoral_Point:
                if(userType == 1 && hasNotApproval)
                {
                    // Uses the red_point view inside the tab bar's fourth child. This is only
                    // reached for userType 1 with hasNotApproval. message.data is a Boolean that
                    // decides whether the dot shows.
                    TextView redTv = (TextView)tabBar.getChildAt(3).findViewById(R.id.red_point);
                    boolean pointed = (Boolean)message.data;

                    if(pointed)
                    {
                        redTv.setText("");
                        // Shows the dot as a 20 by 20 pixel circle with no text, 60 dp from the
                        // left and 5 dp from the top, on a rounded pink background.
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(20, 20);
                        layoutParams.leftMargin = DensityUtils.dp2px(context,60);
                        layoutParams.topMargin = DensityUtils.dp2px(context,5);
                        redTv.setLayoutParams(layoutParams);
                        redTv.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#EF6A9A"), 20));
                        redTv.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        redTv.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

}
