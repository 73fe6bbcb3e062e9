/*
 * Validates the un-audit of rate-adjustment bills in two passes. The first pass goes through each
 * bill: it collects entry rows marked lisadjust into maps keyed by loan number and id, or, for a
 * contract-level bill with no entries, the contract id and effect date. It also runs per-bill
 * checks for in-progress interest, settle-center deal bills and the form the bill is being
 * un-audited from. The second pass checks contract bills for effect-date order, then compares each
 * collected loan's row date with later adjustments, extension-module bills and interest-paid
 * dates. Errors are attached to the bill that owns each loan or contract.
 */
package kd.tmc.cfm.business.validate.rateadjust;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.business.resource.CfmBusinessResourceEnum;
import kd.tmc.cfm.common.enums.AdjustEleEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.RateAdjustHelper;
import kd.tmc.cfm.common.repository.LoanBillRepository;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * @Description 利率调整单取消审核校验器
 */
public class RateAdjustBillUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Builds a new list and does not extend the parent selector, so only these fields and the
        // entry sub-fields are loaded.
        List<String> sic = new ArrayList<>(10);
        sic.add("adjustele");
        sic.add("afterrefrate");
        sic.add("afterrateadjustkey");
        sic.add("afterrateadjustval");
        sic.add("afterratesign");
        sic.add("afterinterestrate");
        sic.add("afterratefloatpoint");
        sic.add("adjusteffectdate");
        sic.add("loancontractbill");
        sic.add("creditortype");
        sic.add("datasource");
        sic.add("entry");
        sic.add("entry" + "." + "afterlloanrate");
        sic.add("entry" + "." + "afterlratesign");
        sic.add("entry" + "." + "afterlratefloatpoint");
        sic.add("entry" + "." + "ldrawbill");
        sic.add("entry" + "." + "lisadjust");
        sic.add("entry" + "." + "lsettleintmode");
        sic.add("entry" + "." + "linterestsettledplan");
        sic.add("entry" + "." + "lrateadjustdate");
        sic.add("entry" + "." + "lrateadjustdate");
        sic.add("entry" + "." + "lissofrrate");
        sic.add("entry" + "." + "lrefrate");
        sic.add("entry" + "." + "afterlrefrate");
        sic.add("entry" + "." + "lrateadjustkey");
        sic.add("entry" + "." + "lrateadjustval");
        sic.add("entry" + "." + "afterlrateadjustkey");
        sic.add("entry" + "." + "afterlrateadjustval");
        sic.add("entry" + "." + "ladjusteffectdate");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        // The loan maps are keyed by loan number or id. If two bills in one batch adjust the same
        // loan, the later bill's row overwrites the earlier one, and errors for that loan go to
        // the later bill.
        Map<String, ExtendedDataEntity> loanNoEntityMap = new HashMap<>(16);
        Map<Long, String> loanIdNoMap = new HashMap<>(16);
        List<Long> loanIds = new ArrayList<>(16);
        List<String> loanNos = new ArrayList<>(16);
        //调整单数据（借据/拓展贷款借款计划数据）
        Map<String, Date> loanNoAdjustDateMap = new HashMap<>(16);
        Map<String, String> loanNoDataSourceMap = new HashMap<>(16);
        //非借据类合同数据（判断是否能够反审核）
        Map<Long, ExtendedDataEntity> noDrawContractEntityMap = new HashMap<>(16);
        Map<Long, Date> noDrawContractAdjustDateMap = new HashMap<>(16);
        // 从单据获取数据源
        String dataSource = DataSourceEnum.CFM.getValue();
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject adjustBill = dataEntity.getDataEntity();
            dataSource = adjustBill.getString("datasource");
            DynamicObjectCollection entrys = adjustBill.getDynamicObjectCollection("entry");
            if (entrys != null && !entrys.isEmpty()) {
                for (DynamicObject entry : entrys) {
                    // Rows without lisadjust are ignored and never reach the date checks.
                    if (entry.getBoolean("lisadjust")) {
                        DynamicObject loanBill = entry.getDynamicObject("ldrawbill");
                        long loanId = loanBill.getLong("id");
                        String loanNo = loanBill.getString("number");
                        Date adjustDate = entry.getDate("ladjusteffectdate");
                        loanNoEntityMap.put(loanNo, dataEntity);
                        loanIdNoMap.put(loanId, loanNo);
                        loanIds.add(loanId);
                        loanNos.add(loanNo);
                        loanNoAdjustDateMap.put(loanNo, adjustDate);
                        loanNoDataSourceMap.put(loanNo, dataSource);
                    }
                }
            } else if (AdjustEleEnum.ADJUSTCONTRACT.getValue().equals(adjustBill.getString("adjustele"))) {
                // This contract path runs only when the bill has no entry rows and adjusts the
                // contract itself.
                Long contractId = adjustBill.getDynamicObject("loancontractbill").getLong("id");
                Date adjustDate = adjustBill.getDate("adjusteffectdate");
                noDrawContractEntityMap.put(contractId, dataEntity);
                noDrawContractAdjustDateMap.put(contractId, adjustDate);
            }

            // The message resource is built per bill from that bill's own data source.
            AbstractBizResource bizResource = new BizResourceFactory().getBizResource(dataSource);
            // 判断扩展贷款的借据状态
            List<String> loanBillNoList = RateAdjustHelper.getLoanBillNoList(adjustBill);
            // The loan numbers come from the helper; if any of them has interest still being
            // processed, un-audit is blocked.
            if (RateAdjustHelper.validateLoanBillHasInDoingInt(loanBillNoList)) {
                addErrorMessage(dataEntity, bizResource.checkExtLoanBillHasUnauditInt());
            }

            String creditType = adjustBill.getString("creditortype");
            // Only the settlecenter creditor type runs the deal-bill check, and it reuses the same
            // loan numbers.
            if (StringUtils.equals(creditType, "settlecenter")) {
                // 校验该借据下是否存在未审核的结息或者还款业务单，如有则不允许反审核
                validateBizDealBillNotAudit(dataEntity, bizResource, loanBillNoList);
            }

            // 利率调整业务只能在来源单据维护
            String currentFormId = getOption().getVariableValue("RATEADJUSTBILL_FORMID");
            // RATEADJUSTBILL_FORMID is read from the operation options. The helper decides whether
            // this form may operate on bills of this data source; the message is formatted with
            // the data source's display name.
            boolean cannotOpRateAdjust = RateAdjustHelper.isCannotOpRateAdjust(dataSource, currentFormId);
            if (cannotOpRateAdjust) {
                addErrorMessage(dataEntity, String.format(bizResource.checkRateAdjustOpSite(), DataSourceEnum.getName(dataSource)));
            }
        }

        // The contract order check runs only when at least one contract-level bill was collected.
        if (!noDrawContractEntityMap.isEmpty()) {
            validateNoDrawContractUnAuditOrder(noDrawContractEntityMap, noDrawContractAdjustDateMap, dataSource);
        }

        // With no adjusted loan rows, the three loan-level checks below have nothing to compare,
        // so validation ends.
        if (loanIds.isEmpty()) {
            return;
        }
        // 借据对应的利率调整单
        DynamicObjectCollection rateAdjustBills = RateAdjustHelper.getRateAdjustBills(loanIds);
        // 其他扩展模块的单据
        Map<String, List<String>> sourceLoanNosMap = loanNos.stream().collect(Collectors.groupingBy(loanNoDataSourceMap::get));
        // 取消审核的利率调整单对应的借据
        DynamicObjectCollection loanBills = LoanBillRepository.getLoanBillByIds(loanIds);
        // The helper maps each loan id to a date taken from the adjustment bills of these loans.
        // An error is added when this bill's row date is strictly earlier. Example: row date 1 May
        // against 1 June fails; equal dates pass.
        Map<Long, Date> loanIdDateMap = RateAdjustHelper.getLoanIdDateMap(rateAdjustBills);
        // 判断是否有大于该利率调整单生效日期的单据
        for (Map.Entry<Long, Date> entry : loanIdDateMap.entrySet()) {
            Long loanId = entry.getKey();
            String loanNo = loanIdNoMap.get(loanId);
            if (loanNoAdjustDateMap.get(loanNo).compareTo(entry.getValue()) < 0) {
                addErrorMessage(loanNoEntityMap.get(loanNo), CfmBusinessResourceEnum.RateAdjustBillUnAuditValidator_1.loadKDString(CfmBillCommonHelper.getLoanNameByDataSource(loanNoDataSourceMap.get(loanNo)), loanNo));
            }
        }
        // 判断是否有大于该利率调整单生效日期的单据
        Map<String, Date> loanNoDateMap = new HashMap<>(16);
        for (Map.Entry<String, List<String>> sourceEntry : sourceLoanNosMap.entrySet()) {
            DynamicObjectCollection extendBills = RateAdjustHelper.getExtendBills(sourceEntry.getValue(), sourceEntry.getKey());
            loanNoDateMap.putAll(RateAdjustHelper.getLoanNoDateMap(extendBills));
        }
        // Same strict comparison, but against dates from the extension-module bills keyed by loan
        // number, with message _2.
        for (Map.Entry<String, Date> entry : loanNoDateMap.entrySet()) {
            String loanNo = entry.getKey();
            if (loanNoAdjustDateMap.get(loanNo).compareTo(entry.getValue()) < 0) {
                addErrorMessage(loanNoEntityMap.get(loanNo), CfmBusinessResourceEnum.RateAdjustBillUnAuditValidator_2.loadKDString(CfmBillCommonHelper.getLoanNameByDataSource(loanNoDataSourceMap.get(loanNo)), loanNo));
            }
        }
        // 判断是否存在付息日大于或等于利率调整生效日期的借据
        Map<Long, Date> loanIdPayIntDateMap = RateAdjustHelper.getLoanIdPayIntDateMap(loanBills);
        // Here equal dates also fail. Example: row date 1 May and an interest-paid date of 1 May
        // on the loan block the un-audit.
        for (Map.Entry<Long, Date> entry : loanIdPayIntDateMap.entrySet()) {
            Long loanId = entry.getKey();
            String loanNo = loanIdNoMap.get(loanId);
            if (entry.getValue().compareTo(loanNoAdjustDateMap.get(loanNo)) >= 0) {
                addErrorMessage(loanNoEntityMap.get(loanNo), CfmBusinessResourceEnum.RateAdjustBillUnAuditValidator_3.loadKDString(CfmBillCommonHelper.getLoanNameByDataSource(loanNoDataSourceMap.get(loanNo)), loanNo));
            }
        }
    }


    /**
     * Finds the latest effect date among audited contract-level adjustments of the collected
     * contracts. It rejects a bill whose own date is earlier than that maximum, so only the latest
     * one can be un-audited. Example: audited dates 1 January and 1 March on one contract; the 1
     * January bill fails and the 1 March bill passes.
     */
    private void validateNoDrawContractUnAuditOrder(Map<Long, ExtendedDataEntity> noDrawContractEntityMap, Map<Long, Date> noDrawContractAdjustDateMap, String dataSource) {
        // 取消审核的利率调整单须为合同下生效日最大的一张
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("loancontractbill", "in", noDrawContractEntityMap.keySet())
                .and("adjustele", "=", AdjustEleEnum.ADJUSTCONTRACT.getValue());
        String selectFields = "id,loancontractbill,adjusteffectdate";
        DynamicObjectCollection auditedAdjustBills = QueryServiceHelper.query("cfm_rateadjustbill", selectFields, qFilter.toArray());
        Map<Long, Date> contractMaxDateMap = new HashMap<>(16);
        for (DynamicObject bill : auditedAdjustBills) {
            Long contractId = bill.getLong("loancontractbill");
            Date effectDate = bill.getDate("adjusteffectdate");
            // Audited bills without an effect date do not count toward the maximum.
            if (effectDate == null) {
                continue;
            }
            if (contractMaxDateMap.get(contractId) == null || (effectDate.compareTo(contractMaxDateMap.get(contractId)) > 0)) {
                contractMaxDateMap.put(contractId, effectDate);
            }
        }

        for (Map.Entry<Long, Date> entry : contractMaxDateMap.entrySet()) {
            Long contractId = entry.getKey();
            Date currentAdjustDate = noDrawContractAdjustDateMap.get(contractId);
            // A contract whose current bill has no effect date is skipped.
            if (currentAdjustDate != null && currentAdjustDate.compareTo(entry.getValue()) < 0) {
                ExtendedDataEntity dataEntity = noDrawContractEntityMap.get(contractId);
                addErrorMessage(dataEntity, CfmBusinessResourceEnum.RateAdjustBillUnAuditValidator_0.loadKDString());
            }
        }
    }


    /**
     * 校验该借据下是否存在未审核的结息或者还款业务单，如有则不允许反审核
     *
     * @param dataEntity 单据数据包
     */
    private void validateBizDealBillNotAudit(ExtendedDataEntity dataEntity, AbstractBizResource bizResource,
                                             List<String> loanBillNo) {
        // Looks for settle-center interest bills of these loans that are still WAITCONFIRM; their
        // ids lead to the deal bills checked below.
        QFilter intFilter = new QFilter("loanbillno", "in", loanBillNo);
        intFilter.and(new QFilter("creditortype", "=", "settlecenter"));
        intFilter.and(new QFilter("confirmstatus", "=", ConfirmStatusEnum.WAITCONFIRM.getValue()));

        DynamicObjectCollection intBill = QueryServiceHelper.query(
                "cfm_interestbill", "instbillctg,id,repaymentid",
                intFilter.toArray());

        // No pending interest bill means no deal bill can exist, so the second query is skipped.
        if (intBill.size() == 0) {
            return;
        }
        List<Long> idList = Lists.newArrayList();
        // Category payinterst contributes its own id and payprinandinte contributes its
        // repaymentid; other categories add nothing.
        List<Long> oriIntIdList = intBill.stream()
                .filter(r -> StringUtils.equals("payinterst", r.getString("instbillctg")))
                .map(r -> r.getLong("id")).collect(Collectors.toList());
        List<Long> oriRepayIdList = intBill.stream()
                .filter(r -> StringUtils.equals("payprinandinte", r.getString("instbillctg")))
                .map(r -> r.getLong("repaymentid"))
                .collect(Collectors.toList());

        idList.addAll(oriIntIdList);
        idList.addAll(oriRepayIdList);

        // Any deal bill from these sources with businessstatus A, not yet audited and of type
        // int_apply or repay_apply blocks the un-audit. It uses the same message as the
        // in-progress interest check.
        QFilter bizDealFilter = new QFilter("sourcebillid", "in", idList);
        bizDealFilter.and(new QFilter("businessstatus", "=", "A"));
        bizDealFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));
        bizDealFilter.and(new QFilter("applitype", "in", new String[]{"int_apply", "repay_apply"}));

        boolean exists = TmcDataServiceHelper.exists("ifm_bizdealbill",
                bizDealFilter.toArray());
        if (exists) {
            addErrorMessage(dataEntity,
                    bizResource.checkExtLoanBillHasUnauditInt());
        }
    }
}
