/*
 * Extension (renewal) helper: tells whether a loan contract may be extended once more by the given
 * extension bill: its financing model must allow extension, no other extension of the contract
 * may be in progress, and the contract's extensions must stay below the model's maximum count.
 */
package kd.tmc.cfm.common.helper;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public class ExtendHelper {

    /** 未配置展期最大次数时的上限 */
    private static final int DEFAULT_MAX_COUNT = 99;

    /**
     * @param bill 展期单
     * @param opType "extend"：按合同展期单（cfm_contractextendbill）计数，其他按单据自身实体
     * @return 左：是否允许展期；右：不允许的原因
     */
    public static Pair<Boolean, String> isExtendAllowed(DynamicObject bill, String opType) {
        DynamicObject productFactory = DefaultProductFactoryHelper.getProductFactoryOrDefault(bill);
        if (!productFactory.getBoolean("iscandefer")) {
            return Pair.of(false, ResManager.loadKDString("该合同不允许展期。", "ExtendHelper_0", "tmc-cfm-common"));
        }
        String entity = "extend".equals(opType) ? "cfm_contractextendbill" : bill.getDataEntityType().getName();
        DynamicObject contract = bill.getDynamicObject("loancontractbill");
        Object contractId = contract != null ? contract.getPkValue() : bill.getLong("sourcebillid");
        QFilter otherFilter = new QFilter("loancontractbill", "=", contractId).or("sourcebillid", "=", contractId)
                .and("id", "!=", bill.getLong("id"));
        // 在途：暂存、已提交，或已审核未确认
        QFilter onWayFilter = new QFilter("billstatus", "in", new Object[]{BillStatusEnum.SAVE.getValue(), BillStatusEnum.SUBMIT.getValue()})
                .or(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                        .and("confirmstatus", "!=", ConfirmStatusEnum.YETCONFIRM.getValue()));
        if (QueryServiceHelper.exists(entity, new QFilter[]{otherFilter, onWayFilter})) {
            return Pair.of(false, ResManager.loadKDString("已经存在在途展期单，请先完成在途展期。", "ExtendHelper_1", "tmc-cfm-common"));
        }
        int maxCount = productFactory.getInt("defermaxcount");
        if (QueryServiceHelper.query(entity, "id", new QFilter[]{otherFilter}).size() >= (maxCount > 0 ? maxCount : DEFAULT_MAX_COUNT)) {
            return Pair.of(false, ResManager.loadKDString("该合同的展期次数已达到融资模型的展期最大次数。", "ExtendHelper_2", "tmc-cfm-common"));
        }
        return Pair.of(true, null);
    }
}
