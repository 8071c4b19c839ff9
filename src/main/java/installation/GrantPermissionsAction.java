package installation;

import android.app.Activity;

import com.cyvifen.android.netsvpn.DeviceInfo;
import com.cyvifen.android.netsvpn.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.checklist.CheckListManager;
import app.installation.InstallAction;

/**
 * All the runtime permissions of the ALLOW_* steps in one request (SMS not on a Chromebook):
 * passes once all are granted or after two refusals.
 */
public class GrantPermissionsAction extends InstallAction
{
	public GrantPermissionsAction(CheckListManager flow)
	{
		super("GRANT_PERMISSIONS", 140, 144, R.string.sc_install_pre_grant_permissions,
				R.string.sc_install_pre_grant_permissions_subt, 2, flow);
	}

	static String[] allPermissions()
	{
		List<String> all = new ArrayList<>();
		all.addAll(Arrays.asList(PermissionAccessAction.permissionsFor("ALLOW_LOCATION_ACCESS")));
		all.addAll(Arrays.asList(PermissionAccessAction.permissionsFor("ALLOW_PHOTOS_ACCESS")));
		if (!DeviceInfo.isChromeBook())
			all.addAll(Arrays.asList(PermissionAccessAction.permissionsFor("ALLOW_SMS_ACCESS")));
		all.addAll(Arrays.asList(PermissionAccessAction.permissionsFor("ALLOW_NOTIFICATIONS_ACCESS")));
		return all.toArray(new String[0]);
	}

	@Override
	protected boolean checkCondition(boolean isLast, boolean checkOnly)
	{
		return isLast || PermissionAccessAction.missing(allPermissions()).length == 0;
	}

	@Override
	protected void execute(Activity activity, boolean isLast)
	{
		activity.requestPermissions(PermissionAccessAction.missing(allPermissions()), PermissionAccessAction.REQUEST_PERMISSION);
	}
}
