// Stand-in for the host platform's form show parameter (kd.bos); for running this plug-in outside its host.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

/**
 * How a form is to be shown: app, caption and custom parameters.
 */
public class FormShowParameter {

    private String appId;

    private String serviceAppId;

    private String caption;

    private final Map<String, Object> customParams = new HashMap<>();

    public String getAppId() {
        return appId;
    }

    public String getServiceAppId() {
        return serviceAppId;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
