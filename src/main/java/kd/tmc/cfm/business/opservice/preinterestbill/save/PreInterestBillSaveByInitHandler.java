/*
 * Fills in opening-balance interest accrual bills from operation variables before they are saved,
 * and records their links to source bills. doFilter lets the handler run only when the save
 * parameter's byInit flag is "true". doProcess then marks each bill as audited, confirmed, an
 * accrual, not written off and an opening bill. It takes the source id, dates and amount from the
 * variables and generates the bill number last. doBeforeCommit then creates source links, choosing
 * the kind of link by creditor type.
 */
package kd.tmc.cfm.business.opservice.preinterestbill.save;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.PreIntOperateTypeEnum;
import kd.tmc.cfm.common.enums.SettleCenterStatusEnum;
import kd.tmc.cfm.common.enums.WriteOffStatusEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.DealBotpRelationHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.opservice.common.chain.AbstractBusinessBatchHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @desc 期初保存预提利息单处理器
 */
public class PreInterestBillSaveByInitHandler extends AbstractBusinessBatchHandler {

    @Override
    public void doProcess(DynamicObject[] bizBills, BusinessHandleParam param) {
        // All inputs come from this map, and the cast assumes the chain was started with a
        // PreInterestBillSaveParam.
        Map<String, String> operationVariable = ((PreInterestBillSaveParam) param.getInParam()).getOperationVariable();

        // 数据初始化
        long currUserId = RequestContext.get().getCurrUserId();
        // Captured once, so auditdate is the same for every bill in the batch.
        Timestamp currentTime = DateUtils.getCurrentTime();
        for (DynamicObject preInterestBill : bizBills) {
            // 源单id
            preInterestBill.set("sourcebillid", Long.parseLong(operationVariable.getOrDefault("loanbillid", "0")));
            // 单据状态 已审核
            preInterestBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
            // 预提确认状态 已确认
            preInterestBill.set("confirmstatus", ConfirmStatusEnum.YETCONFIRM.getValue());
            // Unlike auditdate, confirmtime reads the clock again for each bill.
            preInterestBill.set("confirmtime", DateUtils.getCurrentTime());
            preInterestBill.set("confirmer", currUserId);
            // 审核人员，审核日期
            preInterestBill.set("auditor", currUserId);
            preInterestBill.set("auditdate", currentTime);
            // 结算中心处理状态 接受
            String dataSource = preInterestBill.getString("datasource");
            // Only bills from the IFM data source get a settlement status; the others keep their
            // existing value.
            if (DataSourceEnum.IFM.getValue().equals(dataSource)) {
                preInterestBill.set("settlestatus", SettleCenterStatusEnum.ACCEPT.getValue());
            }
            // 业务操作类型 预提
            preInterestBill.set("operatetype", PreIntOperateTypeEnum.PREINT.getValue());
            // 核销状态 未核销
            preInterestBill.set("writeoffstatus", WriteOffStatusEnum.NO_WRITEOFF.getValue());
            // 是否期初 是
            preInterestBill.set("isinit", "1");
            preInterestBill.set("calcoverint", "1");
            // 预提日期单，预计支付结束日
            Date endPreInterestDate = getDatePro(operationVariable, "endpreinstdate");
            // If endpreinstdate is missing, getDatePro returns null, so businessdate and
            // prestenddate are set to null.
            preInterestBill.set("businessdate", endPreInterestDate);
            preInterestBill.set("prestenddate", endPreInterestDate);
            // 预提开始日
            preInterestBill.set("prestartdate", getDatePro(operationVariable, "startinstdate"));
            // 业务日期，结息日
            preInterestBill.set("bizdate", DateUtils.getLastDay(endPreInterestDate, 1));
            // 实际预提利息
            preInterestBill.set("actpreinstamt", getBigDecimalPro(operationVariable, "preinterestamount"));
            preInterestBill.set("writeoffamt", BigDecimal.ZERO);
            // Uses the same variable as actpreinstamt, so the whole accrual starts out
            // outstanding: 500 gives actpreinstamt 500, writeoffamt 0 and nowriteoffamt 500.
            preInterestBill.set("nowriteoffamt", getBigDecimalPro(operationVariable, "preinterestamount"));

            // 来源自动创建
            preInterestBill.set("auto", "0");
            // 是否生成凭证
            preInterestBill.set("isvoucher", "0");

            // 编号
            preInterestBill.set("billno", generateNumber(preInterestBill));
        }
    }

    /**
     * 保存关系
     */
    @Override
    public void doBeforeCommit(DynamicObject[] bizBills, BusinessHandleParam param) {
        // The parent step runs first, and the links are added after it.
        super.doBeforeCommit(bizBills, param);

        // Keeps bills whose creditor is not the settlement center and that are not out-of-group.
        // An out-of-group bill with another creditor type gets a link from neither branch.
        List<DynamicObject> preInstBills = Arrays.stream(bizBills)
                .filter(v -> !CreditorTypeEnum.isSettleCenter(v.getString("creditortype")))
                .filter(v -> !BusinessHelper.isOutGroup(v))
                .collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(preInstBills)) {
            DealBotpRelationHelper.creatOppositeBotpRelation(preInstBills);
        }

        // 结算中心下推预提关系
        for (DynamicObject preInstBill : bizBills) {
            String creditorType = preInstBill.getString("creditortype");
            long sourceBillId = preInstBill.getLong("sourcebillid");
            // Settlement-center bills are linked from the loan bill named by sourcebillid, which
            // is 0 when the loanbillid variable was absent.
            if (CreditorTypeEnum.isSettleCenter(creditorType)) {
                // 保存下推关联关系
                TmcBotpHelper.saveRelation("cfm_loanbill", sourceBillId,
                        "cfm_preinterestbill", preInstBill.getLong("id"));
            }
        }
    }

    /**
     * @desc 过滤操作
     */
    @Override
    public boolean doFilter(DynamicObject[] bizBills, BusinessHandleParam param) {
        // Decides whether this handler runs at all; byInit must be the exact string "true".
        return ((PreInterestBillSaveParam) param.getInParam()).isByInit();
    }

    /**
     * @desc 生成预提利息单编号
     */
    private String generateNumber(DynamicObject preInterestBill) {
        String dataSource = preInterestBill.getString("datasource");
        // The resource is resolved from the bill's data source only to supply the error message
        // when numbering fails.
        AbstractBizResource bizResource = new BizResourceFactory().getBizResource(dataSource);

        String entityName = preInterestBill.getDynamicObjectType().getName();
        // The main organisation field differs by entity, so its name is read from metadata before
        // the org id is taken from the bill.
        String mainOrgField = MetadataServiceHelper.getDataEntityType(entityName).getMainOrg();
        String orgID = preInterestBill.getDynamicObject(mainOrgField).getPkValue().toString();
        String codeNumber = CodeRuleHelper.generateNumber(entityName, preInterestBill, orgID, "");
        // An empty number from the code rule stops the save with a business exception.
        if (StringUtils.isEmpty(codeNumber)) {
            throw new KDBizException(bizResource.getInbEndinitNoibill());
        }

        return codeNumber;
    }

    private Date getDatePro(Map<String, String> operationVariable, String pro) {
        // A missing or empty variable yields null with no parse attempt; present values must be
        // eight digits, year then month then day.
        if (EmptyUtil.isEmpty(operationVariable.get(pro))) {
            return null;
        }
        return DateUtils.stringToDate(operationVariable.get(pro), "yyyyMMdd");
    }

    private BigDecimal getBigDecimalPro(Map<String, String> operationVariable, String pro) {
        // There is no empty check here. A missing key passes null to the BigDecimal constructor,
        // which throws NullPointerException, and a non-numeric value throws NumberFormatException.
        return new BigDecimal(operationVariable.get(pro));
    }
}
