package installation;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.R;

import java.util.ArrayList;
import java.util.List;

import app.checklist.CheckListManager;
import app.installation.InstallAction;

/**
 * A runtime permission named by the step (ALLOW_PHOTOS_ACCESS, ALLOW_LOCATION_ACCESS,
 * ALLOW_SMS_ACCESS, ALLOW_NOTIFICATIONS_ACCESS): passes once granted, or once the user refused
 * it more often than maxRetries, and asks for it with the system's permission dialog.
 */
public class PermissionAccessAction extends InstallAction
{
	static final int REQUEST_PERMISSION = 6;

	public PermissionAccessAction(String name, int primaryScreen, int secondaryScreen, int maxRetries, CheckListManager flow)
	{
		super(name, primaryScreen, secondaryScreen, R.string.sc_install_pre_permission, R.string.sc_install_pre_permission_subt, maxRetries, flow);
	}

	/**
	 * The permissions a step asks for on this Android version; none when the version has no such
	 * runtime permission.
	 */
	static String[] permissionsFor(String name)
	{
		int sdk = Build.VERSION.SDK_INT;
		switch (name)
		{
			case "ALLOW_PHOTOS_ACCESS":
				return new String[]{sdk >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE};
			case "ALLOW_LOCATION_ACCESS":
				return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
			case "ALLOW_SMS_ACCESS":
				return new String[]{Manifest.permission.READ_SMS};
			case "ALLOW_NOTIFICATIONS_ACCESS":
				return sdk >= Build.VERSION_CODES.TIRAMISU ? new String[]{Manifest.permission.POST_NOTIFICATIONS} : new String[0];
			default:
				return new String[0];
		}
	}

	static String[] missing(String[] permissions)
	{
		List<String> missing = new ArrayList<>();
		for (String permission : permissions)
		{
			if (CyviFenApplication.instance.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
				missing.add(permission);
		}
		return missing.toArray(new String[0]);
	}

	@Override
	protected boolean checkCondition(boolean isLast, boolean checkOnly)
	{
		return isLast || missing(permissionsFor(name)).length == 0;
	}

	@Override
	protected void execute(Activity activity, boolean isLast)
	{
		activity.requestPermissions(missing(permissionsFor(name)), REQUEST_PERMISSION);
	}
}
