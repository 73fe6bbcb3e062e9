/*
 * Helper of the initialization bills (cfm_initbill and its variants): repayment plans of the loan
 * rows, paid interest totals and dates, the allowed interest bases, syndicate shares and their
 * adjustment, the guarantee rows handed to the generated loan bill, and the interest bills of
 * repayments that pay interest together with principal.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.cfm.common.bean.BankLoansBean;
import kd.tmc.cfm.common.bean.InterestPlanBean;
import kd.tmc.cfm.common.bean.RepayPlanBean;
import kd.tmc.cfm.common.enums.BondTypeEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.RepayStateEnum;
import kd.tmc.cfm.common.enums.SlBankRoleEnum;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.IntCalMethodEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 初始化单据辅助类
 */
public class InitBillHelper {

    /** 还款/付息计划已付状态 */
    private static final String PAYED = "payed";

    /** 付息单保存时由还本付息处理器（InterestBillSaveByHbfxHandler）处理的标识变量 */
    private static final String BY_HBFX = "byHbfx";

    /**
     * 为选中的借款明细生成还款计划（repaysubentry，原计划清空）：借款明细上已还本金（repayamount，
     * 还款日期 repaydate）记一行已还计划，未还本金在到期日（展期后到期日优先）记一行待还计划。
     * 金额按币别金额精度取整。
     */
    public static void genRepayPlan(List<DynamicObject> loanList, DynamicObject currency) {
        // Rounding both the drawn and the repaid amount to the currency precision makes the paid
        // and pending rows add up exactly to the rounded drawn amount.
        int precision = BatchIntBillHelper.getAmtPrecision(currency);
        for (DynamicObject loanItem : loanList) {
            DynamicObjectCollection repayPlans = loanItem.getDynamicObjectCollection("repaysubentry");
            // Clearing first lets the method run again on the same row and get the same plan;
            // nothing is appended to an earlier plan.
            repayPlans.clear();
            BigDecimal drawAmount = loanItem.getBigDecimal("drawamount").setScale(precision, RoundingMode.HALF_UP);
            // Capping the repaid amount at the drawn amount keeps notRepayAmount from going
            // negative: drawn 100.00 with 120.00 repaid gives one paid row of 100.00 and no
            // pending row.
            BigDecimal repayAmount = loanItem.getBigDecimal("repayamount").setScale(precision, RoundingMode.HALF_UP).min(drawAmount);
            if (repayAmount.compareTo(BigDecimal.ZERO) > 0) {
                DynamicObject payedPlan = repayPlans.addNew();
                // seq is read after addNew, so the first row gets 1 and the second gets 2.
                payedPlan.set("seq", repayPlans.size());
                payedPlan.set("exrepaymentdate", loanItem.getDate("repaydate"));
                payedPlan.set("exdrawamount", repayAmount);
                payedPlan.set("repaystate", PAYED);
                payedPlan.set("ispayinst", Boolean.FALSE);
                payedPlan.set("actintamt", BigDecimal.ZERO);
            }
            // For example, drawn 1000.00 and repaid 300.00 gives a paid row of 300.00 on repaydate
            // and a pending row of 700.00. With nothing repaid, only the pending row exists, with
            // seq 1.
            BigDecimal notRepayAmount = drawAmount.subtract(repayAmount);
            if (notRepayAmount.compareTo(BigDecimal.ZERO) > 0) {
                // loanexpiredate, the due date after extension, wins over the original expiredate
                // when it is set.
                Date expireDate = loanItem.getDate("loanexpiredate") != null
                        ? loanItem.getDate("loanexpiredate") : loanItem.getDate("expiredate");
                DynamicObject plan = repayPlans.addNew();
                plan.set("seq", repayPlans.size());
                plan.set("exrepaymentdate", expireDate);
                plan.set("exdrawamount", notRepayAmount);
                // Unlike the paid row, the pending row does not set repaystate.
                plan.set("ispayinst", Boolean.FALSE);
                plan.set("actintamt", BigDecimal.ZERO);
            }
        }
    }

    /**
     * 已付利息金额：已付状态付息计划的付息金额合计
     */
    public static BigDecimal getTotalPayedInterest(DynamicObject loanEntry) {
        // Null instamount values are skipped, and an interest plan with no paid rows sums to ZERO.
        return loanEntry.getDynamicObjectCollection("interestsubentry").stream()
                .filter(plan -> RepayStateEnum.isPayed(plan.getString("inststate")))
                .map(plan -> plan.getBigDecimal("instamount"))
                .filter(Objects::nonNull)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 结息截止日期：已付状态付息计划中最晚的计息截止日（instenddate，未填时为结息日前一天），无则为空
     */
    public static Date getSettleInterestDate(DynamicObject loanEntry) {
        // Stays null unless some paid plan yields a date.
        Date settleDate = null;
        for (DynamicObject plan : loanEntry.getDynamicObjectCollection("interestsubentry")) {
            if (!RepayStateEnum.isPayed(plan.getString("inststate"))) {
                continue;
            }
            Date endDate = plan.getDate("instenddate");
            // Falls back to the day derived from instdate only when instenddate is empty. A paid
            // plan with neither date is ignored.
            if (endDate == null && plan.getDate("instdate") != null) {
                endDate = DateUtils.getLastDay(plan.getDate("instdate"), 1);
            }
            // Only a strictly later date replaces the current one, so on equal dates the first one
            // found is kept.
            if (endDate != null && (settleDate == null || endDate.after(settleDate))) {
                settleDate = endDate;
            }
        }
        return settleDate;
    }

    /**
     * 最后还款日：已还状态还款计划中最晚的还款日期，无则为空
     */
    public static Date getLastestRepayDate(DynamicObject loanEntry) {
        // Null dates are dropped before max so that the comparison never meets a null. With no
        // paid repayment plan, the result is null.
        return loanEntry.getDynamicObjectCollection("repaysubentry").stream()
                .filter(plan -> RepayStateEnum.isPayed(plan.getString("repaystate")))
                .map(plan -> plan.getDate("exrepaymentdate"))
                .filter(Objects::nonNull)
                .max(Date::compareTo).orElse(null);
    }

    /**
     * 是否浮动利率：债券类按债券类型（浮动利率债券），其他按利率类型
     */
    public static boolean isFloatRateType(DynamicObject initBill) {
        // For bond data sources only bondtype decides, and interesttype is not read.
        if (DataSourceEnum.isBond(initBill.getString("datasource"))) {
            return BondTypeEnum.FLOATRATEBOND.getValue().equals(initBill.getString("bondtype"));
        }
        return InterestTypeEnum.isFloat(initBill.getString("interesttype"));
    }

    /**
     * 利息计算方法允许的计息基准：积数计息法、余额复利法为 Actual/360、Actual/365；逐笔计息法（按日）为
     * Actual 类基准；逐笔计息法（按期）为 30/360 类基准；其他方法不限。
     */
    public static List<String> getBasisList(String intCalMethod) {
        List<BasisEnum> basis;
        // The branches are checked in this order and the first match wins.
        if (IntCalMethodEnum.isTotalcallint(intCalMethod) || IntCalMethodEnum.isCompcallint(intCalMethod)) {
            basis = Arrays.asList(BasisEnum.Actual_360, BasisEnum.Actual_365);
        } else if (IntCalMethodEnum.isOnecallint(intCalMethod)) {
            basis = Arrays.asList(BasisEnum.Actual_360, BasisEnum.Actual_365, BasisEnum.Actual_actual,
                    BasisEnum.ISDA_Actual_actual, BasisEnum.ICMA_Actual_actual, BasisEnum.ICMA_Actual_360,
                    BasisEnum.ICMA_Actual_365, BasisEnum.ISDA_Actual_365, BasisEnum.BUS_252, BasisEnum.Japanese_Actual_365);
        } else if (IntCalMethodEnum.isPeriodcallint(intCalMethod)) {
            basis = Arrays.asList(BasisEnum.SIA_30_360, BasisEnum.BMA_30_360, BasisEnum.ISDA_30_360,
                    BasisEnum.European_30_360, BasisEnum.ICMA_30_360, BasisEnum.DEP_30_360);
        } else {
            // An unrecognised or null method gets every BasisEnum value, in declaration order.
            basis = Arrays.asList(BasisEnum.values());
        }
        return basis.stream().map(BasisEnum::getValue).collect(Collectors.toList());
    }

    /**
     * 按合同银团份额拆分借款明细的银团金额：份额 = 提款金额 × 合同份额 / 合同份额合计，按币别精度取整，
     * 尾差记到牵头行（无牵头行时记到最后一行）。
     */
    public static void calcSubBankLoanAmt(DynamicObject loanRow, DynamicObjectCollection contractBankLoans, DynamicObject currency) {
        DynamicObjectCollection bankLoanEntry = loanRow.getDynamicObjectCollection("bankroleentry");
        // The key is bank plus "_" plus role. merge adds up contract rows that repeat the same
        // bank and role, and totalShare counts every row.
        Map<String, BigDecimal> contractShareMap = new HashMap<>(contractBankLoans.size());
        BigDecimal totalShare = BigDecimal.ZERO;
        for (DynamicObject contractBankLoan : contractBankLoans) {
            BigDecimal share = contractBankLoan.getBigDecimal("e_shareamount");
            contractShareMap.merge(contractBankLoan.getString("e_bank") + "_" + contractBankLoan.getString("e_bankrole"), share, BigDecimal::add);
            totalShare = totalShare.add(share);
        }
        // With no syndicate rows or a zero share total, the row is left untouched, which also
        // keeps divide away from a zero divisor.
        if (bankLoanEntry.isEmpty() || totalShare.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        int precision = BatchIntBillHelper.getAmtPrecision(currency);
        BigDecimal drawAmount = loanRow.getBigDecimal("drawamount");
        BigDecimal allotted = BigDecimal.ZERO;
        DynamicObject remainderRow = null;
        for (DynamicObject bankLoan : bankLoanEntry) {
            // A loan-row bank and role missing from the contract gets share zero, and so an amount
            // of zero, unless it later takes the remainder.
            BigDecimal share = contractShareMap.getOrDefault(bankLoan.getString("bank") + "_" + bankLoan.getString("bankrole"), BigDecimal.ZERO);
            // Example: drawn 1000.00, three equal shares summing to 3, precision 2. Each row gets
            // 333.33, allotted is 999.99, and the 0.01 difference goes to the remainder row.
            BigDecimal amount = drawAmount.multiply(share).divide(totalShare, precision, RoundingMode.HALF_UP);
            bankLoan.set("shareamount", amount);
            allotted = allotted.add(amount);
            // Only the first row whose role is lead bank takes the remainder.
            if (remainderRow == null && SlBankRoleEnum.isMb(bankLoan.getString("bankrole"))) {
                remainderRow = bankLoan;
            }
        }
        if (remainderRow == null) {
            // With no lead bank row, the last row absorbs the difference.
            remainderRow = bankLoanEntry.get(bankLoanEntry.size() - 1);
        }
        // The difference can be negative when rounding up over-allots: drawn 0.05 split into two
        // equal shares gives 0.03 each, so -0.01 is subtracted from the remainder row.
        BigDecimal difference = drawAmount.subtract(allotted);
        if (difference.compareTo(BigDecimal.ZERO) != 0) {
            remainderRow.set("shareamount", remainderRow.getBigDecimal("shareamount").add(difference));
        }
    }

    /**
     * 按调整明细（借款单+银行）改写银团分录金额：付息单写实付利息及折算利息（s_repayinst、s_convertintamt），
     * 还款单写还款金额（s_repayamount），由付息单调整带来（明细带付息单id）时写还款单的银团付息（s_repayinst）。
     * 无对应明细的行不变。
     *
     * @param isInterestBill 分录是否属于付息单
     */
    public static void adjustBankLoans(DynamicObjectCollection slEntry, List<BankLoansBean> bankLoans, boolean isInterestBill) {
        // Lookups use the key loan bill id plus "_" plus bank id.
        Map<String, BankLoansBean> bankMap = BankLoansBean.groupByBank(bankLoans);
        for (DynamicObject row : slEntry) {
            DynamicObject loanBill = row.getDynamicObject("s_loanbillno");
            DynamicObject bank = row.getDynamicObject("s_bank");
            // Rows missing a loan bill or a bank are skipped and keep their amounts.
            if (loanBill == null || bank == null) {
                continue;
            }
            BankLoansBean bankLoan = bankMap.get(loanBill.getLong("id") + "_" + bank.getLong("id"));
            if (bankLoan == null) {
                continue;
            }
            // On an interest bill, the same amount goes to both the paid interest and the
            // converted interest.
            if (isInterestBill) {
                row.set("s_repayinst", bankLoan.getAmount());
                row.set("s_convertintamt", bankLoan.getAmount());
            } else if (bankLoan.getInstId() != null) {
                row.set("s_repayinst", bankLoan.getAmount());
            } else {
                row.set("s_repayamount", bankLoan.getAmount());
            }
        }
    }

    /**
     * 借款明细的担保信息交给生成的借款单（变量 gmSubEntrySeriStr、gmSubEntryPageSaveOp）：合同只占用非银团借款中
     * 未勾选 gcreditguarantee 的担保行，勾选的有担保合同的行由借款单占用。无此类行时不传。
     */
    public static void dealGmSubEntry(DynamicObject loan, DynamicObject initBill, String loanType, OperateOption option) {
        // Syndicated loans hand over no guarantee rows at all.
        if (LoanTypeEnum.isBanksLoan(loanType)) {
            return;
        }
        DynamicObjectCollection gmSubEntry = loan.getDynamicObjectCollection("gmsubentry");
        // Only rows that have gcreditguarantee ticked and a guarantee contract are handed over.
        List<DynamicObject> loanGmRows = gmSubEntry.stream()
                .filter(row -> row.getBoolean("gcreditguarantee") && row.getDynamicObject("gcontract") != null)
                .collect(Collectors.toList());
        if (loanGmRows.isEmpty()) {
            return;
        }
        // Serialising with the entry's own DynamicObjectType lets the receiving save rebuild the
        // rows with the same structure.
        option.setVariableValue("gmSubEntrySeriStr",
                DynamicObjectSerializeUtil.serialize(loanGmRows.toArray(), gmSubEntry.getDynamicObjectType()));
        String entityName = initBill.getDataEntityType().getName();
        // The init bill's entity name (ifm, cim) takes precedence over the loan type. Then bank
        // loan and bond are checked, and anything else keeps the default form.
        String formId = "cfm_loanbill_e_l";
        if ("ifm_initbill".equals(entityName)) {
            formId = "ifm_loanbill";
        } else if ("cim_invest_initbill".equals(entityName)) {
            formId = "cim_invest_loanbill";
        } else if (LoanTypeEnum.isBankLoan(loanType)) {
            formId = "cfm_loanbill_b_l";
        } else if (LoanTypeEnum.isBond(loanType)) {
            formId = "cfm_loanbill_bond";
        }
        option.setVariableValue("gmSubEntryPageSaveOp", formId);
    }

    /**
     * 为付息的还款明细生成还本付息的付息单。
     * 初始化还款（带还款计划）：按计划中的付息计划在借款单上执行 intersetinitpushandsave，生成已审核的付息单；
     * 其他还款：由借款单下推付息单并保存（提交状态），付息金额、银团拆分等由还本付息处理器按变量填写；
     * 同一还款单同一借款单已有付息单时不再生成。
     *
     * @param repayment         还款单
     * @param loanRow           还款明细（loans）行
     * @param repayPlanBean     初始化的还款计划，非初始化为空
     * @param operationVariable 初始化还款保存的操作变量，非初始化为空
     */
    public static void generateInterestBillForRepayment(DynamicObject repayment, DynamicObject loanRow,
                                                        RepayPlanBean repayPlanBean, Map<String, String> operationVariable) {
        // A repayment row without a loan bill produces no interest bill.
        DynamicObject loanRef = loanRow.getDynamicObject("e_loanbill");
        if (loanRef == null) {
            return;
        }
        String loanEntity = getLoanEntityName(repayment);
        // The full loan bill is loaded from the entity chosen by the repayment's data source and
        // loan type.
        DynamicObject loanBill = BusinessDataServiceHelper.loadSingle(loanRef.getPkValue(), loanEntity);
        // The initialization path returns here and does not run the duplicate check below.
        if (repayPlanBean != null) {
            genInitInterestBill(repayment, loanRow, loanBill, loanEntity, repayPlanBean, operationVariable);
            return;
        }
        String interestEntity = CfmBillCommonHelper.getInterestEntity(repayment.getDataEntityType().getName());
        // Duplicate guard: an interest bill already tied to this repayment and sourced from this
        // loan bill stops generation, so running this again creates no second bill.
        QFilter existFilter = new QFilter("repaymentid", "=", repayment.getLong("id"))
                .and("sourcebillid", "=", loanBill.getLong("id"));
        if (QueryServiceHelper.exists(interestEntity, existFilter.toArray())) {
            return;
        }
        // Only the first bill returned by the push is filled in and saved.
        DynamicObject interestBill = TmcBotpHelper.push(loanBill, interestEntity)[0];
        interestBill.set("sourcebillid", loanBill.getLong("id"));
        interestBill.set("loanbillno", loanBill.getString("billno"));
        String mainOrg = MetadataServiceHelper.getDataEntityType(interestEntity).getMainOrg();
        // The number comes from the interest entity's coding rule, keyed by the value of the field
        // that entity names as its main org.
        interestBill.set("billno", CodeRuleServiceHelper.getNumber(interestEntity, interestBill, interestBill.getString(mainOrg)));
        // 银团付息拆分行由转换规则按借款单银团带出，金额由处理器按 slbankamount 填写

        OperateOption option = OperateOption.create();
        // This flag tells the interest bill save handler to fill the amounts from the variables
        // below.
        option.setVariableValue(BY_HBFX, "true");
        option.setVariableValue("e_combineinst", loanRow.getString("e_combineinst"));
        option.setVariableValue("isrelcash", String.valueOf(repayment.getBoolean("isrelcash")));
        option.setVariableValue("repaymentId", repayment.getString("id"));
        // Dates go to the handler as yyyyMMdd text.
        option.setVariableValue("bizDate", DateUtils.formatString(repayment.getDate("bizdate"), "yyyyMMdd"));
        // Operation variables are strings, so a null bank becomes "".
        option.setVariableValue("accountbank", nvl(repayment.getString("accountbank")));
        option.setVariableValue("loaneracctbank", nvl(repayment.getString("loaneracctbank")));
        // toPlainString avoids exponent notation in the variable, so a value of 1E+3 is passed as
        // "1000".
        option.setVariableValue("actinterest", loanRow.getBigDecimal("e_actintamt").toPlainString());
        option.setVariableValue("repayAmt", loanRow.getBigDecimal("e_repayamount").toPlainString());
        // 银行id -> 该借款单的银团实付利息；金额至少带两位小数，处理器按小数解析
        Map<Long, BigDecimal> slBankAmount = new HashMap<>(8);
        // Only syndicate rows of this repayment that point at this loan bill count. s_repayinst is
        // summed per bank id when a bank appears more than once.
        for (DynamicObject slRow : repayment.getDynamicObjectCollection("slentryentity")) {
            DynamicObject slLoan = slRow.getDynamicObject("s_loanbillno");
            DynamicObject bank = slRow.getDynamicObject("s_bank");
            if (slLoan != null && bank != null && slLoan.getLong("id") == loanBill.getLong("id")) {
                slBankAmount.merge(bank.getLong("id"), slRow.getBigDecimal("s_repayinst"), BigDecimal::add);
            }
        }
        // The scale is raised to at least 2 and never reduced: 5 becomes 5.00 and 1.234 stays
        // 1.234, so every value carries decimals for the handler.
        slBankAmount.replaceAll((bankId, amount) -> amount.setScale(Math.max(amount.scale(), 2), RoundingMode.HALF_UP));
        option.setVariableValue("slbankamount", JSON.toJSONString(slBankAmount));
        // The save runs with all the variables above attached through the option.
        TmcOperateServiceHelper.execOperate("save", interestEntity, new DynamicObject[]{interestBill}, option);
    }

    /**
     * 初始化还款的付息单：与借款初始化生成付息单相同，按付息计划的日期和金额、还本付息类别，并关联还款单
     */
    private static void genInitInterestBill(DynamicObject repayment, DynamicObject loanRow, DynamicObject loanBill, String loanEntity,
                                            RepayPlanBean repayPlanBean, Map<String, String> operationVariable) {
        // A repayment plan without an interest plan yields no interest bill.
        InterestPlanBean instPlan = repayPlanBean.getInstPlan();
        if (instPlan == null) {
            return;
        }
        // When the caller passes null, an empty map makes every later get return null instead of
        // failing.
        Map<String, String> variables = operationVariable == null ? new HashMap<>() : operationVariable;
        // The plan's interest amount is preferred, and the row's actual interest is used only when
        // the plan leaves it null.
        BigDecimal instAmount = instPlan.getInstAmount() != null ? instPlan.getInstAmount() : loanRow.getBigDecimal("e_actintamt");
        // The repayment plan's bank wins over the operation variable when it is not empty.
        String loadAcctBank = EmptyUtil.isNoEmpty(repayPlanBean.getLoadAcctBank())
                ? repayPlanBean.getLoadAcctBank() : variables.get("loadacctbank");
        OperateOption option = OperateOption.create();
        // byInit marks this as an initialization push. isykx is always passed as "false".
        option.setVariableValue("byInit", "true");
        option.setVariableValue("isykx", "false");
        option.setVariableValue("repaymentId", repayment.getString("id"));
        option.setVariableValue("startinstdate", formatDate(instPlan.getInstStartDate()));
        option.setVariableValue("endinstdate", formatDate(instPlan.getInstEndDate()));
        option.setVariableValue("bizdate", formatDate(instPlan.getInstDate()));
        option.setVariableValue("payinterestamount", instAmount.toPlainString());
        option.setVariableValue("loadacctbank", loadAcctBank);
        option.setVariableValue("renewalinterestrate", variables.get("renewalinterestrate"));
        // The category is fixed to paying principal and interest together, which links the
        // interest bill to the repayment.
        option.setVariableValue("instbillctg", InterestbillctgEnum.PAYPRINANDINTE.getValue());
        option.setVariableValue("instdescription", instPlan.getInstDesc());
        // The operation runs on the loan bill, whose push-and-save builds the interest bill from
        // these variables.
        TmcOperateServiceHelper.execOperate("intersetinitpushandsave", loanEntity, new DynamicObject[]{loanBill}, option);
    }

    /**
     * 还款单对应的借款单实体：内部金融、投资按数据来源，债券按借款类别，其余为 cfm_loanbill
     */
    private static String getLoanEntityName(DynamicObject repayment) {
        // The checks run in order: internal finance, then investment, then bond by data source or
        // loan type; anything else is cfm_loanbill.
        String dataSource = repayment.getString("datasource");
        if (DataSourceEnum.isIfm(dataSource)) {
            return "ifm_loanbill";
        }
        if (DataSourceEnum.isInvest(dataSource)) {
            return "cim_invest_loanbill";
        }
        if (DataSourceEnum.isBond(dataSource) || LoanTypeEnum.isBond(repayment.getString("loantype"))) {
            return "cfm_loanbill_bond";
        }
        return "cfm_loanbill";
    }

    private static String formatDate(Date date) {
        // A null date becomes an empty string rather than failing in the formatter.
        return date == null ? "" : DateUtils.formatString(date, "yyyyMMdd");
    }

    private static String nvl(String value) {
        return value == null ? "" : value;
    }
}
