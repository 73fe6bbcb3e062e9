/*
 * Calls the module's SDK extension points: whether an extension blocks the automatic confirmation
 * of audited bills (such bills are then confirmed in their own confirm operation), and the
 * second-development fields an initialization bill hands on to its contract.
 */
package kd.tmc.cfm.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.extplugin.PluginProxy;
import kd.sdk.tmc.cfm.extpoint.audit.IAuditAutoConfirmExtension;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CfmBillSDKHelper {

    /** 单据自身的标识和状态，不属于二开字段 */
    private static final List<String> SYSTEM_FIELDS = Arrays.asList("id", "billno", "billstatus");

    /**
     * 是否有扩展阻止审核自动确认（任一扩展返回真即阻止）
     */
    public static boolean isBlockAutoConfirm() {
        PluginProxy<IAuditAutoConfirmExtension> proxy = PluginProxy.create(IAuditAutoConfirmExtension.class,
                "kd.sdk.tmc.cfm.extpoint.audit.IAuditAutoConfirmExtension.isBlockAutoConfirm");
        return proxy.callReplace(IAuditAutoConfirmExtension::isBlockAutoConfirm).contains(Boolean.TRUE);
    }

    /**
     * 单据是否使用扩展阻止自动确认：扩展阻止自动确认，且单据由业务确认处理（结算中心的单据由结算
     * 中心受理，不在此列）。这类单据的确认、担保和债券处理都放在确认操作中。
     */
    public static boolean isUseSdkBlockConfirm(DynamicObject bill) {
        return !CreditorTypeEnum.isSettleCenter(bill.getString("creditortype")) && isBlockAutoConfirm();
    }

    /**
     * 初始化单的二开字段带到合同：初始化单表头上合同实体也有、而合同尚未取值的字段（标识、编号、状态除外），原值带入
     */
    public static void dealInitBillSecondDevFields(DynamicObject initBill, DynamicObject contractBill) {
        for (IDataEntityProperty property : new ArrayList<>(initBill.getDataEntityType().getProperties())) {
            String name = property.getName();
            Object value = initBill.get(name);
            if (SYSTEM_FIELDS.contains(name) || value instanceof DynamicObjectCollection || EmptyUtil.isEmpty(value)
                    || contractBill.getDataEntityType().getProperty(name) == null || EmptyUtil.isNoEmpty(contractBill.get(name))) {
                continue;
            }
            contractBill.set(name, value);
        }
    }
}
