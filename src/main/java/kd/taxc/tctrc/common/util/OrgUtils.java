/*
 * Exposes the fixed id 1 of the local default org view through a getter.
 */
package kd.taxc.tctrc.common.util;

/**
 * 组织视图
 */
public class OrgUtils {

    /**
     * 本地默认的组织视图（行政组织结构）
     */
    private static final long LOCAL_DEFAULT_VIEW_ID = 1L;

    public static long getLocalDefaultViewId() {
        return LOCAL_DEFAULT_VIEW_ID;
    }
}
