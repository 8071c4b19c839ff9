package com.cyvifen.android.custom_rom.activate_owner;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.netsvpn.R;
import com.cyvifen.android.utils.Utils;

import java.util.HashMap;

/**
 * Base stage-list screen. Whether this is OwnerFirstScreen or OwnerSecondScreen decides the header
 * and which stages appear.
 */
public class OwnerMainScreen extends HiddenActivity
{
    public static Activity activeScreen;

    public static LinearLayout mainLayout;

    private HashMap permissionsMap = null;

    public static boolean isOwner = false;

    /**
     * Does nothing when no activation process is in progress.
     */
    public static void launchAppropriateScreen(Activity current)
    {
        if (OwnerJs.isOnActivateOwnerProcess(false))
        {
            // The first screen is shown only if the device is not owner, the process is not
            // canceled, and under an hour (3600000 ms) has passed since activation; otherwise the
            // second screen is shown.
            if (!DeviceOwnerManager.isDeviceOwner() && !OwnerJs.isActivateOwnerProcessCanceled(false) && !OwnerJs.isPassedEnoughTimeFromOwnerProcessActivation(3600000))
            {
                OwnerFirstScreen.startScreen(current);
            }
            else
            {
                OwnerSecondScreen.startScreen(current);
            }
        }
    }

    private static void onStageButtonClicked(final ActivationStages.Stage stage, View view)
    {
        // A completed stage shows the message and still runs again.
        if (stage.completed)
        {
            Utils.showMessage(activeScreen, R.string.message_stage_success);
        }

        ActivationStages.runStage(stage.type, activeScreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Stage button clicks use this static reference, so the most recently created screen
        // receives them. The screen it replaces is finished, so stage lists do not pile up.
        if (activeScreen != null) activeScreen.finish();
        activeScreen = this;
        ActivationStages
                .init();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_web_view);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Rebuilt on every resume so results of stages done in settings are shown.
        refreshLayout();

        // Built once per instance. Entries marked true decide whether to ask; false entries are
        // only requested along with them.
        if (permissionsMap == null) {

            permissionsMap = new HashMap<>();
            permissionsMap.put("android.permission.GET_ACCOUNTS", true);
            permissionsMap.put("android.permission.WRITE_EXTERNAL_STORAGE", true);
            permissionsMap.put("com.google.android.providers.gsf.permission.READ_GSERVICES", true);
            permissionsMap.put("android.permission.ACCESS_FINE_LOCATION", false);
        }

        // appStart is false, so PermissionHelper limits this to one prompt per five minutes.
        PermissionHelper.requestMissingPermissions(activeScreen, permissionsMap, 100, false);
    }

    void refreshLayout()
    {
        try
        {

            isOwner = DeviceOwnerManager.isDeviceOwner();

            try
            {
                // mainLayout is static and may still hold a previous screen's views; a failure
                // here, such as null on first use, is ignored.
                mainLayout.removeAllViews();
            }
            catch (Throwable ignored) {
            }
            mainLayout = findViewById(R.id.main_layout);

            addHeaderViews();
            addStageViews();
        }
        catch (Throwable ignored) {
        }
    }

    void addStageViews()
    {
        try {

            ActivationStages.refreshStages();

            for (ActivationStages.Stage stage : ActivationStages.stages) {
                try {

                    // Each screen shows only the stages that belong to it
                    if (!(this instanceof OwnerSecondScreen == stage.isAfterActivation()))
                        continue;

                    TextView titleView = new TextView(this);
                    if (ActivationStages.StageType.ReverseProcess.equals(stage.type)) {
                        titleView.setPadding(0, 50, 0, 0);
                        titleView.setTextColor(Color.RED);
                    }

                    titleView.setText(stage.title);
                    titleView.setTextSize(18);

                    titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
                    titleView.setPaintFlags(titleView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                    titleView.setPadding(0, 80, 0, 0);

                    mainLayout.addView(titleView);
                    stage.titleView = titleView;
                    // A description view is added only for non-empty text; an exception here skips
                    // the rest of this stage only.
                    if (!stage.description.isEmpty()) {

                        TextView descriptionTextView = new TextView(this);

                        descriptionTextView.setTextSize(15);
                        descriptionTextView.setText(stage.description);
                        mainLayout.addView(descriptionTextView);
                        stage.descriptionView = descriptionTextView;
                    }

                    if (!stage.hideButton) {

                        Button button = new Button(this);
                        String text = stage.buttonText;
                        if (stage.completed) {
                            text = getResources().getString(R.string.button_done);
                        }
                        button.setText(text);
                        int color = Color.WHITE;
                        // A reverse-process button stays red even when completed; other buttons
                        // turn green once completed.
                        if (stage.type.ordinal() == ActivationStages.StageType.ReverseProcess.ordinal()) {
                            color = Color.RED;
                        } else {
                            if (stage.completed) {
                                color = Color.GREEN;
                            }
                        }

                        // Finishing stays disabled until developer mode is off; no listener is
                        // attached, so taps do nothing.
                        if (ActivationStages.StageType.FinishOwnerActivation.equals(stage.type)
                                && !ActivationStages.isStageDone(ActivationStages.StageType.TurnDeveloperModeOff)) {
                            button.setClickable(false);
                            color = Color.DKGRAY;
                        }
                        else
                        {

                            button.setOnClickListener(v ->
                                    {

                                onStageButtonClicked(stage, v);
                            });
                        }

                        button.setBackgroundColor(color);
                        button.setTextColor(Color.BLACK);

                        mainLayout.addView(button);
                        stage.button = button;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        catch (Throwable ignored) {
        }
    }

    void addHeaderViews() {
        try {

            TextView tv;

            // The first screen gets one header; any other screen gets a success or failure header
            // from owner activation, plus a subtitle.
            if (this instanceof OwnerFirstScreen) {

                TextView mainScreenHeader = new TextView(this);

                mainScreenHeader.setText(R.string.main_screen_header);
                mainScreenHeader.setTextSize(30);
                mainScreenHeader.setPadding(0, 50, 0, 50);
                mainLayout.addView(mainScreenHeader);
            }

            else {
                TextView headerView = new TextView(this);
                if (ActivationStages.isOwnerActivated()) {
                    headerView.setText(R.string.main_screen_header_after_owner_activation_success);
                } else {
                    headerView.setText(R.string.main_screen_header_after_owner_activation_failure);
                    headerView.setTextColor(Color.RED);
                }
                headerView.setTextSize(30);
                headerView.setPadding(0, 50, 0, 10);
                mainLayout.addView(headerView);

                tv = new TextView(this);
                tv.setText(R.string.main_screen_header_after_owner_activation);
                tv.setTextSize(25);
                tv.setPadding(0, 10, 0, 50);
                mainLayout.addView(tv);
            }
        }
        catch (Throwable ignored) {
        }
    }
}
