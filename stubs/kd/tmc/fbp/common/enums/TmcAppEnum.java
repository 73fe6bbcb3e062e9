/*
 * Replacement of the shared treasury base library: treasury applications; getId is the app id that
 * application parameters (entity "tmc_parameter", field "appid") are kept under.
 */
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    CFM("cfm"),
    GM("gm");

    private final String value;

    TmcAppEnum(String value) {
        this.value = value;
    }

    public String getId() {
        return value;
    }
}
