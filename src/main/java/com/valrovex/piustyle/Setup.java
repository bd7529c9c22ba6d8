/*
 * Plain data holder for a setup response, mapped to and from JSON by Gson. Each field reads the
 * JSON key named in its @SerializedName instead of the field name. @Expose only matters when Gson
 * is configured to skip fields without it.
 */
package com.valrovex.piustyle;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Setup {

    /**
     * Boxed types are used so a key missing from the JSON leaves the field null rather than a
     * default primitive.
     */
    @SerializedName("os")
    @Expose
    private String os;
    /**
     * Read as a JSON number, so a version like 2.1 compares numerically.
     */
    @SerializedName("app_version")
    @Expose
    private Double appVersion;
    /**
     * The left and right menu flags stay null when absent, so callers must handle null as well as
     * true and false.
     */
    @SerializedName("enable_left_menu")
    @Expose
    private Boolean enableLeftMenu;
    @SerializedName("enable_right_menu")
    @Expose
    private Boolean enableRightMenu;

    /**
     * 
     * @return
     *     The os
     */
    public String getOs() {
        return os;
    }

    /**
     * 
     * @param os
     *     The os
     */
    public void setOs(String os) {
        this.os = os;
    }

    /**
     * 
     * @return
     *     The appVersion
     */
    public Double getAppVersion() {
        return appVersion;
    }

    /**
     * 
     * @param appVersion
     *     The app_version
     */
    public void setAppVersion(Double appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * 
     * @return
     *     The enableLeftMenu
     */
    public Boolean getEnableLeftMenu() {
        return enableLeftMenu;
    }

    /**
     * 
     * @param enableLeftMenu
     *     The enable_left_menu
     */
    public void setEnableLeftMenu(Boolean enableLeftMenu) {
        this.enableLeftMenu = enableLeftMenu;
    }

    /**
     * 
     * @return
     *     The enableRightMenu
     */
    public Boolean getEnableRightMenu() {
        return enableRightMenu;
    }

    /**
     * 
     * @param enableRightMenu
     *     The enable_right_menu
     */
    public void setEnableRightMenu(Boolean enableRightMenu) {
        this.enableRightMenu = enableRightMenu;
    }

}
