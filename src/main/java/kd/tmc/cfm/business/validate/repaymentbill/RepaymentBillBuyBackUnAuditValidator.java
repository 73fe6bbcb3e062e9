/*
 * Blocks un-auditing a bond-type repayment bill while a resale of the same bond is still in
 * progress. validate reads each bill's loan type and calls checkOnWayReSellInfo only for bonds.
 * That method maps every loan entry to its original bond id and queries cfm_loanbill_bond for
 * submitted resale bills tied to those ids. Any matches become one error message that lists their
 * bill numbers. getSelector adds the loan type and entry fields this path reads to the inherited
 * field list.
 */
package kd.tmc.cfm.business.validate.repaymentbill;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 回购属性融资单据反审核校验器
 */
public class RepaymentBillBuyBackUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("loantype");
        selector.add("loans");
        // The joined path "loans.e_loanbill" gives checkOnWayReSellInfo the referenced loan bill
        // on each entry.
        selector.add(String.join(".", "loans", "e_loanbill"));
        return selector;
    }

    public void validate(ExtendedDataEntity[] extendedDatas) throws KDBizException {
        for (ExtendedDataEntity extendedData : extendedDatas) {
            DynamicObject repayBill = extendedData.getDataEntity();
            // Bills whose loan type is not a bond are never checked here and always pass.
            if (LoanTypeEnum.isBond(repayBill.getString("loantype"))) {
                String result = checkOnWayReSellInfo(extendedData);
                // checkOnWayReSellInfo returns null when nothing is in progress; otherwise it
                // returns the finished message text.
                if (!EmptyUtil.isEmpty(result)) {
                    addErrorMessage(extendedData, result);
                }
            }
        }
    }

    private String checkOnWayReSellInfo(ExtendedDataEntity dataEntity) {
        //校验是否存在在途已提交的转售单据
        DynamicObject repayBill = dataEntity.getDataEntity();
        DynamicObjectCollection loans = repayBill.getDynamicObjectCollection("loans");
        Set<Long> initBondIds = new HashSet<>();
        for (DynamicObject loanEntry : loans) {
            DynamicObject loanF7 = loanEntry.getDynamicObject("e_loanbill");
            // An entry with no referenced loan bill is skipped and adds no id.
            if (loanF7 == null) {
                continue;
            }
            Long bondId = loanF7.getLong("id");
            // When the referenced bill is itself a resale, its initbondnof7 id is used, so a bond
            // and its resales resolve to the same original id. For example, entries pointing at
            // bond 100 and at a resale of 100 both yield 100, and the set keeps one copy.
            if (loanF7.getBoolean("resellbond")) {
                bondId = loanF7.getLong("initbondnof7.id");
            }
            initBondIds.add(bondId);
        }
        // Matches resale bills whose original bond is one of the collected ids and whose
        // billstatus equals the SUBMIT value.
        QFilter onWayFilter = new QFilter("initbondnof7.id", "in", initBondIds)
                .and("resellbond", "=", true)
                .and("billstatus", "=", BillStatusEnum.SUBMIT.getValue());
        // Only billno is fetched, because the message needs nothing else.
        DynamicObjectCollection billnos = QueryServiceHelper.query("cfm_loanbill_bond", "billno", onWayFilter.toArray());
        if (billnos.size() > 0) {
            // For example, hits "A" and "B" become "A,B", which fills the %s in the message.
            String billnoStr = billnos.stream().map(o -> o.getString("billno")).collect(Collectors.joining(","));
            return ResManager.loadKDString("该债券项下有在途已提交的转售单：%s，反审核会导致数据不一致，请先处理在途的转售单。",
                    "RepaymentBillBuyBackUnAuditValidator_1", "tmc-cfm-business", billnoStr);
        }
        return null;
    }
}
