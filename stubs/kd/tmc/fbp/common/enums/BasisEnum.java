/*
 * Replacement of the shared treasury base library: interest day-count bases (field "basis").
 */
package kd.tmc.fbp.common.enums;

public enum BasisEnum {
    Actual_360("act_360"),
    Actual_365("act_365"),
    Actual_actual("act_act"),
    ISDA_Actual_actual("isda_act_act"),
    ICMA_Actual_actual("icma_act_act"),
    ICMA_Actual_360("icma_act_360"),
    ICMA_Actual_365("icma_act_365"),
    ISDA_Actual_365("isda_act_365"),
    BUS_252("bus_252"),
    Japanese_Actual_365("jpn_act_365"),
    SIA_30_360("sia_30_360"),
    BMA_30_360("bma_30_360"),
    ISDA_30_360("isda_30_360"),
    European_30_360("eur_30_360"),
    ICMA_30_360("icma_30e_360"),
    DEP_30_360("dep_30_360");

    private final String value;

    BasisEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
