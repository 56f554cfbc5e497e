package app.upgrade;

import android.os.Build;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.MiscDataProfile;

/**
 * Records the Android version the client runs on (security patch, release and SDK level), so a
 * later start can tell that the OS was upgraded.
 */
public class OsVersionUpdater {
    private final Db db;

    public OsVersionUpdater(Db db) {
        this.db = db;
    }

    public void update() {
        MiscDataProfile profile = (MiscDataProfile) db.getProfile(DbEnum.MISC_DATA);
        profile.setAndroidPatchVersion(Build.VERSION.SECURITY_PATCH);
        profile.setAndroidReleaseVersion(Build.VERSION.RELEASE);
        profile.setAndroidSdkVersion(Integer.toString(Build.VERSION.SDK_INT));
        db.saveProfile(profile);
    }
}
