package installation;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.R;

import app.checklist.CheckListManager;
import app.installation.InstallAction;

/**
 * Access to the files, to save the certificate there before it is installed from the settings.
 * Needed only before Android 10; it insists (no retry limit).
 */
public class FilesPermissionAction extends InstallAction
{
	static final int REQUEST_FILES = 5;

	public FilesPermissionAction(CheckListManager flow)
	{
		super("FILES_PERMISSION_INSIST", 90, 94, R.string.sc_install_pre_files_permission,
				R.string.sc_install_pre_files_permission_subt, -1, flow);
	}

	@Override
	protected boolean checkCondition(boolean isLast, boolean checkOnly)
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || CyviFenApplication.instance.checkSelfPermission(
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	protected void execute(Activity activity, boolean isLast)
	{
		activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_FILES);
	}
}
