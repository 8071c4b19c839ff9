/*
 * Decides whether a prompt may appear now, launches one prompt activity, and builds popup page
 * layouts in code. canShowPopup first stamps the current check time, then refuses when another
 * source's timestamp falls within 6 seconds of it, unless that source belongs to the calling
 * screen. ScreenBuilder.createPopup stores the page type in a static field that every builder
 * helper reads, so that field must be set before any helper runs. The page is a vertical stack: an
 * image section on top and a bottom container that holds a ConstraintLayout with title, texts,
 * buttons and contact lines. Each helper adds its view before it wires constraints, because
 * constraints need the view's id.
 */
package popups;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.apps.BlockerPopupService;
import com.cyvifen.android.netsvpn.DeviceInfo;
import com.cyvifen.android.netsvpn.DisclosureManager;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NsVpnCenter;
import com.cyvifen.android.netsvpn.NsVpnClient;
import com.cyvifen.android.netsvpn.PopUpFromService;
import com.cyvifen.android.netsvpn.R;
import com.cyvifen.android.screens.SuggestInstallApp;
import com.cyvifen.android.utils.Utils;

import protection.ProtectionState;

import logging.Log2;

import pl.droidsonroids.gif.GifImageView;

/**
 * Holds only static members and is abstract, so it is never instantiated directly; all state below
 * is process-wide.
 */
public abstract class PopScreens {


    /**
     * Screen ids passed to canShowPopup and showScreen. In canShowPopup an id exempts the caller
     * from the check on the timestamp it owns. The ids 4 and 5 own no timestamp there, so they
     * face every check.
     */
    public abstract static class ScreenId{
        static int none = 0;
        public static int vpnConnect = 0;

        public static int appsDetector = 1;
        public static int popupService = 2;
        public static int vpnDisconnect = 3;
        public static int suggestApp = 5;
        public static int suggestInstall = 4;
    }

    /**
     * Written by showScreen with the id and elapsedRealtime of the last screen it launched.
     */
    private static int currentScreen = ScreenId.none;
    private static long lastShowTime = 0;
    /**
     * Reference time for isRecent. Each canShowPopup call resets it before comparing, so the
     * 6-second window is measured from that call.
     */
    private static long lastCheckTime = 0;


    /**
     * Returns false as soon as one recent timestamp is found. The order of the checks does not
     * change the result, only which one ends it. Example: at a check time of 100000,
     * NsVpnCenter.lastPoll of 95000 gives 101000 > 100000, so every id but vpnConnect is refused.
     * The timestamps are compared against elapsedRealtime, so they must come from the same clock.
     */
    public static boolean canShowPopup(int screenId) {
        lastCheckTime = SystemClock.elapsedRealtime();

        // lastCheckTime must be set above before these calls, since isRecent compares against it.
        if (screenId != ScreenId.vpnConnect && isRecent(NsVpnCenter.lastPoll))return false;
        if (screenId != ScreenId.appsDetector && isRecent(AppsDetector.lastUsageAccessPrompt))return false;
        if (screenId != ScreenId.popupService && isRecent(PopUpFromService.lastDialogTime))return false;
        if (screenId != ScreenId.vpnDisconnect && isRecent(NsVpnCenter.lastActivityTime)) return false;
        // A recent protection state change has no owning id, so it refuses every screen.
        if (isRecent(ProtectionState.lastChangeTime)) return false;

        return true;
    }

    // True when the given time lies within 6 seconds before the last check.
    private static boolean isRecent(long time){
        // Example: with lastCheckTime 50000, a time of 44500 gives 50500 > 50000 and counts as
        // recent. A time of 44000 gives exactly 50000 and does not, so a stamp exactly 6000 ms old
        // is outside the window. A time later than the check also counts as recent.
        return time + 6000 > lastCheckTime;
    }

    /**
     * Starts the activity for a screen id. Any failure, including during start, is swallowed, so
     * callers get no signal that nothing appeared.
     */
    public static void showScreen(int screenId){

        try{
            Intent intent =null;


            // Only suggestApp maps to an activity. FLAG_ACTIVITY_NEW_TASK lets the start come from
            // a context that is not an activity.
            if (screenId == ScreenId.suggestApp)
                intent = new Intent(CyviFenApplication.instance, SuggestInstallApp.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Every other id leaves intent null, so the call does nothing and the recorded state
            // stays unchanged.
            if (intent != null){
                // The id and time are recorded before the start, so they are set even if
                // startActivity then throws.
                currentScreen = screenId;
                lastShowTime = SystemClock.elapsedRealtime();

                Utils.startActivity(CyviFenApplication.instance, intent);

                // The component name is checked for null before logging, and the log runs only
                // when the debug value is positive.
                if (NsVpnClient.isDebugValuePositive())
                    Log2.debug("PopScreens", "poping screen " + (intent.getComponent()!=null ? intent.getComponent().getClassName() : "-NULL-"));
            }


        }catch (Exception ex){}

    }




    /**
     * Builds popup views programmatically from one page type: "updateApp", "notConnected",
     * "disclaimer" or "loader". Sizes and margins are in pixels, and several are fractions of the
     * screen height.
     */
    public static abstract class ScreenBuilder{
        /**
         * These values mirror ConstraintSet's constants: PARENT_ID, WRAP_CONTENT, and the LEFT,
         * RIGHT, TOP, BOTTOM, START and END sides.
         */
        private static final int PARENT_ID = 0;
        private static final int WRAP_CONTENT = -2;
        private static final int ELEMENT_LEFT = 1;
        private static final int ELEMENT_RIGHT = 2;
        private static final int ELEMENT_TOP = 3;
        private static final int ELEMENT_BOTTOM = 4;
        private static final int ELEMENT_START = 6;
        private static final int ELEMENT_END = 7;

        /**
         * Page type of the popup being built, set by createPopup and read by the helpers to pick
         * images, texts, ids and margins. Two builds running at once would overwrite each other's
         * value.
         */
        private static String pageType = "";



        /**
         * Adds a view to a constraint layout and logs, rather than throws, any failure.
         */
        private static void addViewToLayout(View view, ConstraintLayout layout){

            try{
                // A ConstraintSet can only connect views that have ids, so views without one get a
                // fresh id from the shared counter. Views with a preset resource id keep it.
                if (view.getId() == View.NO_ID) view.setId(nextViewId());
                layout.addView(view);

            }catch (Throwable ex){
                Log2.error("PopScreens", "On 'addViewToMainLayout' " + ex);

            }
        }

        /**
         * Post-increment returns the counter's current value and then bumps it, so each call
         * yields a new id from BlockerPopupService's shared counter.
         */
        static int nextViewId(){return BlockerPopupService.viewIdCounter++;}

        /**
         * Wraps a view in a ScrollView whose vertical scrollbar stays visible (fading off) and is
         * drawn inside the padding.
         */
        private static ScrollView wrapInScrollView(View view) {
            ScrollView scrollView = new ScrollView(CyviFenApplication.instance);
            scrollView.addView(view);
            scrollView.setVerticalScrollBarEnabled(true);
            scrollView.setScrollbarFadingEnabled(false);
            scrollView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
            scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT , 5, 1f));
            return scrollView;
        }

        /**
         * Picks the subtext for the current page type and line index. updateApp ignores the index
         * and formats its one string with the app name. notConnected maps index 0 and 1 to their
         * own strings and any other index to the third. Other types get an empty string.
         */
        private static String getSubtext(int index) {
            String subtext = "";
            if(pageType.equals("updateApp")) {
                subtext = String.format(CyviFenApplication.instance.getResources().getString(R.string.update_app_page_subtext1), CyviFenApplication.AppBranding.getAppName());
            }
            else if (pageType.equals("notConnected")){
                if (index==0){
                    subtext = CyviFenApplication.instance.getResources().getString(R.string.not_connected_subtext1);
                }
                else {
                    // Any index other than 0 or 1 falls to subtext3, so index 2 gets the third
                    // line.
                    subtext = index==1?CyviFenApplication.instance.getResources().getString(R.string.not_connected_subtext2): CyviFenApplication.instance.getResources().getString(R.string.not_connected_subtext3);
                }
            }
            return subtext;
        }

        /**
         * The refuse button on the disclaimer page sends the user to the home screen, only when the
         * disclosure may be refused.
         */
        private static void onActionClick(View view) {
            if (DisclosureManager.getInstance().isRefusable())
                CyviFenApplication.instance.launchHomeIntent();
        }


        /**
         * Builds the image section. It is added to mainLayout first, so it sits above the bottom
         * container added later.
         */
        private static void addTopSection(LinearLayout mainLayout)  {
            ConstraintLayout topLayout = new ConstraintLayout(CyviFenApplication.instance);
            topLayout.setPadding(20, 20, 20, 20);
            ConstraintSet topLayoutConstraintSet = new ConstraintSet();

            try {
                // A missing drawable throws inside addImage and is ignored here, leaving only the
                // background.
                addImage(topLayoutConstraintSet, topLayout);
            }
            catch (Exception ignored) {

            }

            topLayout.setBackgroundResource(R.drawable.top_page);
            mainLayout.addView(topLayout);
            // addImage only records constraints, and this applyTo is what puts them on the image.
            topLayoutConstraintSet.applyTo(topLayout);

            int heightPixels = CyviFenApplication.instance.getResources().getDisplayMetrics().heightPixels;
            // The base height is half the screen, for example 1000 px on a 2000 px screen. Weight
            // 3 gives this section a share of any leftover space in the vertical parent.
            LinearLayout.LayoutParams topLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPixels / 2);
            topLayoutParams.weight = 3.0F;
            topLayout.setLayoutParams(topLayoutParams);
        }


        /**
         * Builds the content ConstraintLayout for the page type and appends it to the given
         * layout, which is also the value returned. previousViewId threads each new element below
         * the one before it.
         */
        private static LinearLayout addContentSection(LinearLayout mainLayout, View.OnClickListener listener) {
            ConstraintLayout blockPageLoading = new ConstraintLayout(CyviFenApplication.instance);
            blockPageLoading.setBackgroundResource(R.drawable.loading_layout);
            blockPageLoading.setPadding(20, 20, 20, 20);
            ConstraintSet blockPageConstraintSet = new ConstraintSet();

            // The loader page shows only the GIF, and a missing GIF drawable leaves the section
            // empty.
            if (pageType.equals("loader")) {
                try {
                    addLoader(blockPageConstraintSet, blockPageLoading);
                }
                catch (Exception ignored) {

                }
            }
            else {
                TextView mainTitle = addTitle(blockPageConstraintSet, blockPageLoading);
                View descriptionView;
                int previousViewId = -1;

                if(pageType.equals("updateApp") || pageType.equals("notConnected")) {
                    // updateApp gets one subtext and notConnected gets three. Each subtext is tied
                    // to the previous one, and the first is tied to the title.
                    int n = pageType.equals("updateApp") ? 1 : 3;

                    for(int i = 0; i < n; i++) {
                        if (i==0)
                         previousViewId = mainTitle.getId();
                        // The index picks both the text and the fixed resource id in addSubtext.
                        TextView secondVaryingTextView = addSubtext(blockPageConstraintSet, previousViewId, blockPageLoading, i);
                        previousViewId = secondVaryingTextView.getId();
                    }
                }

                else if (pageType.equals("disclaimer")){

                    //add scroll-view after title
                    descriptionView = addDescription(blockPageConstraintSet, mainTitle.getId(), blockPageLoading);
                    previousViewId = descriptionView.getId();
                }


                // notConnected pages get no button, so their contact lines anchor to the last
                // subtext instead.
                if(!pageType.equals("notConnected")) {
                    TextView actionButton = addButton(blockPageConstraintSet, previousViewId, blockPageLoading, listener, false);

                    // The main button always gets the caller's listener. Only the refuse button
                    // uses onActionClick.
                    if(pageType.equals("disclaimer")) {
                        // The refuse button goes below the first one. Only the first one's id is
                        // passed on.
                        addButton(blockPageConstraintSet, actionButton.getId(), blockPageLoading, (view) -> onActionClick(view), true);
                    }
                    // The refuse button's id is not kept, so later elements anchor to the main
                    // button.
                    previousViewId = actionButton.getId();

                }


                // Two lines share the same anchor: the hardware id aligned left and a fixed text
                // aligned right, side by side.
                if(pageType.equals("notConnected") || pageType.equals("updateApp") ) {
                    addContactText(blockPageConstraintSet, previousViewId, blockPageLoading, true);
                    addContactText(blockPageConstraintSet, previousViewId, blockPageLoading, false);
                }

            }
            mainLayout.addView(blockPageLoading);
            return mainLayout;
        }

        /**
         * Builds a button labelled with the refuse text when isRefusable is true and with the
         * disclaimer button text otherwise, whatever the page type.
         */
        private static Button createButton(View.OnClickListener listener, boolean isRefusable) {
            Button gotItButton = new Button(CyviFenApplication.instance);
            gotItButton.setBackgroundResource(R.drawable.my_button);
            // A null transformation method turns off the button's default all-caps rendering, so
            // the label shows as written.
            gotItButton.setTransformationMethod(null);
            gotItButton.setText(isRefusable ? R.string.disclaimer_refuse_button : R.string.disclaimer_button);
            gotItButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            if (pageType.equals("disclaimer")) gotItButton.setTextColor(Color.parseColor("#ffffff"));
            else gotItButton.setTextColor(Color.parseColor("#ffffff"));
            gotItButton.setOnClickListener(listener);
            return gotItButton;
        }

        /**
         * Creates the vertical, bottom-gravity container and adds it to mainLayout. createPopup
         * later puts the page layout inside it.
         */
        private static LinearLayout addBottomContainer(LinearLayout mainLayout) {
            LinearLayout bottomContainer = new LinearLayout(CyviFenApplication.instance);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.BOTTOM;
            bottomContainer.setBackgroundResource(R.drawable.loading_layout);
            bottomContainer.setOrientation(LinearLayout.VERTICAL);
            bottomContainer.setLayoutParams(layoutParams);
            bottomContainer.setPadding(20, 20, 20, 20);
            mainLayout.addView(bottomContainer);
            return bottomContainer;
        }

        /**
         * addId chooses both the text and the side: true puts the hardware id on the left, false
         * puts the fixed text on the right. Both lines are selectable so the user can copy them.
         */
        private static void addContactText(ConstraintSet blockPageConstraintSet, int previousViewId, ConstraintLayout blockPageLoading, boolean addId) {
            TextView textView = new TextView(CyviFenApplication.instance);
            textView.setText(addId? DeviceInfo.getHardwareId(): "41.15");
            textView.setTextIsSelectable(true);
            textView.setTextColor(Color.parseColor("#919191"));
            textView.setTextSize(12);

            addViewToLayout(textView, blockPageLoading);

            int textViewId = textView.getId();
            blockPageConstraintSet.connect(textViewId, addId?ELEMENT_LEFT:ELEMENT_RIGHT, PARENT_ID, addId?ELEMENT_LEFT:ELEMENT_RIGHT);
            // The top is tied to the previous view's top, not its bottom, with a 200 px offset.
            blockPageConstraintSet.connect(textViewId, ELEMENT_TOP, previousViewId, ELEMENT_TOP, 200);

            blockPageConstraintSet.constrainWidth(textViewId, WRAP_CONTENT); //width
            blockPageConstraintSet.constrainHeight(textViewId, WRAP_CONTENT); //height



            blockPageConstraintSet.applyTo(blockPageLoading);
        }

        /**
         * Loads a drawable by name for the page type and centers it horizontally, with 20 px top
         * and 50 px bottom margins. It does not call applyTo, which addTopSection does after
         * adding the layout.
         */
        private static void addImage(ConstraintSet topLayoutConstraintSet, ConstraintLayout topLayout) throws Exception {
            ImageView imageView = new ImageView(CyviFenApplication.instance);


            String drawable_name = "";
            switch (pageType) {

                case "notConnected":
                    drawable_name = "no_internet";
                    break;
                case "updateApp":
                    drawable_name = "update_version";
                    break;
                case "disclaimer":
                    drawable_name = "disclaimer_img";
                    break;
                case "loader":
                    drawable_name = "loader";
                    break;
            }
            // A page type with no case keeps drawable_name empty.
            int loading_drawable = CyviFenApplication.instance.getResources().getIdentifier(drawable_name, "drawable", CyviFenApplication.instance.getPackageName());
            // getIdentifier returns 0 when no drawable by that name exists, so the method throws
            // instead of showing a blank image.
            if (loading_drawable <= 0)
                throw new Exception("PopScreens-locateImage: image drawable not exist");


            imageView.setImageResource(loading_drawable);
            addViewToLayout(imageView, topLayout);

            int imageViewId = imageView.getId();


            topLayoutConstraintSet.constrainHeight(imageViewId, WRAP_CONTENT);
            topLayoutConstraintSet.constrainWidth(imageViewId, WRAP_CONTENT);

            topLayoutConstraintSet.connect(imageViewId, ELEMENT_LEFT, PARENT_ID, ELEMENT_LEFT);
            topLayoutConstraintSet.connect(imageViewId, ELEMENT_RIGHT, PARENT_ID, ELEMENT_RIGHT);
            topLayoutConstraintSet.connect(imageViewId, ELEMENT_TOP, PARENT_ID, ELEMENT_TOP, 20);
            // With both top and bottom tied to the parent, the image is placed between them rather
            // than pinned to one edge.
            topLayoutConstraintSet.connect(imageViewId, ELEMENT_BOTTOM, PARENT_ID, ELEMENT_BOTTOM, 50);

        }


        /**
         * Shows the animated loader GIF on white, tied to the parent's start with a 40 px margin
         * and to its end and top.
         */
        private static void addLoader(ConstraintSet blockPageConstraintSet, ConstraintLayout blockPageLoading) throws Exception {

            GifImageView gifImageView = new GifImageView(CyviFenApplication.instance);


            int loading_drawable = CyviFenApplication.instance.getResources().getIdentifier("loader_gif", "drawable", CyviFenApplication.instance.getPackageName());
            if (loading_drawable <= 0)
                throw new Exception("PopScreens-locateLoader: loading drawable not exist");


            gifImageView.setBackgroundColor(Color.WHITE);
            gifImageView.setImageResource(loading_drawable);
            addViewToLayout(gifImageView, blockPageLoading);

            int gifViewId = gifImageView.getId();


            blockPageConstraintSet.connect(gifViewId, ELEMENT_START, PARENT_ID, ELEMENT_START, 40);
            blockPageConstraintSet.connect(gifViewId, ELEMENT_END, PARENT_ID, ELEMENT_END, 0);
            blockPageConstraintSet.connect(gifViewId, ELEMENT_TOP, PARENT_ID, ELEMENT_TOP, 0);

            // The GIF height is half the screen, for example 960 px on a 1920 px screen. The width
            // wraps the content.
            int heightPixels = CyviFenApplication.instance.getResources().getDisplayMetrics().heightPixels * 50/100;

            blockPageConstraintSet.constrainWidth(gifViewId, WRAP_CONTENT);
            blockPageConstraintSet.constrainHeight(gifViewId, heightPixels);
            blockPageConstraintSet.applyTo(blockPageLoading);
        }


        /**
         * Outer vertical layout that fills its parent and uses the top background color.
         */
        private static LinearLayout createRootLayout() {
            LinearLayout rootLayout = new LinearLayout(CyviFenApplication.instance);
            rootLayout.setBackgroundColor(CyviFenApplication.instance.getResources().getColor(R.color.background_color_top));
            rootLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            rootLayout.setOrientation(LinearLayout.VERTICAL);
            return rootLayout;
        }

        /**
         * The title always gets the fixed id block_page_main_text, so the layout must hold only
         * one title. An unknown page type gives an empty title.
         */
        private static TextView addTitle(ConstraintSet pageConstraintSet, ConstraintLayout contentLayout) {
            TextView title = new TextView(CyviFenApplication.instance);
            title.setId(R.id.block_page_main_text);
            String titleText;
            switch (pageType) {
                case "notConnected":
                    titleText = CyviFenApplication.instance.getResources().getString(R.string.not_connected_title);
                    break;
                case "updateApp":
                    titleText = CyviFenApplication.instance.getResources().getString(R.string.update_app_page_title);
                    break;
                case "disclaimer":
                    titleText = DisclosureManager.getInstance().getCurrentTitle();

                    break;
                default:
                    titleText = "";
            }


            SpannableString spannableString = new SpannableString(titleText);
            // A single span across the whole text makes the full title bold. An empty title gets a
            // zero-length span.
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), 0);
            title.setText(spannableString);
            title.setTextColor(Color.parseColor("#000000"));

            title.setTextSize(25);
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            addViewToLayout(title, contentLayout);
            int titleId = title.getId();
            // The title height is a tenth of the screen, for example 192 px on a 1920 px screen.
            // The title is centered, 20 px from the top.
            pageConstraintSet.constrainHeight(titleId, CyviFenApplication.instance.getResources().getDisplayMetrics().heightPixels /10); //height
            pageConstraintSet.constrainWidth(titleId, WRAP_CONTENT); //width
            pageConstraintSet.connect(titleId, ELEMENT_LEFT, PARENT_ID, ELEMENT_LEFT);
            pageConstraintSet.connect(titleId, ELEMENT_RIGHT, PARENT_ID, ELEMENT_RIGHT);
            pageConstraintSet.connect(titleId, ELEMENT_TOP, PARENT_ID, ELEMENT_TOP, 20);
            pageConstraintSet.applyTo(contentLayout);
            return title;
        }

        /* Adds the scrollable description text below the view with the given id. */

        private static ScrollView addDescription(ConstraintSet blockPageConstraintSet, int previousViewId, ConstraintLayout blockPageLoading) {
            TextView mainDescription = new TextView(CyviFenApplication.instance);
            String text;
            // The disclaimer page takes its text from the current disclosure, and any other type
            // takes the privacy disclaimer string.
            if (pageType.equals("disclaimer")) text= DisclosureManager.getInstance().getCurrentText();
            else  text = Utils.getString("privacyDisclaimer");

            mainDescription.setId(R.id.block_page_secondary_text);
            mainDescription.setText(text);
            mainDescription.setTextColor(Color.BLACK);


            // The constraints below go on the ScrollView, which gets its id from addViewToLayout.
            // The inner text view keeps its fixed resource id.
            ScrollView scrollView = wrapInScrollView(mainDescription);
            addViewToLayout(scrollView, blockPageLoading);

            int scrollViewId = scrollView.getId();
            // The visible height is 30% of the screen, for example 576 px on a 1920 px screen, and
            // longer text scrolls.
            int heightPixels = CyviFenApplication.instance.getResources().getDisplayMetrics().heightPixels * 3 / 10;
            blockPageConstraintSet.constrainHeight(scrollViewId, heightPixels);

            blockPageConstraintSet.constrainWidth(scrollViewId, WRAP_CONTENT);
            blockPageConstraintSet.connect(scrollViewId, ELEMENT_LEFT, PARENT_ID, ELEMENT_LEFT);
            blockPageConstraintSet.connect(scrollViewId, ELEMENT_RIGHT, PARENT_ID, ELEMENT_RIGHT);
            // The top is tied to the previous view's top plus 100 px, not to its bottom.
            blockPageConstraintSet.connect(scrollViewId, ELEMENT_TOP, previousViewId, ELEMENT_TOP, 100);

            blockPageConstraintSet.applyTo(blockPageLoading);
            return scrollView;
        }

        /**
         * Adds subtext line index below previousViewId. Index 0, 1 and other values take the
         * secondary_text, _2 and _3 ids in turn.
         */
        private static TextView addSubtext(ConstraintSet blockPageConstraintSet, int previousViewId, ConstraintLayout blockPageLoading, int index) {
            String subtext = getSubtext(index);

            TextView secondVaryingTextView = new TextView(CyviFenApplication.instance);

            int id = (index == 0) ? R.id.block_page_secondary_text : (index == 1) ? R.id.block_page_secondary_text_2 : R.id.block_page_secondary_text_3;
            secondVaryingTextView.setId(id);
            secondVaryingTextView.setText(subtext);

            secondVaryingTextView.setTextColor(Color.parseColor("#000000"));

            secondVaryingTextView.setTextSize(15);

            // notConnected lines keep the default start alignment, while other page types center
            // their text.
            if(!pageType.equals("notConnected"))
                secondVaryingTextView.setGravity(Gravity.CENTER_HORIZONTAL);

            addViewToLayout(secondVaryingTextView, blockPageLoading);

            int secondVaryingTextViewId = secondVaryingTextView.getId();
            blockPageConstraintSet.constrainHeight(secondVaryingTextViewId, WRAP_CONTENT); //height
            blockPageConstraintSet.constrainWidth(secondVaryingTextViewId, WRAP_CONTENT); //width
            blockPageConstraintSet.connect(secondVaryingTextViewId, ELEMENT_LEFT, PARENT_ID, ELEMENT_LEFT);
            blockPageConstraintSet.connect(secondVaryingTextViewId, ELEMENT_RIGHT, PARENT_ID, ELEMENT_RIGHT);
            // Each line starts 120 px below the top of the previous view.
            blockPageConstraintSet.connect(secondVaryingTextViewId, ELEMENT_TOP, previousViewId, ELEMENT_TOP, 120);
            // The third line, index 2, is also tied 200 px above the parent's bottom, so it is
            // held between the top and bottom constraints.
            if(index==2)
                blockPageConstraintSet.connect(secondVaryingTextViewId, ELEMENT_BOTTOM, PARENT_ID, ELEMENT_BOTTOM,200);
            blockPageConstraintSet.applyTo(blockPageLoading);
            return secondVaryingTextView;
        }

        /**
         * Adds a full-width button below previousViewId. MATCH_CONSTRAINT stretches the button
         * between the side constraints, less the margins.
         */
        private static Button addButton(ConstraintSet blockPageConstraintSet, int previousViewId, ConstraintLayout blockPageLoading, View.OnClickListener listener, boolean isRefusable) {
            Button gotItButton = createButton(listener, isRefusable);
            // Only the main disclaimer button gets 50 px side margins. The refuse button and
            // buttons on other pages get 100 px. Example: disclaimer main button 50/50, refuse
            // button left 100 and right 1.
            int sideMargin = (pageType.equals("disclaimer") && !isRefusable) ? 50 : 100;

            addViewToLayout(gotItButton, blockPageLoading);
            int gotItButtonId = gotItButton.getId();

            gotItButton.setPadding(50,0,50,0);


            blockPageConstraintSet.constrainHeight(gotItButtonId, WRAP_CONTENT);
            blockPageConstraintSet.constrainWidth(gotItButtonId, ConstraintSet.MATCH_CONSTRAINT);
            // Every button's sides are tied to the parent.
            blockPageConstraintSet.connect(gotItButtonId, ELEMENT_RIGHT, PARENT_ID, ELEMENT_RIGHT, isRefusable ? 1 : sideMargin);
            blockPageConstraintSet.connect(gotItButtonId, ELEMENT_LEFT, PARENT_ID, ELEMENT_LEFT, sideMargin);
            // The gap below the previous view is 50 px on disclaimer pages and 200 px elsewhere.
            blockPageConstraintSet.connect(gotItButtonId, ELEMENT_TOP, previousViewId, ELEMENT_BOTTOM, pageType.equals("disclaimer")?50:200);

            blockPageConstraintSet.applyTo(blockPageLoading);
            return gotItButton;
        }

        /**
         * Returns a wrapper holding the whole page, or null if even the wrapper could not be made.
         * Exceptions are swallowed, so a failure part-way returns a partly built wrapper.
         */
        public static LinearLayout createPopup(View.OnClickListener listener, String pageType) {
            LinearLayout outerLayout = null;
            try{
                outerLayout = new LinearLayout(CyviFenApplication.instance);
                LinearLayout mainLayout = createRootLayout();
                LinearLayout pageLayout = new LinearLayout(CyviFenApplication.instance);

                // Must come before addTopSection, because addImage and every later helper read
                // pageType.
                ScreenBuilder.pageType = pageType;
                addTopSection(mainLayout);
                addContentSection(pageLayout, listener);
                LinearLayout blockPageBox = addBottomContainer(mainLayout);
                // The content is built into pageLayout first and then placed inside the bottom
                // container, below the top section.
                blockPageBox.addView(pageLayout);
                outerLayout.addView(mainLayout);

            }catch (Exception ex){}
            return outerLayout;
        }
    }
}
