/*
 * A process-wide singleton that holds whether analytics reporting is on, plus the city and VTM
 * values that AnalyticsEvents attaches to every event. clearInstance lets initialization start
 * over from a fresh state that is disabled and has no params.
 */
package ru.zenrenix.taxophone.provider.analytics.metrica.state;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsState
{
    private static AnalyticsState instance;

    private boolean enabled;
    private Map<String, Object> params;

    public static AnalyticsState getInstance()
    {
        if (instance == null)
        {
            synchronized (AnalyticsState.class)
            {
                if (instance == null)
                    instance = new AnalyticsState();
            }
        }

        return instance;
    }

    public void setCityAndVtm(String cityName, String vtmName)
    {
        // Each call replaces the old map with a new one, so a map that getParams handed out
        // earlier is not updated.
        params = new HashMap<>();
        params.put("city", cityName);
        params.put("VTM", vtmName);
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public Map<String, Object> getParams()
    {
        // Значения по умолчанию, пока город и ВТМ не заданы
        if (params == null)
        {
            // Built anew on each call, so changes a caller makes to this map never persist.
            Map<String, Object> defaultParams = new HashMap<>();
            defaultParams.put("city", " ");
            defaultParams.put("VTM", " ");
            return defaultParams;
        }

        return params;
    }

    /**
     * Only drops the static reference. This object keeps its fields, but the next getInstance
     * creates a new one with enabled false and params null.
     */
    public void clearInstance()
    {
        instance = null;
    }
}
