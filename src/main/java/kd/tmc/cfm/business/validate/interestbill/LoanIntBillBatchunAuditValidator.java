/*
 * Blocks batch un-audit of interest bills while any interest bill in the batch already has
 * downstream receipt or payment bills. For each entry of each batch bill, validate asks the
 * bill-tracking service for the downstream bills of the linked interest bill.
 * validateDownStreamInfo keeps only receipt and payment targets and collects their bill numbers
 * through findExistBillsMsg. It then records one error on the batch bill for every entry that has
 * such bills.
 */
package kd.tmc.cfm.business.validate.interestbill;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.cfm.common.resource.IfmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class LoanIntBillBatchunAuditValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds no fields of its own and returns the parent's selector list unchanged.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        IfmBizResource ifmBizResource = new IfmBizResource();

        // Each entry is traced separately, so a batch bill with several blocked entries receives
        // one error message per blocked entry.
        for (ExtendedDataEntity intExtend : dataEntity) {
            DynamicObject intBatchBill = intExtend.getDataEntity();
            DynamicObjectCollection batchEntryIntBills = intBatchBill.getDynamicObjectCollection("entry");

            for (DynamicObject intBill : batchEntryIntBills) {

                // 下游单据校验
                Map<String, HashSet<Long>> downStreamBillMap = BFTrackerServiceHelper.findTargetBills("cfm_interestbill", new Long[]{intBill.getLong("intbillid")});
                // The entry's intbillid is used as the source id under cfm_interestbill when
                // looking up downstream targets.
                validateDownStreamInfo(downStreamBillMap, ifmBizResource, intExtend);
            }
        }

    }


    /**
     * 校验下游收款单、付款单信息
     */
    private void validateDownStreamInfo(Map<String, HashSet<Long>> downStreamBillMap, IfmBizResource ifmBizResource, ExtendedDataEntity ede) {
        StringBuilder msg = new StringBuilder();
        // Downstream bills of any entity other than cas_recbill or cas_paybill are ignored.
        for (Map.Entry<String, HashSet<Long>> entry : downStreamBillMap.entrySet()) {
            String entityName = entry.getKey();
            if ("cas_recbill".equals(entityName) || "cas_paybill".equals(entityName)) {
                String existBillsMsg = findExistBillsMsg(ifmBizResource, entityName, entry.getValue());
                msg.append(existBillsMsg);
            }
        }

        // When the map is empty, or every query returns no rows, msg stays empty and no error is
        // added.
        if (msg.length() > 0) {
            // 下游单据存在不允许操作
            msg.insert(0, ifmBizResource.getExistTargetBillError());
            addErrorMessage(ede, msg.toString());
        }
    }

    private static String findExistBillsMsg(IfmBizResource ifmBizResource, String targetEntityName, HashSet<Long> targetBillIds) {

        // Loads only the bill numbers of the downstream ids. A null or empty result yields "", so
        // nothing is appended for that entity.
        DynamicObjectCollection query = QueryServiceHelper.query(targetEntityName, "billno", new QFilter[]{new QFilter("ID", "in", targetBillIds)});
        if (query != null && query.size() > 0) {
            List<String> billnos = query.stream().map(v -> v.getString("billno")).collect(Collectors.toList());
            String targetBillName = getName(targetEntityName);
            // The detail template gets the display name, or the raw entity key when getName
            // returns blank, plus the numbers joined by commas, for example "B001,B002".
            return String.format(ifmBizResource.getExistTargetBillDetail(), StringUtils.isBlank(targetBillName) ? targetEntityName : targetBillName, String.join(",", billnos));
        }
        return "";
    }

    /**
     * Maps an entity key to its localized display name. Any key not listed returns "", which makes
     * the caller fall back to the key itself.
     */
    private static String getName(String value) {
        switch (value) {
            case "ifm_bizdealbill":
                return ResManager.loadKDString("货款业务受理", "LoanIntBillBatchunAuditValidator_0", "tmc-cfm-business", new Object[0]);
            case "ifm_loancontractbill":
                return ResManager.loadKDString("货款合同处理", "LoanIntBillBatchunAuditValidator_1", "tmc-cfm-business", new Object[0]);
            case "ifm_loanbill":
                return ResManager.loadKDString("贷款放款处理", "LoanIntBillBatchunAuditValidator_2", "tmc-cfm-business", new Object[0]);
            case "ifm_repaymentbill":
                return ResManager.loadKDString("货款收回处理", "LoanIntBillBatchunAuditValidator_3", "tmc-cfm-business", new Object[0]);
            case "ifm_interestbill":
                return ResManager.loadKDString("货款结息处理", "LoanIntBillBatchunAuditValidator_4", "tmc-cfm-business", new Object[0]);
            case "ifm_rectransbill":
                return ResManager.loadKDString("收款交易处理", "LoanIntBillBatchunAuditValidator_5", "tmc-cfm-business", new Object[0]);
            case "ifm_transhandlebill":
                return ResManager.loadKDString("付款交易处理", "LoanIntBillBatchunAuditValidator_6", "tmc-cfm-business", new Object[0]);
            case "cas_paybill":
                return ResManager.loadKDString("付款处理", "LoanIntBillBatchunAuditValidator_7", "tmc-cfm-business", new Object[0]);
            case "cas_recbill":
                return ResManager.loadKDString("收款处理", "LoanIntBillBatchunAuditValidator_8", "tmc-cfm-business", new Object[0]);
            default:
                return "";
        }
    }

}
