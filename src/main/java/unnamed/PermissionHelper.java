/*
 * Checks a permission for the app's own process. A runtime denial gives PERMISSION_DENIED, and a
 * permission with no app op gives PERMISSION_GRANTED. Otherwise the result of noting the op for
 * the package decides between granted and -2.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.AppOpsManagerCompat;

public final class PermissionHelper {
	public static int checkPermission(Context context, String permission) {
		return checkOp(context, permission, android.os.Process.myPid(), android.os.Process.myUid(), context.getPackageName());
	}

	private static int checkOp(Context context, String permission, int pid, int uid, String packageName) {
		if (context.checkPermission(permission, pid, uid) == PackageManager.PERMISSION_DENIED) {
			return PackageManager.PERMISSION_DENIED;
		}
		String op = AppOpsManagerCompat.permissionToOp(permission);
		if (op == null) {
			return PackageManager.PERMISSION_GRANTED;
		} else if (packageName == null) {
			String[] packageNames = context.getPackageManager().getPackagesForUid(uid);
			if (packageNames == null || packageNames.length <= 0) {
				return PackageManager.PERMISSION_DENIED;
			}
			packageName = packageNames[0];
		}
		int mode = AppOpsManagerCompat.noteProxyOp(context, op, packageName);
		// -2: permission granted but the app op is not allowed
		return mode != 0 ? -2 : PackageManager.PERMISSION_GRANTED;
	}

}
