/*
 * Checks shared by the validators of interest bills and repayment bills: the order of a loan's
 * interest bills (a bill is reversed only while no later one stands), pay-principal-and-interest
 * bills that belong to their repayment, interest business still in progress on the repaid loans,
 * and the accruals a repayment's interest overlaps.
 */
package kd.tmc.cfm.common.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.bean.ValidateBean;
import kd.tmc.cfm.common.enums.BillTypeEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.PreIntOperateTypeEnum;
import kd.tmc.cfm.common.enums.WriteOffStatusEnum;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * Every check that orders bills uses loadInterestBill to read a bill's stored loan, category,
 * repayment and bizdate, and getLaterInterestBills to find the same loan's other interest bills
 * with a later bizdate. checkPayCorAndInt, validateOnUnAudit and validateOnUnConfirm build on
 * these two. validIngInterest and validateOnSubmit query in-progress interest, batch and
 * rate-adjustment bills and standing accruals directly. The results are maps keyed by bill id that
 * hold only problem bills, except checkPayCorAndInt, which holds a pass flag for every bill. In
 * ValidateBean the flag is true for blocking errors and false for the accrual warning.
 */
public class InterestValidateHelper {

    /**
     * This system type is passed with every resource key loaded in this class.
     */
    private static final String SYSTEM_TYPE = "tmc-cfm-common";

    /**
     * 付息类型与已处理单据是否一致：还本付息生成的付息单，其还款单未撤回时不能单独处理；
     * 付息单之后已有处理中的还本付息付息单时不能处理。返回每张付息单的结果
     */
    public static Map<Long, Boolean> checkPayCorAndInt(List<DynamicObject> interestBills) {
        Map<Long, Boolean> checkMap = new HashMap<>(interestBills.size());
        for (DynamicObject interestBill : interestBills) {
            // Category and repayment are read from the stored record, so unsaved edits to the bill
            // in memory do not change the outcome.
            DynamicObject stored = loadInterestBill(interestBill);
            String entityName = interestBill.getDataEntityType().getName();
            boolean pass;
            if (InterestbillctgEnum.isPayprinandinte(stored.getString("instbillctg"))) {
                // The bill passes unless a repayment with that id exists in a status other than
                // saved.
                pass = !QueryServiceHelper.exists(CfmBillCommonHelper.getRepayEntity(entityName), new QFilter[]{
                        new QFilter("id", "=", stored.getLong("repaymentid")),
                        new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue())});
            } else {
                // A bill of any other category fails when any later bill of the same loan was
                // generated by a pay-principal-and-interest repayment, whatever that bill's
                // status.
                pass = getLaterInterestBills(entityName, stored, null, new QFilter("instbillctg", "=",
                        InterestbillctgEnum.PAYPRINANDINTE.getValue())).isEmpty();
            }
            checkMap.put(interestBill.getLong("id"), pass);
        }
        return checkMap;
    }

    /**
     * 实付利息的名称：投资业务为实收利息
     */
    public static String getPayIntName(String dataSource) {
        return DataSourceEnum.isInvest(dataSource)
                ? ResManager.loadKDString("实收利息", "InterestValidateHelper_0", SYSTEM_TYPE)
                : ResManager.loadKDString("实付利息", "InterestValidateHelper_1", SYSTEM_TYPE);
    }

    /**
     * 是否还本付息生成的付息单
     */
    public static boolean isPayprinandinte(DynamicObject interestBill) {
        return InterestbillctgEnum.isPayprinandinte(interestBill.getString("instbillctg"));
    }

    /**
     * 还款的借款单存在在途的付息单（非本还款生成）、批量付息单或利率调整单时，返回提示，按还款单id
     */
    public static Map<Long, String> validIngInterest(List<DynamicObject> repayBills) {
        Map<Long, String> messageMap = new HashMap<>(repayBills.size());
        for (DynamicObject repayBill : repayBills) {
            long repayBillId = repayBill.getLong("id");
            // The first loan with a problem sets the message and stops the scan, so each repayment
            // gets at most one message.
            for (DynamicObject loanEntry : repayBill.getDynamicObjectCollection("loans")) {
                DynamicObject loanBill = loanEntry.getDynamicObject("e_loanbill");
                if (loanBill == null) {
                    continue;
                }
                String message = getIngInterestMessage(loanBill, repayBillId);
                if (message != null) {
                    messageMap.put(repayBillId, message);
                    break;
                }
            }
        }
        return messageMap;
    }

    private static String getIngInterestMessage(DynamicObject loanBill, long repayBillId) {
        Object loanBillId = loanBill.getPkValue();
        String loanBillNo = loanBill.getString("billno");
        // Any non-audited interest bill of the loan counts as in progress, except bills generated
        // by this same repayment. Batch bills are checked only when no single bill is found, and
        // rate adjustments only after both pass.
        DynamicObject onWay = QueryServiceHelper.queryOne("cfm_interestbill", "billno", new QFilter[]{
                new QFilter("sourcebillid", "=", loanBillId),
                new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()),
                new QFilter("repaymentid", "!=", repayBillId)});
        if (onWay == null) {
            onWay = QueryServiceHelper.queryOne("cfm_intbill_batch_loan", "billno", new QFilter[]{
                    new QFilter("entry.loanbillid", "=", loanBillId),
                    new QFilter("biztype", "=", BillTypeEnum.LOAN.getValue()),
                    new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue())});
        }
        if (onWay != null) {
            return String.format(ResManager.loadKDString("提款单%1$s存在在途的付息单%2$s，请先处理。", "InterestValidateHelper_2",
                    SYSTEM_TYPE), loanBillNo, onWay.getString("billno"));
        }
        DynamicObject onWayAdjust = QueryServiceHelper.queryOne("cfm_rateadjustbill", "billno", new QFilter[]{
                new QFilter("entry.ldrawbill", "=", loanBillId).and("entry.lisadjust", "=", Boolean.TRUE),
                new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue())});
        if (onWayAdjust != null) {
            return String.format(ResManager.loadKDString("提款单%1$s存在在途的利率调整单%2$s，请先处理。", "InterestValidateHelper_3",
                    SYSTEM_TYPE), loanBillNo, onWayAdjust.getString("billno"));
        }
        return null;
    }

    /**
     * 还款支付利息的借款单校验（按借款单id）：在途批量付息单为错误；已预提到还款日之后为警告
     */
    public static Map<Long, ValidateBean> validateOnSubmit(Map<Long, Date> loanBillDateMap, AbstractBizResource bizResource) {
        Map<Long, ValidateBean> validateMap = new HashMap<>(loanBillDateMap.size());
        for (Map.Entry<Long, Date> loanBillDate : loanBillDateMap.entrySet()) {
            Long loanBillId = loanBillDate.getKey();
            DynamicObjectCollection batchBills = QueryServiceHelper.query("cfm_intbill_batch_loan", "billno", new QFilter[]{
                    new QFilter("entry.loanbillid", "=", loanBillId),
                    new QFilter("biztype", "=", BillTypeEnum.LOAN.getValue()),
                    new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue())});
            if (!batchBills.isEmpty()) {
                // distinct removes repeats of the same batch bill number before the numbers are
                // joined with commas.
                String billNos = batchBills.stream().map(d -> d.getString("billno")).distinct().collect(Collectors.joining(","));
                validateMap.put(loanBillId, new ValidateBean(true, String.format(bizResource.getIbSubmitOnlyoneValidator(), billNos)));
                // An in-progress batch bill is an error, and the accrual warning is then not
                // checked for that loan.
                continue;
            }
            Date repayDate = loanBillDate.getValue();
            // A standing audited accrual that ends on or after the repayment date triggers the
            // warning. When the repayment date is null, no warning is added.
            DynamicObject preInt = QueryServiceHelper.queryOne("cfm_preinterestbill", "loanbillno,prestenddate", new QFilter[]{
                    new QFilter("sourcebillid", "=", loanBillId),
                    new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()),
                    new QFilter("operatetype", "=", PreIntOperateTypeEnum.PREINT.getValue()),
                    new QFilter("writeoffstatus", "!=", WriteOffStatusEnum.RED_WRITEOFF.getValue()),
                    new QFilter("prestenddate", ">=", repayDate)});
            if (repayDate != null && preInt != null) {
                validateMap.put(loanBillId, new ValidateBean(false, String.format(ResManager.loadKDString(
                        "提款单%1$s已预提利息至%2$s，不早于本次还款日期，请确认是否继续。", "InterestValidateHelper_4", SYSTEM_TYPE),
                        preInt.getString("loanbillno"), DateUtils.formatString(preInt.getDate("prestenddate"), "yyyy-MM-dd"))));
            }
        }
        return validateMap;
    }

    /**
     * 反审核付息单的业务校验（只返回有问题的付息单）：集团内已确认的不能反审核；同一借款单存在后续已处理
     * 的付息单（非同一还款生成）时不能反审核
     */
    public static Map<Long, ValidateBean> validateOnUnAudit(List<DynamicObject> interestBills) {
        Map<Long, ValidateBean> validateMap = new HashMap<>(interestBills.size());
        for (DynamicObject interestBill : interestBills) {
            long id = interestBill.getLong("id");
            // A confirmed bill is blocked only inside the group. An out-of-group confirmed bill
            // still goes on to the later-bill check.
            if (ConfirmStatusEnum.isYetconfirm(interestBill.getString("confirmstatus")) && !BusinessHelper.isOutGroup(interestBill)) {
                validateMap.put(id, new ValidateBean(true, ResManager.loadKDString("付息单已被确认，不能反审核。",
                        "InterestValidateHelper_5", SYSTEM_TYPE)));
                continue;
            }
            DynamicObject stored = loadInterestBill(interestBill);
            // Later bills generated by the same repayment and later bills still in saved status do
            // not block the unaudit.
            DynamicObjectCollection laterBills = getLaterInterestBills(interestBill.getDataEntityType().getName(), stored,
                    stored.getLong("repaymentid"), new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue()));
            if (!laterBills.isEmpty()) {
                validateMap.put(id, new ValidateBean(true, String.format(ResManager.loadKDString(
                        "提款单存在后续的付息单%s，请先处理后续付息单。", "InterestValidateHelper_6", SYSTEM_TYPE), joinBillNos(laterBills))));
            }
        }
        return validateMap;
    }

    /**
     * 取消确认付息单的业务校验（只返回有问题的付息单）：同一借款单存在后续已确认的付息单时不能取消确认。
     * 由还款单取消确认时（isRepayment），同批还款生成的付息单不算后续单据
     */
    public static Map<Long, ValidateBean> validateOnUnConfirm(List<DynamicObject> interestBills, Boolean isRepayment) {
        Map<Long, ValidateBean> validateMap = new HashMap<>(interestBills.size());
        // Bills unconfirmed together never block each other. Bills from the same repayments are
        // also excused, but only when isRepayment is true; null counts as false.
        Set<Long> batchIds = interestBills.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
        Set<Long> repayIds = new HashSet<>();
        if (Boolean.TRUE.equals(isRepayment)) {
            interestBills.forEach(d -> repayIds.add(d.getLong("repaymentid")));
        }
        for (DynamicObject interestBill : interestBills) {
            DynamicObject stored = loadInterestBill(interestBill);
            List<DynamicObject> laterBills = getLaterInterestBills(interestBill.getDataEntityType().getName(), stored, null,
                    new QFilter("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue())).stream()
                    .filter(d -> !batchIds.contains(d.getLong("id")) && !repayIds.contains(d.getLong("repaymentid")))
                    .collect(Collectors.toList());
            if (!laterBills.isEmpty()) {
                validateMap.put(interestBill.getLong("id"), new ValidateBean(true, String.format(ResManager.loadKDString(
                        "提款单存在后续已确认的付息单%s，请先取消确认后续付息单。", "InterestValidateHelper_7", SYSTEM_TYPE),
                        joinBillNos(laterBills))));
            }
        }
        return validateMap;
    }

    /**
     * 付息单在库中的借款单、分类、还款单及结息日
     */
    private static DynamicObject loadInterestBill(DynamicObject interestBill) {
        DynamicObject stored = QueryServiceHelper.queryOne(interestBill.getDataEntityType().getName(),
                "id,sourcebillid,instbillctg,repaymentid,bizdate", new QFilter("id", "=", interestBill.getPkValue()).toArray());
        // When the bill is not yet stored, its in-memory values are used instead.
        return stored != null ? stored : interestBill;
    }

    /**
     * 同一借款单结息日在本单之后的其他付息单（可排除某还款单生成的）
     */
    private static DynamicObjectCollection getLaterInterestBills(String entityName, DynamicObject interestBill,
                                                                 Long excludeRepayId, QFilter filter) {
        QFilter laterFilter = new QFilter("sourcebillid", "=", interestBill.getLong("sourcebillid"))
                .and("id", "!=", interestBill.getLong("id"))
                .and("bizdate", ">", interestBill.getDate("bizdate"))
                .and(filter);
        // A repayment id of 0 is treated like null and excludes nothing.
        if (excludeRepayId != null && excludeRepayId != 0L) {
            laterFilter.and("repaymentid", "!=", excludeRepayId);
        }
        return QueryServiceHelper.query(entityName, "id,billno,repaymentid", laterFilter.toArray());
    }

    private static String joinBillNos(List<DynamicObject> bills) {
        // Bill numbers are joined without removing repeats.
        return bills.stream().map(d -> d.getString("billno")).collect(Collectors.joining(","));
    }
}
