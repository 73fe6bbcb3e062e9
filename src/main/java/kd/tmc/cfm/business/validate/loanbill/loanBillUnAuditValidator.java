/*
 * Blocks un-audit of loan bills that already have follow-up business, reporting the reason on each
 * rejected bill. validate runs a chain of filters. Each filter takes the bills that passed the
 * previous step, adds an error to every bill it rejects and drops that bill, so a bill gets only
 * the first reason it fails. In order, the chain rejects bills with rate history or an extension,
 * then bills taken into a unified loan, then bills referenced by downstream bills (checked
 * separately by creditor type), then bills named on a rate adjustment bill, and finally, when the
 * SDK pre-check is on, bills with downstream pay bills.
 */
package kd.tmc.cfm.business.validate.loanbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.business.resource.CfmBusinessResourceEnum;
import kd.tmc.cfm.common.enums.CfmEntityEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.helper.BatchIntBillHelper;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.CfmBillSDKHelper;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * validateBillHead, getBizResource, validateHasApplyLoanBill and validateHasRepayApplyBill come
 * from the parent validator, which the un-confirm validator extends as well.
 */
public class loanBillUnAuditValidator extends LoanBillUnAuditOrComfirmValidator {

    /**
     * 此处只添加校验需要使用到的字段
     * @return 字段key列表
     */
    @Override
    public List<String> getSelector() {
        List<String> parentSelector = super.getSelector();
        // These keys are the loan bill fields the checks below read, such as the rate history
        // entry, the renewal expiry date and no-fixed-term flag for the head check, and the
        // confirm status for non-settle-center bills.
        List<String> sic = new ArrayList<>(parentSelector);
        sic.add("contractbillno");
        sic.add("loancontractbill");
        sic.add("ratetype");
        sic.add("ratedeadline");
        sic.add("ratesign");
        sic.add("ratefloatpoint");
        sic.add("rateadjuststyle");
        sic.add("rateadjustdate");
        sic.add("rateadjustcycle");
        sic.add("renewalinterestrate");
        sic.add("amount");
        sic.add("drawamount");
        sic.add("interesttype");
        sic.add("referencerate");
        sic.add("clientorg");
        sic.add("repaymentway");
        sic.add("stageplan");
        sic.add("ratetype");
        sic.add("renewalinteresttype");
        sic.add("expiredate");
        sic.add("bizdate");
        sic.add("datasource");
        sic.add("loantype");
        sic.add("loaneracctbank");
        sic.add("accountbank");
        sic.add("productfactory");
        sic.add("ratehistory_entry");
        sic.add("isinit");
        sic.add("lendernature");
        sic.add("creditorg");
        sic.add("creditor");
        sic.add("creditortype");
        sic.add("textcreditor");
        sic.add("debtortype");
        sic.add("debtor");
        sic.add("textdebtor");
        sic.add("loancontractbill");
        sic.add("confirmstatus");
        sic.add("renewalexpiredate");
        sic.add("isnofixedterm");
        sic.add("drawtype");

        return sic;
    }

    /**
     * Results are reported only through addErrorMessage, so reordering the steps changes which
     * message a bill gets when it fails several checks.
     */
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // 校验单据头相关必录项
        List<ExtendedDataEntity> dataEntityList = validateBillHead(dataEntities);
        // 联合贷款在被联合贷款单一一联报时不能反审核
        dataEntityList = validateUseByUnifyLoan(dataEntityList);

        // 校验下游单据
        dataEntityList = validateHasTargetBill(dataEntityList);
        // This step runs after the downstream check, so a bill already rejected there is never
        // queried for rate adjustment bills.
        dataEntityList = validateHasDoingRateAdjustBill(dataEntityList);
        // 只有受前置校验配置影响的才校验下游还款单
        dataEntityList = validateHasPayBill(dataEntityList);
    }

    /**
     * 校验单据头
     * @param dataEntities
     * @return 已处理的单据数据
     */
    @Override
    protected List<ExtendedDataEntity> validateBillHead(ExtendedDataEntity[] dataEntities) {
        // The parent's head checks run first, and only the bills it accepts are inspected here.
        List<ExtendedDataEntity> dataEntitys = super.validateBillHead(dataEntities);
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntitys.size());
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject loanBill = dataEntity.getDataEntity();
            // 有调息单不能反审核
            if(EmptyUtil.isNoEmpty(loanBill.getDynamicObjectCollection("ratehistory_entry"))){
                // Any row in the rate history entry blocks, whatever its content.
                this.addErrorMessage(dataEntity, getBizResource(loanBill).getHaveRateAdjustBillCannotDO());
                continue;
            }

            // 有展期单不能反审核
            if(EmptyUtil.isNoEmpty(loanBill.getDate("renewalexpiredate")) && !loanBill.getBoolean("isnofixedterm")){
                this.addErrorMessage(dataEntity, getBizResource(loanBill).getHasExtendBillCannotDO());
                continue;
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    /**
     * 联合贷款在被联合贷款单一一联报时不能反审核
     * @param dataEntities
     * @return
     */
    private List<ExtendedDataEntity> validateUseByUnifyLoan(List<ExtendedDataEntity> dataEntities) {
        // An empty or null input is handed back unchanged, so no query runs.
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }

        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        List<Long> billIds = dataEntities.stream().map(d -> d.getDataEntity().getLong("id")).collect(Collectors.toList());
        // Finds unified loan bills whose source entry points at any of these ids; the query
        // returns one row per matching entry.
        QFilter qFilter = new QFilter("unifyloanfrom_entry.e_loanbillid", "in", billIds);
        DynamicObjectCollection loanBills = QueryServiceHelper.query(
                "cfm_loanbill", "unifyloanfrom_entry.e_loanbillid,billno",
                qFilter.toArray());
        // When no bill is referenced, every input bill passes unchanged.
        if (loanBills.isEmpty()) {
            return dataEntities;
        }

        // Groups the referencing bill numbers by referenced loan id. For example, loan 10
        // referenced by U1 and U2 maps to [U1, U2] and appears in the message as "U1,U2". A
        // unified bill with two entries for the same loan lists its number twice.
        Map<Long, List<String>> loanBillMap = loanBills.stream().collect(Collectors
                .groupingBy(d -> d.getLong("unifyloanfrom_entry.e_loanbillid"),
                        Collectors.mapping(d -> d.getString("billno"), Collectors.toList())));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject loanBill = dataEntity.getDataEntity();
            List<String> billNos = loanBillMap.get(loanBill.getLong("id"));
            if (EmptyUtil.isNoEmpty(billNos)) {
                this.addErrorMessage(dataEntity,
                        CfmBusinessResourceEnum.loanBillUnAuditValidator_0
                                .loadKDString(String.join(",", billNos)));
                continue;
            }

            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    /**
     * 校验下游单据，按内部贷款和外部贷款分别处理
     * @param dataEntities
     * @return
     */
    private List<ExtendedDataEntity> validateHasTargetBill(List<ExtendedDataEntity> dataEntities) {
        // An empty or null input is returned as is.
        if(EmptyUtil.isEmpty(dataEntities)){
            return dataEntities;
        }
        // Each helper takes its own share of the input, split by creditor type, so each bill is
        // checked by exactly one of them. Settle-center bills come first in the result.
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        // 内部贷款:判断是否被本地借款单或付息单引用且启用批量付息后不能反审核
        dataEntityList.addAll(validateForSettleCenter(dataEntities));
        // 外部贷款:判断是否被申请借款单、还款、付息引用,且不能反审核
        dataEntityList.addAll(validateForNotSettleCenter(dataEntities));

        return dataEntityList;
    }

    private boolean isSettleCenter(DynamicObject loanBill){
        // A null creditortype fails the equals test, so the bill is treated as not settle center.
        return CreditorTypeEnum.SETTLECENTER.getValue().equals(loanBill.getString("creditortype"));
    }

    /**
     * 内部贷款如果被本地借款单或付息单(受批量付息参数控制)引用，不能反审核
     * @param dataEntities
     * @return 符合条件的dataEntity
     */
    private List<ExtendedDataEntity> validateForSettleCenter(List<ExtendedDataEntity> dataEntities){
        if(EmptyUtil.isEmpty(dataEntities)){
            return dataEntities;
        }

        List<ExtendedDataEntity> dataEntitys = new ArrayList<>(dataEntities.size());
        List<ExtendedDataEntity> settleCenterDataEntitys = dataEntities.stream().filter(d -> isSettleCenter(d.getDataEntity())).collect(Collectors.toList());
        if (settleCenterDataEntitys.isEmpty()) {
            // The empty filtered list is returned rather than the input, so bills that are not
            // settle center never enter the result from here.
            return settleCenterDataEntitys;
        }

        for (ExtendedDataEntity dataEntity : settleCenterDataEntitys) {
            DynamicObject loanBill = dataEntity.getDataEntity();
            // 先判断是否是ifm生成的
            if(DataSourceEnum.isIfm(loanBill.getString("datasource"))
                    && "cfm_loanbill".equals(loanBill.getDataEntityType().getName())){
                this.addErrorMessage(dataEntity, getBizResource(loanBill).getBillGenTypeMsg());
                continue;
            }
            dataEntitys.add(dataEntity);
        }

        if (EmptyUtil.isEmpty(dataEntitys)) {
            return dataEntitys;
        }

        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        // 批量查询本地借款单，批量付息单
        List<DynamicObject> loanBills = BusinessHelper.getBills(dataEntitys);
        Map<Long, String> checkMap = BusinessHelper
                .checkTargetBillForInnerLoan(loanBills, getFilterMap(loanBills));
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            String msg = checkMap.get(BusinessHelper.getBillId(dataEntity));
            if (EmptyUtil.isNotBlank(msg)) {
                this.addErrorMessage(dataEntity, msg);
                continue;
            }

            dataEntityList.add(dataEntity);
        }

        return dataEntityList;
    }

    /**
     * 获取查询条件
     * @return
     */
    private Map<String, QFilter> getFilterMap(List<DynamicObject> loanBills) {
        // Maps each downstream entity key to an extra filter: pay bills with billstatus G or F are
        // ignored, and so are interest bills in the prepay-interest category.
        Map<String, QFilter> filterMap = new HashMap<>(2);
        filterMap.put(CfmEntityEnum.CAS_PAYBILL.getValue(),
                new QFilter("billstatus", "not in", Arrays.asList("G", "F")));
        // 只校验本地的付息单
        QFilter intFilter = new QFilter("instbillctg", "!=", InterestbillctgEnum.PREPAYINT.getValue());
        // The interest bill entity key depends on the data source and is read from the first bill
        // only, so loanBills must be non-empty. Callers only reach this after checking that their
        // entity list is not empty.
        Pair<String, String> intBotpPair = BatchIntBillHelper.getBatchIntBotpPair(loanBills.get(0).getString("datasource"));
        filterMap.put(intBotpPair.getValue(), intFilter);
        return filterMap;
    }


    /**
     * 外部贷款 判断是否被申请借款单、还本申请单引用,且不能反审核
     * @param dataEntities 单据数据源
     * @return 符合条件的dataEntity
     */
    private List<ExtendedDataEntity> validateForNotSettleCenter(List<ExtendedDataEntity> dataEntities) {
        if(EmptyUtil.isEmpty(dataEntities)){
            return dataEntities;
        }

        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        List<ExtendedDataEntity> checkDataEntitys = new ArrayList<>(dataEntities.size());
        List<ExtendedDataEntity> noSettleCenterDataEntitys = dataEntities.stream()
                .filter(d -> !isSettleCenter(d.getDataEntity())).collect(Collectors.toList());
        if (noSettleCenterDataEntitys.isEmpty()) {
            // The empty filtered list is returned, so settle-center bills are not added to the
            // result twice.
            return noSettleCenterDataEntitys;
        }

        // 非集团内贷款  并且未确认的 不能反审核
        for (ExtendedDataEntity dataEntity : noSettleCenterDataEntitys) {
            DynamicObject loanBill = dataEntity.getDataEntity();
            // Only outside-group loans go on to the downstream checks. Other bills here are
            // rejected unless their confirm status is wait-confirm, and they pass without any
            // downstream query.
            if(!BusinessHelper.isOutGroup(loanBill)) {
                // 真实贷款单未确认
                if(!ConfirmStatusEnum.isWaitconfirm(loanBill.getString("confirmstatus"))){
                    this.addErrorMessage(dataEntity, getBizResource(loanBill).getUnauditConfirmStatus());
                    continue;
                }
                dataEntityList.add(dataEntity);
                continue;
            }
            // 关联贷款 分配类型不是已提款
            if(!DrawTypeEnum.isDrawed(loanBill.getString("drawtype"))) {
                this.addErrorMessage(dataEntity, getBizResource(loanBill).getCbUnauditLoanDrawType());
                continue;
            }
            checkDataEntitys.add(dataEntity);
        }

        // When no outside-group bill is left, only the bills accepted by the confirm-status branch
        // are returned.
        if(EmptyUtil.isEmpty(checkDataEntitys)){
            return dataEntityList;
        }

        // 外部贷款:关联的银行贷款若有申请借款单,不可以反审核
        checkDataEntitys = validateHasApplyLoanBill(checkDataEntitys);
        // 外部贷款:关联的银行贷款在本地已生成本息还款单, 不允许反审核
        checkDataEntitys = validateHasRepayApplyBill(checkDataEntitys);

        if (EmptyUtil.isNoEmpty(checkDataEntitys)) {
            // 判断是否被付息单或本地的还款单生成
            List<DynamicObject> loanBills = BusinessHelper.getBills(checkDataEntitys);
            // This uses the not-inner-loan helper with the same filter map as the settle-center
            // path.
            Map<Long, String> checkMap = BusinessHelper
                    .checkTargetBillForNotInnerLoan(loanBills, getFilterMap(loanBills));

            for (ExtendedDataEntity dataEntity : checkDataEntitys) {
                String msg = checkMap.get(dataEntity.getDataEntity().getLong("id"));
                if(EmptyUtil.isNotBlank(msg)) {
                    this.addErrorMessage(dataEntity, msg);
                    continue;
                }

                dataEntityList.add(dataEntity);
            }
        }

        return dataEntityList;
    }


    /**
     * 启用前置校验时，被下游还款单或付息单引用的贷款单不能反审核
     * @param dataEntities
     * @return 符合条件的dataEntity
     */
    private List<ExtendedDataEntity> validateHasPayBill(List<ExtendedDataEntity> dataEntities) {
        if(EmptyUtil.isEmpty(dataEntities)){
            return dataEntities;
        }

        // The SDK pre-check setting is read from the first bill and applied to the whole batch.
        // When it is off, every bill passes unchanged.
        if(!CfmBillSDKHelper.isUseSdkBlockConfirm(dataEntities.get(0).getDataEntity())) {
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        // 批量查询本地借款单、本地还款单
        List<DynamicObject> loanBills = BusinessHelper.getBills(dataEntities);
        // Pay bills in status G or F and prepay-interest bills are excluded through getFilterMap;
        // any other referencing bill yields a message.
        Map<Long, String> checkMap = BusinessHelper
                .checkTargetBillForNotInnerLoan(loanBills, getFilterMap(loanBills));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String msg = checkMap.get(dataEntity.getDataEntity().getLong("id"));
            if (EmptyUtil.isNotBlank(msg)) {
                this.addErrorMessage(dataEntity, msg);
                continue;
            }
            dataEntityList.add(dataEntity);
        }

        return dataEntityList;
    }



    /**
     * 校验贷款单是否被调息单引用
     * @param dataEntities
     * @return
     */
    private List<ExtendedDataEntity> validateHasDoingRateAdjustBill(List<ExtendedDataEntity> dataEntities){
        if(EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }

        // Collects the ids of all remaining bills so rate adjustment bills are fetched in a single
        // query.
        List<Long> loanIdList = dataEntities.stream().map(r->r.getDataEntity()).map(r->r.getLong("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("entry.ldrawbill", "in", loanIdList);
        // Returns one row per adjustment entry whose ldrawbill is one of these loans. There is no
        // status filter, so any referencing adjustment bill blocks.
        DynamicObjectCollection adjustCols = QueryServiceHelper.query("cfm_rateadjustbill", "billno,entry.ldrawbill", new QFilter[]{qFilter}, "");
        // Keeps one bill number per loan, and when several rows point at the same loan the later
        // row wins. For example, rows (10, R1) and (10, R2) give 10 -> R2, so only R2 is named in
        // the error.
        Map<Long, String> id2NoMap = (Map)adjustCols.stream().collect(Collectors.toMap(r->r.getLong("entry.ldrawbill"), r->r.getString("billno"), (r1, r2)->r2));
        List<ExtendedDataEntity> resulteList = new ArrayList<>(dataEntities.size());
        for (ExtendedDataEntity extData : dataEntities) {
            DynamicObject loanBill = extData.getDataEntity();
            String adjustBillNo = id2NoMap.get(loanBill.getLong("id"));
            if(EmptyUtil.isNoEmpty(adjustBillNo)) {
                this.addErrorMessage(extData,  getBizResource(loanBill).getHaveRateAdjustBillCannotDO2(adjustBillNo));
                continue;
            }
            resulteList.add(extData);
        }
        return resulteList;
    }
}
