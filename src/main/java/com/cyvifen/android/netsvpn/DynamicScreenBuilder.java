package com.cyvifen.android.netsvpn;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvifen.android.utils.Utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import logging.Logger;
import theme.ThemeColors;

/**
 * Helper class for building dynamic screens programmatically.
 * Provides utilities for creating and managing layouts, text views, buttons, and other UI elements.
 * Handles RTL/LTR layout direction, proper sizing, and styling based on device and app branding.
 */
public class DynamicScreenBuilder {

    // Standard padding size converted from dp to pixels
    private static final int PADDING = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            10, CyviFenApplication.instance.getResources().getDisplayMetrics());

    // The activity context
    private Activity activity;

    // Flag to track if support text has been added
    private boolean supportTextAdded;

    // Main layout container
    public ViewGroup mainLayout = null;

    /**
     * Creates a dynamic screen builder with the specified activity context.
     *
     * @param activity The activity to build UI for
     */
    public DynamicScreenBuilder(Activity activity) {
        // The activity must be set first, because setupLayout reads it to replace the content view
        // and look up main_layout.
        setActivity(activity);
        setupLayout();
    }

    /**
     * Creates wrap-content height layout parameters with margins and weight specifications.
     *
     * @param width The width specification constant
     * @param weight The layout weight value (negative for no weight)
     * @param top Top margin in pixels (negative for no margin)
     * @param bottom Bottom margin in pixels (negative for no margin)
     * @param left Left margin in pixels (negative for no margin)
     * @param right Right margin in pixels (negative for no margin)
     * @return Configured LinearLayout.LayoutParams
     */
    private static LinearLayout.LayoutParams createMarginParams(int width, float weight, int top, int bottom, int left, int right) {
        // A negative margin or weight leaves the default in place. MATCH_PARENT is -1, so passing
        // it as a margin also leaves that margin unset.
        LinearLayout.LayoutParams params = createWeightedParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
        if (top >= 0) params.topMargin = top;
        if (left >= 0) params.leftMargin = left;
        if (right >= 0) params.rightMargin = right;
        if (bottom >= 0) {
            params.bottomMargin = bottom;
        }
        return params;
    }

    /**
     * Creates basic layout parameters with specified dimensions.
     *
     * @param width The width specification constant
     * @param height The height specification constant
     * @return New LinearLayout.LayoutParams instance
     */
    private static LinearLayout.LayoutParams createLayoutParams(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    /**
     * Creates layout parameters with a specified weight.
     *
     * @param width The width specification constant
     * @param height The height specification constant
     * @param weight The layout weight value (negative for no weight)
     * @return Configured LinearLayout.LayoutParams
     */
    private static LinearLayout.LayoutParams createWeightedParams(int width, int height, float weight) {
        LinearLayout.LayoutParams params = createLayoutParams(width, height);
        if (weight >= 0) params.weight = weight;
        return params;
    }

    /**
     * Creates full-width layout parameters with margins.
     *
     * @param bottom Bottom margin in pixels (negative for no margin)
     * @param left Left margin in pixels (negative for no margin)
     * @param right Right margin in pixels (negative for no margin)
     * @return Configured full-width LinearLayout.LayoutParams
     */
    private static LinearLayout.LayoutParams createFullWidthParams(int bottom, int left, int right) {
        // Weight -1 and top -1 leave both unset, so only the bottom, left and right values given
        // here can apply.
        return createMarginParams(ViewGroup.LayoutParams.MATCH_PARENT, -1, -1, bottom, left, right);
    }

    /**
     * Creates column-aligned layout parameters for multi-column layouts.
     *
     * @param columns Number of columns to distribute
     * @return Configured column LinearLayout.LayoutParams
     */
    private LinearLayout.LayoutParams createColumnParams(int columns) {
        // The width is the screen width split evenly, for example 1080 px / 2 columns = 540 px. A
        // columns value of 0 throws ArithmeticException.
        int width = activity.getResources().getDisplayMetrics().widthPixels / columns;
        // Weight 1, a top margin of 3 * PADDING and side margins of 2 * PADDING each; no bottom
        // margin.
        return createMarginParams(width,
                1, PADDING * 3, -1, PADDING * 2, PADDING * 2);
    }

    /**
     * Creates a horizontal linear layout containing the given views.
     *
     * @param addRtl Whether to add the views in reverse order
     * @param views Array of views to add to the layout
     * @return Configured LinearLayout containing the views
     */
    private LinearLayout createRowLayout(boolean addRtl, View... views) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        if (addRtl) {
            // Arrays.asList wraps the views array itself, so the reverse reorders that array in
            // place and toArray copies back into the same array.
            List<View> rtlViews = Arrays.asList(views);
            Collections.reverse(rtlViews);
            views = rtlViews.toArray(views);
        }
        for (View view : views) {
            layout.addView(view);
        }
        return layout;
    }

    /**
     * Sets the activity context for this builder.
     *
     * @param activity The activity to use
     */
    private void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Sets text value for a TextView from either a string or resource ID.
     *
     * @param textView The TextView to update
     * @param text Text as String or Integer resource ID
     */
    private static void setTextValue(TextView textView, Object text) {
        // A CharSequence is shown as is, and an Integer is taken as a string resource id. Any
        // other type leaves the text unchanged, and null throws NullPointerException on getClass.
        if (text instanceof CharSequence)
            textView.setText((CharSequence) text);
        else if (text.getClass().equals(Integer.class))
            textView.setText((int) text);
    }

    /**
     * Creates and returns a styled button with specified properties.
     *
     * @param ctx Context for creating the button
     * @param text Button text
     * @param marginParams Layout parameters for the button
     * @param color Button background color resource ID
     * @param listener Click listener for the button
     * @return Configured Button instance
     */
    private static Button createButton(Context ctx, Object text, LinearLayout.LayoutParams marginParams, int color, View.OnClickListener listener) {
        Button button = new Button(ctx);
        setTextValue(button, text);
        // This drawable stays the background unless a positive color id replaces it below; callers
        // pass -1 to keep it.
        button.setBackgroundResource(R.drawable.my_button);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
        button.setLayoutParams(marginParams);
        button.setGravity(Gravity.CENTER_HORIZONTAL);
        button.setTextColor(Color.parseColor("#ffffff"));
        if (color > 0) {
            button.setBackgroundColor(ctx.getResources().getColor(color));
        }
        if (listener != null) {
            button.setOnClickListener(listener);
        }

        return button;
    }

    /**
     * Creates a styled TextView with specified properties.
     *
     * @param text Text content for the TextView
     * @param params Layout parameters for positioning
     * @param size Text size in DP units
     * @param color Text color value
     * @param addToLayout Whether to add the view to the main layout
     * @return Configured TextView instance
     */
    private TextView createTextView(Object text, LinearLayout.LayoutParams params, int size, int color, boolean addToLayout) {
        // The application context is used, not the activity, so the view does not take the
        // activity theme.
        Context ctx = CyviFenApplication.instance;
        TextView textView = new TextView(ctx);
        setTextValue(textView, text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        textView.setLayoutParams(params);
        textView.setTextColor(color);
        // The font is loaded from assets again for every text view created.
        textView.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/assistant_regular.ttf"));
        // The padding is a fifth of the text size, applied as raw pixels with integer division.
        // Size 25 gives 5 px, 20 gives 4 px and 15 gives 3 px.
        int padding = size / 5;
        textView.setPadding(padding, padding, padding, padding);
        if (addToLayout) {
            addToLayout(textView);
        }
        return textView;
    }

    /**
     * The view is added to mainLayout before the id is set, so findViewById on the current screen
     * (as in setTextById) can reach it.
     */
    private void addTextWithId(Object text, LinearLayout.LayoutParams params, int size, String color, int id) {
        TextView styledText = createColoredText(text, params, size, color);
        styledText.setId(id);
    }
    private void applyLayoutDirection() {
        // The direction is always RTL here. Left or right alignment comes from the gravity set in
        // setupLayout.
        mainLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    }

    private void addIcon(Drawable icon) {
        int height = icon.getIntrinsicHeight();
        // Icons taller than 210 px are scaled to 192 px high with the aspect ratio kept. For
        // example, 256 x 300 becomes 163 x 192.
        if (height > 210) {
            try {
                // A drawable that is not a BitmapDrawable throws here; the catch logs it and the
                // icon is shown unscaled.
                Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
                // Scale the icon down to a height of 192 pixels
                double scaleFactor = 192. / height;
                int newSize = (int) Math.floor(icon.getIntrinsicWidth() * scaleFactor);
                int newHeight = (int) Math.floor(height * scaleFactor);
                Resources resources = getActivity().getResources();
                icon = new BitmapDrawable(
                        resources,
                        Bitmap.createScaledBitmap(bitmap, newSize, newHeight, true));
            } catch (Throwable e) {
                Logger.i("DynamicScreens", "addIcoToLayout - resize got error: " + e);
            }
        }
        ImageView img = new ImageView(getActivity());
        img.setImageDrawable(icon);
        img.setPadding(20, 20, 20, 20);
        // Index 0 puts the icon above every view already in the layout.
        addToLayoutAt(img, 0);
    }

    /**
     * Creates a styled text with proper indentation for list items.
     *
     * @param text Source text to format
     * @return SpannableString with applied indentation
     */
    private static SpannableString createIndentedText(CharSequence text) {
        SpannableString ss = new SpannableString(text);
        int indentValue = 25;
        ss.setSpan(new LeadingMarginSpan.Standard(5, indentValue), 0, text.length(), 0);

        return ss;
    }

    /**
     * Creates a ScrollView containing one or more views.
     *
     * @param scrollPosition Position of the scrollbar (vertical position)
     * @param views Views to add to the scroll view
     * @return Configured ScrollView instance
     */
    private ScrollView createScrollView(int scrollPosition, View... views) {
        // No views gives null and no scroll view is built.
        if (views.length <= 0) {
            return null;
        }
        ScrollView scroll = new ScrollView(activity);
        // A ScrollView holds only one direct child, so several views are wrapped in a vertical
        // LinearLayout. A single view is added unwrapped and must not be null.
        if (views.length == 1) {
            scroll.addView(views[0]);
        } else {

            LinearLayout innerLayout = new LinearLayout(activity);
            innerLayout.setOrientation(LinearLayout.VERTICAL);
            for (View view : views) {
                // A null entry, such as a text view that failed to build, is skipped so the others
                // are still shown.
                if (view == null)
                    continue;
                innerLayout.addView(view);
            }
            scroll.addView(innerLayout);
        }

        scroll.setVerticalScrollBarEnabled(true);
        // The scrollbar stays visible instead of fading, so users can tell the text scrolls.
        scroll.setScrollbarFadingEnabled(false);
        scroll.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        scroll.setVerticalScrollbarPosition(scrollPosition);
        // The height is 10 px with weight 1, so inside a LinearLayout the scroll view takes a
        // share of the leftover space.
        LinearLayout.LayoutParams params = createWeightedParams(ViewGroup.LayoutParams.WRAP_CONTENT, 10, 1);
        scroll.setLayoutParams(params);

        return scroll;
    }

    /**
     * Creates layout parameters that match the width of the parent container.
     *
     * @return Configured width-matching LinearLayout.LayoutParams
     */
    private LinearLayout.LayoutParams createMatchWidthParams() {
        return createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Updates the text of a TextView identified by its resource ID.
     *
     * @param text New text value
     * @param id Resource ID of the TextView
     */
    public void setTextById(Object text, int id) {
        Activity activity = getActivity();
        // The id must belong to a TextView in the current content view; otherwise textView is null and
        // the next line throws.
        TextView textView = activity.findViewById(id);
        textView.setVisibility(View.INVISIBLE);
        setTextValue(textView, text);
        textView.setVisibility(View.VISIBLE);
    }

    /**
     * Adds a view to the main layout container.
     *
     * @param view The view to add
     */
    public void addToLayout(View view) {
        try {
            // Failures are only logged, such as a view that already has a parent or a null
            // mainLayout after a failed setupLayout.
            mainLayout.addView(view);
        } catch (Exception e) {
            Logger.d("DynamicScreens", "AddToLayout " + e);
        }
    }

    /**
     * Adds a view to the main layout at a specific position.
     *
     * @param view The view to add
     * @param index Position index where the view should be added
     */
    public void addToLayoutAt(View view, int index) {
        try {
            mainLayout.addView(view, index);
        } catch (Exception e) {
            Logger.d("DynamicScreens", "AddToLayout with index" + e);
        }
    }

    /**
     * Adds a new button to the layout.
     *
     * @param ctx Context for creating the button
     * @param text Button text
     * @param marginParams Layout parameters for the button
     * @return The created button
     */
    public Button addButton(Context ctx, Object text, LinearLayout.LayoutParams marginParams) {
        Button button = createButton(ctx, text, marginParams, -1, null);
        addToLayout(button);
        return button;
    }

    /**
     * Displays a title, subtitle, and a button.
     *
     * @param title Title text or resource ID
     * @param subtitle Subtitle text or resource ID
     * @param button Button text or resource ID
     */
    public void showTitleSubtitle(Object title, Object subtitle, Object button) {
        showTitleSubtitleAndButton(title, subtitle, button, null);
    }

    /**
     * A step's screen from string resource ids; an id below 1 (a step without that text) is left
     * out.
     */
    public void setContent(int title, int subtitle, int button) {
        showTitleSubtitle(title > 0 ? title : null, subtitle > 0 ? subtitle : null, button > 0 ? button : null);
    }

    /**
     * Displays a title, subtitle, and a button.
     *
     * @param title Title text or resource ID
     * @param subtitle Subtitle text or resource ID
     * @param button Button text or resource ID
     * @param listener Click listener for the button
     */
    public void showTitleSubtitleAndButton(Object title, Object subtitle, Object button, View.OnClickListener listener) {
        // This replaces the content view, so everything from the previous screen is dropped before
        // the title is added.
        setupLayout();
        // Height 0 with weight 1 lets the text share the vertical space by weight.
        LinearLayout.LayoutParams params = createWeightedParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1);
        if (!Utils.isEmptyValue(title)) {
            addTextWithId(title, params, 25, ThemeColors.getTitleColor(), R.id.dynamic_screen_title_text);
        }
        if (!Utils.isEmptyValue(subtitle)) {
            // params is the same object already attached to the title view, so this weight change
            // applies to the title as well.
            params.weight = 2;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            addTextWithId(subtitle, params, 20, "#919191", R.id.dynamic_screen_sub_title_text);
        }
        if (!Utils.isEmptyValue(button)) {
            showMainButton(button, listener);
        }
    }

    /**
     * Creates a text view with specified color and properties.
     *
     * @param text Text content
     * @param params Layout parameters
     * @param size Text size in DP
     * @param color Text color as hex string
     * @return Configured TextView
     */
    public TextView createColoredText(Object text, LinearLayout.LayoutParams params, int size, String color) {
        int colorVal = Color.parseColor(color);
        return createTextView(text, params, size, colorVal, true);
    }

    /**
     * Displays the pre-VPN preparation screen with instructions.
     */
    public void showPreVpnScreen() {
        // Zero is passed for the subtitle and button. showTitleSubtitleAndButton adds each one
        // only when Utils.isEmptyValue is false for it.
        Integer nothing = 0;
        showTitleSubtitle(
                R.string.sc_install_pre_vpn_text1,
                nothing, nothing);

        // The three texts below share this one params object.
        LinearLayout.LayoutParams params = createWeightedParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1);
        createColoredText(
                R.string.sc_install_pre_vpn_text2,
                params, 20, "#919191");

        createColoredText(
                R.string.sc_install_pre_vpn_text3,
                params, 20, "#919191");

        createColoredText(
                R.string.sc_install_pre_vpn_text4,
                params, 15, "#919191");

        // The button is added last so it sits below the texts.
        showButton(R.string.button_continue);
    }

    /**
     * Removes a view from the layout.
     *
     * @param view View to remove
     */
    public void removeFromLayout(View view) {
        try {
            // Exceptions are dropped silently; removing a view that is not a child does nothing.
            mainLayout.removeView(view);
        } catch (Exception e) {
        }
    }

    /**
     * Displays or updates the main button.
     *
     * @param text Button text or resource ID
     */
    public void showButton(Object text) {
        showMainButton(text, null);
    }

    /**
     * Visually initializes and places the main button with the given text and click listener.
     * This method finds the main button within the activity, updates its text, sets its visibility,
     * attaches the provided click listener if available, adds the button to the layout, and
     * moves the support text below it if it was previously created.
     *
     * @param text The text or resource ID to display on the button
     * @param listener The click listener that will be attached to the button
     */
    public void showMainButton(Object text, View.OnClickListener listener) {
        Activity activity = getActivity();
        // main_button comes from the inflated main_screen layout. If it is missing, mainButton is
        // null and setTextValue throws.
        Button mainButton = activity.findViewById(R.id.main_button);
        // It is removed and added again so that it moves to the end of the layout, below views
        // added since the layout was inflated.
        removeFromLayout(mainButton);
        setTextValue(mainButton, text);
        mainButton.setVisibility(View.VISIBLE);
        if (listener != null)
            mainButton.setOnClickListener(listener);

        addToLayout(mainButton);
        // The support text is moved after the button so it always stays last.
        if (supportTextAdded) {
            TextView supportText = activity.findViewById(R.id.dynamic_screen_support_text);
            removeFromLayout(supportText);
            addToLayout(supportText);
        }
    }

    /**
     * Sets up the main layout by inflating the standard layout and applying direction.
     */
    public void setupLayout() {
        try {
            Activity activity = getActivity();
            // setContentView discards the whole previous view tree, so mainLayout is looked up
            // again from the new one.
            activity.setContentView(R.layout.main_screen);
            mainLayout = activity.findViewById(R.id.main_layout);

            if (mainLayout == null) {
                // This jumps to the log in the catch and leaves mainLayout null. Later adds then
                // fail and are only logged by addToLayout.
                throw new Exception("DynamicScreens-SetLayout: Main is null");
            }
            applyLayoutDirection();
            if (mainLayout instanceof LinearLayout) {
                LinearLayout linear = (LinearLayout) mainLayout;
                // On RTL devices, children are aligned to the right; otherwise to the left.
                linear.setGravity(DeviceInfo.isRtl() ?
                        Gravity.RIGHT : Gravity.LEFT);
            }
        } catch (Exception e) {
            Logger.w("DynamicScreens", "SetLayout got error: " + Log.getStackTraceString(e));
        }
    }

    /**
     * Displays an uninstall protection screen with explanation and options.
     */
    public void showUninstallProtectionScreen() {
        try {
            // This call runs setupLayout, so the radio group below lands on a fresh screen.
            showTitleSubtitle(R.string.sc_install_pre_pass_text1, 0, 0);

            int layout_id = DeviceInfo.isRtl() ? R.layout.radio_group_rtl : R.layout.radio_group_ltr;
            RadioGroup agree =
                    (RadioGroup) getActivity().getLayoutInflater().inflate(layout_id, mainLayout, false);
            // The agree option is preselected when HaganatHasara.isScreenModeOdd returns true,
            // otherwise dont_agree.
            if (HaganatHasara.isScreenModeOdd()) {
                agree.check(R.id.agree);
            } else {
                agree.check(R.id.dont_agree);
            }
            // This is a direct addView rather than addToLayout, so a failure goes to the outer
            // catch and the button is not shown.
            mainLayout.addView(agree);
            showButton(R.string.button_continue);
        } catch (Throwable e) {
            Logger.e("DynamicScreens", "SetUninstallProtectionScreen", e, 0);
        }
    }
    /**
     * Adds an icon to the layout from the given file path.
     * If the path is empty or no drawable can be loaded from it, the method returns without doing anything.
     *
     * @param localIconPath The local path to the icon file
     */
    public void addIconByPath(String localIconPath) {
        if (Utils.isNullOrEmpty(localIconPath)) {
            return;
        }
        Drawable icon = Utils.loadDrawable(localIconPath);
        if (icon == null) {
            return;
        }
        addIcon(icon);
    }


    /**
     * Creates the support text view for the main layout and marks it so that
     * it is kept below the main button.
     *
     * @param localization_flag Flag passed on when creating the support text
     * @param customText Text passed on when creating the support text
     */
    public void addSupportText(boolean localization_flag, String customText) {
        Activity ctx = this.activity;
        View supportText = Utils.createSupportText(ctx, mainLayout, localization_flag, customText);
        if (supportText == null) {
            return;
        }

        // showMainButton finds the view by this id to keep it below the button. The flag is set
        // only when a view was created.
        supportText.setId(R.id.dynamic_screen_support_text);
        this.supportTextAdded = true;
    }


    /**
     * Displays the auto-installation explanation screen with a scrollable explanation
     * of the needed settings and a continue button.
     *
     * @param continueListener Click listener for the continue button
     * @param secondListener Not used
     */
    public void showAutoInstallationScreen(View.OnClickListener continueListener, View.OnClickListener secondListener) {
        // The screen is rebuilt from main_screen before any content is added.
        setupLayout();
        boolean isRtl = DeviceInfo.isRtl();
        try {
            int textColor;
            // Set text color based on app type
            if (CyviFenApplication.getAppPackageName().equals("com.etrog.vpn")) {
                textColor = Color.DKGRAY;
            } else {
                textColor = activity.getResources().getColor(R.color.normal_paragraf_text);
            }

            // Create title text
            String explainTitle = Utils.formatString(
                    R.string.auto_installation_explain_title,
                    CyviFenApplication.AppBranding.getAppName());

            // MATCH_PARENT (-1) and -1 leave the side margins unset, so only the bottom margin of
            // PADDING * 4 applies.
            addTextWithId(explainTitle, createFullWidthParams(PADDING * 4, ViewGroup.LayoutParams.MATCH_PARENT, -1), 25, ThemeColors.getTitleColor(), R.id.dynamic_screen_title_text);

            // Create explanation text before feature list
            String explainTextBeforeList = Utils.formatString(
                    R.string.auto_installation_explain_text_prefix,
                    CyviFenApplication.AppBranding.getAppName());

            // This text and the next two are not added to mainLayout, because they go into the
            // scroll view. A view with two parents would throw.
            TextView textBeforeList = createTextView(explainTextBeforeList,
                    createFullWidthParams(PADDING * 2, ViewGroup.LayoutParams.MATCH_PARENT, -1),
                    20, textColor, false);

            // Create explanation text after feature list
            String explainTextAfterList = Utils.formatString(
                    R.string.auto_installation_explain_text_suffix,
                    CyviFenApplication.AppBranding.getAppName()
            );

            TextView textAfterList = createTextView(explainTextAfterList,
                    createMatchWidthParams(),
                    20, textColor, false);

            // Create feature list with HTML formatting
            TextView explainTextFeatures = null;
            try {
                String features = Utils.formatString(
                        R.string.auto_installation_explain_text_settings_list,
                        CyviFenApplication.AppBranding.getAppName());
                // Only the start side gets a 3 * PADDING margin: the right in RTL, the left in
                // LTR. The MATCH_PARENT value leaves the other side unset.
                explainTextFeatures = createTextView(createIndentedText(Html.fromHtml(features)),
                        createFullWidthParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                isRtl ? ViewGroup.LayoutParams.MATCH_PARENT : PADDING * 3,
                                isRtl ? PADDING * 3 : ViewGroup.LayoutParams.MATCH_PARENT),
                        15, textColor, false);
            } catch (Throwable e) {
                // On failure, explainTextFeatures stays null and createScrollView skips it.
                Logger.d("DynamicScreens", "afterAccessibilityScreen - feature list - Error: " + Log.getStackTraceString(e));
            }

            // Add elements to a scrollable view
            ScrollView mainScrollView =
                    createScrollView(isRtl ? View.SCROLLBAR_POSITION_LEFT : View.SCROLLBAR_POSITION_RIGHT,
                            textBeforeList, explainTextFeatures, textAfterList);

            addToLayout(mainScrollView);
        } catch (Throwable e) {
            Logger.i("DynamicScreens", "afterAccessibilityScreen - Error: " + e);
        }

        // Create bottom button container
        LinearLayout.LayoutParams confirmParams = createColumnParams(1);

        Button confirm =
                createButton(activity, R.string.auto_installation_explain_continue, confirmParams,
                        R.color.button_bkg_confirm_automation, continueListener);

        // With a single view, the RTL reversal changes nothing.
        addToLayout(createRowLayout(isRtl, confirm));
    }

    /**
     * Creates a checkbox with localized text based on device layout direction.
     *
     * @param text Text to display next to the checkbox
     * @return Configured CheckBox instance
     */
    public CheckBox createCheckBox(Object text) {
        boolean rtl = DeviceInfo.isRtl();
        int layout_id = rtl ? R.layout.chckbox_rtl_layout : R.layout.chckbox_ltr_layout;
        CheckBox checkBox =
                (CheckBox) getActivity().getLayoutInflater().inflate(layout_id, null);
        setTextValue(checkBox, text);
        addToLayout(checkBox);
        return checkBox;
    }

    void addLayoutResource(int resource, LinearLayout.LayoutParams params) {
        try {
            // The screen is rebuilt first, so the resource becomes the only content added here.
            // Errors are ignored silently.
            setupLayout();
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // A null root means the params passed in decide the size and margins.
            View resourceLayout = inflater.inflate(resource, null);
            this.mainLayout.addView(resourceLayout, params);
        } catch (Throwable e) {
        }
    }
    /**
     * Gets the current activity associated with this builder.
     *
     * @return The current activity instance or null if not set
     */
    public Activity getActivity() {
        return activity;
    }
}
