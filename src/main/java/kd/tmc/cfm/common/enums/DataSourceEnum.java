/*
 * Source application of a financing bill (field "datasource"), with the name of the application
 * used in messages: financing "cfm", settlement center (internal finance) "ifm", investment
 * "invest", bond issuance "bond", finance lease "fl".
 */
package kd.tmc.cfm.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum DataSourceEnum {
    CFM("cfm", "融资管理"),
    IFM("ifm", "结算中心"),
    INVEST("invest", "投资管理"),
    BOND("bond", "债券发行"),
    FL("fl", "融资租赁");

    private final String value;
    private final String name;

    DataSourceEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /** The display name of the data source with this value; the value itself when unknown. */
    public static String getName(String value) {
        for (DataSourceEnum source : values()) {
            if (source.value.equals(value)) {
                return ResManager.loadKDString(source.name, "DataSourceEnum_" + source.value, "tmc-cfm-common");
            }
        }
        return value;
    }

    public static boolean isCfm(Object value) {
        return CFM.value.equals(value);
    }

    public static boolean isIfm(Object value) {
        return IFM.value.equals(value);
    }

    public static boolean isInvest(Object value) {
        return INVEST.value.equals(value);
    }

    public static boolean isBond(Object value) {
        return BOND.value.equals(value);
    }

    public static boolean isFl(Object value) {
        return FL.value.equals(value);
    }
}
