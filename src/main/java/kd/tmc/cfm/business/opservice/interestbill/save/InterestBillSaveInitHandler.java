/*
 * Completes interest bills created during initialisation so that they are saved already confirmed
 * and audited. For each bill it records confirmation and audit by the current user, generates a
 * bill number, and copies dates, amounts, account and description from string operation variables.
 * Bank loans also get the actual interest spread across their split entries. Before commit it
 * links IFM-sourced bills to their loan bill and fills confirmation info; doFilter limits the
 * handler to saves flagged as initialisation.
 */
package kd.tmc.cfm.business.opservice.interestbill.save;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.SettleCenterStatusEnum;
import kd.tmc.cfm.common.helper.BatchIntBillHelper;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.opservice.common.chain.AbstractBusinessBatchHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 利息登记单，初始化处理器
 */
public class InterestBillSaveInitHandler extends AbstractBusinessBatchHandler {

    @Override
    public void doProcess(DynamicObject[] bizBills, BusinessHandleParam param) {
        doByInitOnProcess(bizBills, (InterestBillSaveParam) param.getInParam());
    }

    private void doByInitOnProcess(DynamicObject[] dataEntities, InterestBillSaveParam param) {
        Map<String, String> operationVariable = param.getOperationVariable();
        for (DynamicObject interest : dataEntities) {
            String dataSource = interest.getString("datasource");
            // Only bills from the IFM data source get a settlement status. The resource object
            // from the factory supplies the error message used below.
            if (DataSourceEnum.IFM.getValue().equals(dataSource)) {
                interest.set("settlestatus", SettleCenterStatusEnum.ACCEPT.getValue());
            }
            AbstractBizResource bizResource = new BizResourceFactory().getBizResource(dataSource);
            // Confirmation and audit fields are set directly from the current user and time, so
            // the bill is saved already in audited state.
            interest.set("confirmstatus", ConfirmStatusEnum.YETCONFIRM.getValue());
            interest.set("confirmer", RequestContext.get().getUserId());
            interest.set("confirmtime", DateUtils.getCurrentTime());
            interest.set("billstatus", BillStatusEnum.AUDIT.getValue());
            interest.set("auditor", RequestContext.get().getUserId());
            interest.set("auditdate", DateUtils.getCurrentTime());

            String entityName = interest.getDynamicObjectType().getName();
            // The main org field name comes from the entity metadata, and that org's primary key
            // feeds the code rule. The code rule entity is chosen by data source rather than by
            // the bill's own type.
            String mainOrgField = MetadataServiceHelper.getDataEntityType(entityName).getMainOrg();
            // 生成单号
            String codeNumber = CodeRuleHelper.generateNumber(getInstEntityName(interest), interest,
                    interest.getDynamicObject(mainOrgField).getPkValue().toString(), "");
            // An empty generated number stops the whole save with a business exception.
            if (StringUtils.isEmpty(codeNumber)) {
                throw new KDBizException(bizResource.getInbEndinitNoibill());
            }
            // set 还本付息ID
            String repaymentId = operationVariable.getOrDefault("repaymentId", "");
            // repaymentId is optional here, unlike the amount and account variables below.
            if (EmptyUtil.isNoEmpty(repaymentId)) {
                interest.set("repaymentid", Long.parseLong(repaymentId));
            }
            interest.set("billno", codeNumber);
            // startinstdate and endinstdate are read as yyyyMMdd and become null when the variable
            // is missing or empty.
            interest.set("startinstdate", getDatePro(operationVariable, "startinstdate"));
            //付息截止日期
            Date endDate = getDatePro(operationVariable, "endinstdate");
            interest.set("endinstdate", endDate);
            //业务日期，付息日期
            interest.set("bizdate", DateUtils.getNextDay(endDate, 1));
            //实际计息金额
            interest.set("actualinstamt", getBigDecimalPro(operationVariable, "payinterestamount"));
            // payinterestamount is parsed twice, and with a conversion rate of 1 both amounts
            // match: "800" gives 800 in actualinstamt and in convertintamt.
            interest.set("convertrate", BigDecimal.ONE);
            interest.set("convertintamt", getBigDecimalPro(operationVariable, "payinterestamount"));
            // loadacctbank must be present and numeric, because Long.valueOf throws otherwise.
            DynamicObject accountbank =  BusinessDataServiceHelper.loadSingle(
                    Long.valueOf(operationVariable.get("loadacctbank")), "bd_accountbanks", "id");
            interest.set("instbankacct", accountbank);
            interest.set("isinit", "1");
            interest.set("description", operationVariable.get("instdescription"));

            String instbillctg = operationVariable.get("instbillctg");
            // A blank instbillctg defaults to the pay-interest category.
            interest.set("instbillctg", EmptyUtil.isEmpty(instbillctg) ? InterestbillctgEnum.PAYINTERST.getValue() : instbillctg);
            // 初始化操作参数
            OperateOption create = OperateOption.create();
            create.setVariableValue("byInit", "true");
            create.setVariableValue("renewalinterestrate", operationVariable.get("renewalinterestrate"));


            Date payIntDate = getDatePro(operationVariable, "bizdate");
            // When isykx is "true" and a bizdate variable is given, that date replaces the
            // business date derived from endinstdate; otherwise the derived date stays.
            if ("true".equals(operationVariable.get("isykx"))) {
                if (EmptyUtil.isNoEmpty(payIntDate))
                    interest.set("bizdate", payIntDate);
            }

            // Only split entries that carry a loan bill number take part. The actual interest
            // amount is spread over them into s_repayinst, using the bill's currency.
            if (LoanTypeEnum.isBanksLoan(interest.getString("loantype"))){
                DynamicObjectCollection slBankEntrys = interest.getDynamicObjectCollection("slentryentity");
                List<DynamicObject> slBankEntryList = slBankEntrys.stream().filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("s_loanbillno"))).collect(Collectors.toList());
                BatchIntBillHelper.setSlBankEntryAmount(slBankEntryList, interest.getBigDecimal("actualinstamt"), "s_repayinst", interest.getDynamicObject("currency"), true);
            }

        }
    }
    private BigDecimal getBigDecimalPro(Map<String, String> operationVariable, String pro) {
        // Throws when the key is missing, because new BigDecimal cannot take null.
        return new BigDecimal(operationVariable.get(pro));
    }

    private Date getDatePro(Map<String, String> operationVariable, String pro) {
        // An empty or missing value yields null instead of a parse error.
        if (EmptyUtil.isEmpty(operationVariable.get(pro)))
            return null;
        return DateUtils.stringToDate(operationVariable.get(pro), "yyyyMMdd");
    }

    private String getInstEntityName (DynamicObject instBill){
        String dataSource = instBill.getString("datasource");
        // Chooses the entity whose numbering rule applies. IFM and INVEST sources have their own
        // entities, and every other source falls back to cfm_interestbill.
        if (DataSourceEnum.IFM.getValue().equals(dataSource))
            return "ifm_interestbill";
        else  if (DataSourceEnum.INVEST.getValue().equals(dataSource))
            return "cim_invest_interestbill";
        else
            return "cfm_interestbill";
    }

    @Override
    public void doBeforeCommit(DynamicObject[] bizBills, BusinessHandleParam param) {
        // 维护利息与放款单的关系
        for (DynamicObject interest : bizBills) {
            // Only IFM-sourced bills get a BOTP link from cfm_loanbill to cfm_interestbill, using
            // the bill's id. Every bill, whatever its source, gets its confirmation info filled.
            long instId = interest.getLong("id");
            if (DataSourceEnum.IFM.getValue().equals(interest.getString("datasource"))) {
                TmcBotpHelper.saveRelation("cfm_loanbill", Long.valueOf(interest.getLong("sourcebillid")),
                        "cfm_interestbill", Long.valueOf(instId));
            }
            BusinessHelper.fillConfirmInfo(interest);
        }
    }

    @Override
    public boolean doFilter(DynamicObject[] dynamicObjects, BusinessHandleParam param) {
        return ((InterestBillSaveParam) param.getInParam()).isByInit();
    }

}
