/*
 * Common field handling of the financing bills on save, submit, audit and confirm: values every
 * saved bill needs, the lender nature, open-ended terms, the amount still to pay on a repayment,
 * the status of the linked application bills, and small lookups (interest and repayment entity,
 * loan name, fund org field, interest head/tail rule, interest start date, accrual cut-off date).
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LenderNatureEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.IntHTRuleEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Static helpers with no state besides one constant. Each method works on the bills or ids passed
 * in. The methods that load or save (`updateApplyBizStatus`, `constomSaveOp`) write straight
 * through `SaveServiceHelper`.
 */
public class CfmBillCommonHelper {

    /** 贷款人性质：集团外 */
    private static final String LENDER_OUTGROUP = "outgroup";

    /**
     * 把单据关联的申请单（applyField 引用 applyEntity）的业务状态改为 bizStatus 并保存
     */
    public static void updateApplyBizStatus(List<DynamicObject> bills, String applyField, String applyEntity, String bizStatus) {
        // Ids of 0 (no application) are dropped. The `Set` means several bills sharing one
        // application load and save it once.
        Set<Long> applyIds = bills.stream().map(b -> b.getLong(applyField)).filter(id -> id != 0L).collect(Collectors.toSet());
        // Returning early means no load or save happens when no bill references an application.
        if (applyIds.isEmpty()) {
            return;
        }
        // Only the id and `businessstatus` are loaded, and every loaded application gets the same
        // status in one save.
        DynamicObject[] applyBills = BusinessDataServiceHelper.load(applyEntity, "id,businessstatus",
                new QFilter[]{new QFilter("id", "in", applyIds)});
        for (DynamicObject applyBill : applyBills) {
            applyBill.set("businessstatus", bizStatus);
        }
        SaveServiceHelper.save(applyBills);
    }

    public static void updateApplyBizStatus(DynamicObject bill, String applyField, String applyEntity, String bizStatus) {
        updateApplyBizStatus(Collections.singletonList(bill), applyField, applyEntity, bizStatus);
    }

    /**
     * 保存前补齐必须字段：数据来源（按实体所属应用）、登记组织（主组织）、确认状态（待确认）、贷款人性质
     */
    public static void setNeedSaveFieldValue(DynamicObject[] bills) {
        // Every field is filled only when it is empty, so values the bill already carries are
        // kept.
        for (DynamicObject bill : bills) {
            String entityName = bill.getDataEntityType().getName();
            if (EmptyUtil.isEmpty(bill.getString("datasource"))) {
                bill.set("datasource", getDataSourceByEntity(entityName));
            }
            if (bill.get("registorg") == null) {
                // The main org property name comes from the entity metadata, and the bill's own
                // value of that field is copied.
                bill.set("registorg", bill.get(MetadataServiceHelper.getDataEntityType(entityName).getMainOrg()));
            }
            if (EmptyUtil.isEmpty(bill.getString("confirmstatus"))) {
                bill.set("confirmstatus", ConfirmStatusEnum.WAITCONFIRM.getValue());
            }
            if (EmptyUtil.isEmpty(bill.getString("lendernature"))) {
                // The lender nature is derived from `creditortype` or `debtortype`, so those
                // should be set before this runs.
                setLenderNature(bill);
            }
        }
    }

    private static String getDataSourceByEntity(String entityName) {
        if (entityName.startsWith("cim_")) {
            return DataSourceEnum.INVEST.getValue();
        }
        if (entityName.startsWith("ifm_")) {
            return DataSourceEnum.IFM.getValue();
        }
        // Any entity name without a `cim_`, `ifm_` or `fl_` prefix gets the cfm data source.
        return entityName.startsWith("fl_") ? DataSourceEnum.FL.getValue() : DataSourceEnum.CFM.getValue();
    }

    /**
     * 处理期限：无固定期限的借款单没有期限，到期日未填时取合同到期日；其他借款单的期限为起息日到到期日
     */
    public static void dealNoTermInfo(List<ExtendedDataEntity> dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject loanBill = dataEntity.getDataEntity();
            // Bills with no fixed term have their term cleared and skip the term calculation
            // through `continue`.
            if (loanBill.getBoolean("isnofixedterm")) {
                loanBill.set("term", null);
                if (loanBill.getDate("expiredate") == null) {
                    // An expiry date the user already filled is kept. Otherwise the date is read
                    // through the contract reference path.
                    loanBill.set("expiredate", loanBill.getDate("loancontractbill.enddate"));
                }
                continue;
            }
            // The interest start date is used when set, and the business date otherwise.
            Date startDate = loanBill.getDate("startintdate") != null ? loanBill.getDate("startintdate") : loanBill.getDate("bizdate");
            Date expireDate = loanBill.getDate("expiredate");
            // When either date is missing, the existing term is left unchanged.
            if (startDate != null && expireDate != null) {
                loanBill.set("term", DateUtils.getDiff_ymd(startDate, expireDate));
            }
        }
    }

    /** 还款单（或借款单）对应的利息单实体 */
    public static String getInterestEntity(String entityName) {
        if (entityName.startsWith("cim_")) {
            return "cim_invest_interestbill";
        }
        // Prefixes other than `cim_` and `ifm_` map to the cfm interest entity.
        return entityName.startsWith("ifm_") ? "ifm_interestbill" : "cfm_interestbill";
    }

    /** 借款单（或付息单）对应的还款单实体 */
    static String getRepayEntity(String entityName) {
        if (entityName.startsWith("cim_")) {
            return "cim_invest_repaybill";
        }
        // Prefixes other than `cim_` and `ifm_` map to the cfm repayment entity.
        return entityName.startsWith("ifm_") ? "ifm_repaymentbill" : "cfm_repaymentbill";
    }

    /** 提示中借款单据的名称：投资为放款，内部金融为贷款，其他为提款 */
    public static String getLoanNameByDataSource(String dataSource) {
        if (DataSourceEnum.isInvest(dataSource)) {
            return ResManager.loadKDString("放款", "CfmBillCommonHelper_0", "tmc-cfm-common");
        }
        if (DataSourceEnum.isIfm(dataSource)) {
            return ResManager.loadKDString("贷款", "CfmBillCommonHelper_1", "tmc-cfm-common");
        }
        return ResManager.loadKDString("提款", "CfmBillCommonHelper_2", "tmc-cfm-common");
    }

    /**
     * 资金组织字段。投资来源的单据由贷出方生成，其他单据由借入方生成；isSourceSide 为真取生成方，
     * 否则取对方（确认方）。借入方是单据组织 org；贷出方是债权组织 creditorg，债权人在集团外时
     * 没有债权组织，取单据组织。
     */
    public static String getFundOrgFieldName(String dataSource, boolean isSourceSide, String creditorType) {
        // Example: an invest bill with `isSourceSide` true gives `lenderSide` true, and being
        // invest gives `"creditorg"`. A cfm bill with a bank creditor and `isSourceSide` false
        // gives `lenderSide` true, but the creditor is not in-group and the bill is not invest, so
        // the result is `"org"`.
        boolean lenderSide = DataSourceEnum.isInvest(dataSource) == isSourceSide;
        boolean inGroupCreditor = CreditorTypeEnum.isSettleCenter(creditorType) || CreditorTypeEnum.isInnerUnit(creditorType);
        return lenderSide && (inGroupCreditor || DataSourceEnum.isInvest(dataSource)) ? "creditorg" : "org";
    }

    /**
     * 预提截息日：期间 lastmonth 取上月，其他取本月，日为 endDayParam（超过月末取月末）；
     * 日不是数字时为 null
     */
    public static Date calculateDate(Date currentDate, String period, String endDayParam) {
        // A null or non-digit day returns before any date math. Surrounding spaces are trimmed, so
        // `" 15 "` is accepted.
        if (endDayParam == null || !endDayParam.trim().matches("\\d+")) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(DateUtils.truncateDate(currentDate));
        // The day is set to 1 before moving the month, so the month lookup and the maximum-day
        // check below work on the target month. From March 31 with `lastmonth`, the calendar moves
        // to Feb 1.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        if ("lastmonth".equals(period)) {
            cal.add(Calendar.MONTH, -1);
        }
        // Days past month end are clamped. Continuing the example, day 31 becomes Feb 28 in a
        // non-leap year. A digit string too large for an `int` makes `parseInt` throw.
        int day = Math.min(Integer.parseInt(endDayParam.trim()), cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        // A day of 0 becomes the 1st.
        cal.set(Calendar.DAY_OF_MONTH, Math.max(day, 1));
        return cal.getTime();
    }

    /** 直接保存单据（不经保存操作的插件） */
    public static void constomSaveOp(DynamicObject bill) {
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /** 借款单融资模型的算头算尾规则，未设置时算头不算尾 */
    public static IntHTRuleEnum getIntHTRule(DynamicObject loanBill) {
        // Reads `inthtrule` from the bill's product factory, or from the default one the helper
        // supplies.
        String rule = DefaultProductFactoryHelper.getProductFactoryOrDefault(loanBill).getString("inthtrule");
        for (IntHTRuleEnum value : IntHTRuleEnum.values()) {
            if (value.getValue().equals(rule)) {
                return value;
            }
        }
        // An empty or unmatched rule value falls back to counting the head day but not the tail
        // day.
        return IntHTRuleEnum.HEAD_NOTAIL;
    }

    /** 下一期计息开始日：已计息到日期的次日，未计过息时为起息日 */
    public static Date getStartIntDate(DynamicObject loanBill) {
        Date endIntDate = loanBill.getDate("endinstdate");
        // Accrual resumes the day after the last accrued date. A bill that has never accrued
        // starts at its interest start date.
        return endIntDate != null ? DateUtils.getNextDay(endIntDate, 1) : loanBill.getDate("startintdate");
    }

    /** 贷款人性质：对方为结算中心或内部单位时为集团内，否则为集团外 */
    public static void setLenderNature(DynamicObject bill) {
        // The same in-group test as `BusinessHelper.isOutGroup` is used, so the stored nature and
        // that fallback agree.
        bill.set("lendernature", BusinessHelper.isInGroupCounterparty(bill)
                ? LenderNatureEnum.INGROUP.getValue() : LENDER_OUTGROUP);
    }

    /**
     * 应付金额：各分录还款金额与本期支付的实付利息之和，担保代偿时扣除代偿金额；初始化单据不付款，为0
     */
    public static void setNeedPayAmt(DynamicObject repayBill) {
        BigDecimal needPayAmt = BigDecimal.ZERO;
        if (!repayBill.getBoolean("isinit")) {
            for (DynamicObject loan : repayBill.getDynamicObjectCollection("loans")) {
                // Example: an entry repaying 100 that also pays 5 of interest adds 105.
                needPayAmt = needPayAmt.add(loan.getBigDecimal("e_repayamount"));
                if (loan.getBoolean("e_ispayinst")) {
                    needPayAmt = needPayAmt.add(loan.getBigDecimal("e_actintamt"));
                }
            }
            if (repayBill.getBoolean("issuretyrepay")) {
                for (DynamicObject surety : repayBill.getDynamicObjectCollection("entry_surety")) {
                    // Guarantor repayment amounts are subtracted only when the bill is marked as a
                    // surety repayment.
                    needPayAmt = needPayAmt.subtract(surety.getBigDecimal("suretyrepayamt"));
                }
            }
        }
        // The result is clamped at zero, so 105 due less 120 repaid by the guarantor stores 0.
        repayBill.set("needpayamt", needPayAmt.max(BigDecimal.ZERO));
    }
}
