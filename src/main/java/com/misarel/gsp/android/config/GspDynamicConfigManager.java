package com.misarel.gsp.android.config;

import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.utils.ContextUtils;

import android.app.Application;

/**
 * Switches of the GSP features. Attribute "a.b" is the string resource gsp_a_b of the app; an
 * attribute that is not there reads as null.
 */
public class GspDynamicConfigManager {
    private final Application application;

    public GspDynamicConfigManager(GspEnvironment env) {
        this.application = env.getApplication();
    }

    public static GspDynamicConfigManager getInstance() {
        return GspEnvironment.getInstance().getGspDynamicConfigManager();
    }

    public String getAttribute(String key) {
        int id = ContextUtils.getResIdByString(application, "string", "gsp_" + key.replace('.', '_'));
        return id == 0 ? null : application.getString(id);
    }
}
