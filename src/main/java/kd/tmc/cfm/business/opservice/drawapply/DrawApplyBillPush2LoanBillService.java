/*
 * Turns each draw application into a loan bill, pushed from the application's loan contract. The
 * application is first marked as handling. The pushed bill then gets the planned draw date and
 * amounts and, for syndicated loans, a per-bank share of the draw. Next it reserves credit limit,
 * the application is saved, and guarantee rows get their apportioned amounts. Finally the loan
 * bill is saved through the loan bill operation. All helpers mutate the same pushed bill in
 * sequence, so the amount fields must be set before the share, credit and guarantee steps read
 * them. On failure, handlerException removes loan bills linked to the processed applications.
 */
package kd.tmc.cfm.business.opservice.drawapply;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.cfm.common.enums.ApplyBusinessStatusEnum;
import kd.tmc.cfm.common.enums.BizTypeEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.operate.LoanBillOperate;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.CreditFinTypeEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DrawApplyBillPush2LoanBillService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(DrawApplyBillPush2LoanBillService.class);

    private final String[] GUARANTEE_USE_PROPS = {
            "gcomment", "gcontract", "gamount", "gcontract.amount", "gcontract.currency", "gcontract.guaranteevarieties",
            "gratio", "gexchrate", "gsrcbillid", "gsrcbilltype", "gdebtbalance", "gsrcbillbizamount",
            "gcreditortype", "gcreditor", "gcreditortext"
    };

    /**
     * Adds the application fields that doPush2LoanBill reads, so they are loaded on the entities
     * passed to process.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("loancontractbill");
        sic.add("notdrawamount");
        sic.add("predrawdate");
        sic.add("predrawamount");
        sic.add("currency");
        sic.add("description");
        sic.add("businessstatus");
        return sic;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject drawApplyBill : dataEntities) {
            doPush2LoanBill(drawApplyBill);
        }
    }

    /**
     * Runs the whole push for one application; any failure in the final save surfaces as a
     * business exception carrying the underlying message.
     */
    private void doPush2LoanBill(DynamicObject drawApplyBill) {
        // 提款申请单自己状态变更为"处理中"
        drawApplyBill.set("businessstatus", ApplyBusinessStatusEnum.HANDING.getValue());

        Date preDrawDate = drawApplyBill.getDate("predrawdate");
        BigDecimal preDrawAmount = drawApplyBill.getBigDecimal("predrawamount");
        BigDecimal notDrawAmount = drawApplyBill.getBigDecimal("notdrawamount");

        DynamicObject contractBill = drawApplyBill.getDynamicObject("loancontractbill");
        // Reloads the contract by id under the contract entity, so the push works from the
        // contract record itself rather than the reference held on the application.
        contractBill = TmcDataServiceHelper.loadSingle(contractBill.getLong("id"),
                "cfm_loancontractbill");
        DynamicObject[] loanBills = TmcBotpHelper.push(contractBill, "cfm_loanbill");
        // Only the first pushed bill is filled in, but the whole array is passed to the save
        // below.
        DynamicObject loanBill = loanBills[0];
        loanBill.set("drawapplybill", drawApplyBill);
        loanBill.set("bizdate", preDrawDate);
        loanBill.set("startintdate", preDrawDate);
        loanBill.set("drawamount", preDrawAmount);
        loanBill.set("convertdrawamt", preDrawAmount);
        // Draw and converted draw amounts are the same value, so the conversion rate is fixed at
        // one.
        loanBill.set("convertrate", BigDecimal.ONE);
        loanBill.set("notdrawamount", notDrawAmount);
        loanBill.set("rateadjustdate", preDrawDate);


        // Must run after drawamount and notdrawamount are set, since the per-bank split is derived
        // from both.
        setShareAmount(loanBill);

        // 自动占用额度
        createCreditUses(loanBill, contractBill.getDynamicObject("loanapply"));

        // The application, with its new status, is saved before the loan bill save is attempted.
        TmcDataServiceHelper.save(new DynamicObject[]{drawApplyBill});

        // 担保非空反写金额逻辑
        dealApplyGmSubEntry(loanBill);

        // Flags read by the loan bill save, marking the call as coming from a draw application and
        // from the edit form.
        OperateOption option = OperateOption.create();
        option.setVariableValue("byDrawApply", "true");
        // 标记为来自编辑界面的操作
        option.setVariableValue("op_from_edit_form", "true");
        try {
            LoanBillOperate.save(loanBills, option);
        } catch (Exception e) {
            logger.error(e);
            // Wraps any save error, keeping its message in the text shown to the user.
            throw new KDBizException(ResManager.loadKDString("该提款单下推失败：%s", "DrawApplyBillPush2LoanBillService_1", "tmc-cfm-business", new Object[]{e.getMessage()}));
        }
    }

    /**
     * 担保非空，计算提款金额
     *
     * 根据债权类型和债权人分组，按担保比例分摊各组的用信金额
     */
    private void dealApplyGmSubEntry(DynamicObject loanBill) {
        // Nothing to apportion when the bill has no guarantee rows.
        DynamicObjectCollection gcs = loanBill.getDynamicObjectCollection("entry_gcontract");
        if (EmptyUtil.isEmpty(gcs)) {
            return;
        }
        // A TreeMap, so groups are processed in sorted key order; rows without a guarantee
        // contract are never grouped.
        Map<String, List<DynamicObject>> sumGcMap = new TreeMap<>();
        for (DynamicObject gc : gcs) {
                if (EmptyUtil.isEmpty(gc.getDynamicObject("gcontract"))) {
                continue;
            }
            String creditorType = gc.getString("gcreditortype");
            Long creditor = gc.getLong("gcreditor");
            // Key is the creditor type text joined with the creditor id, e.g. type "A" and id 12
            // give "A12".
            List<DynamicObject> gcTemp = sumGcMap.get(creditorType + creditor);
            if (gcTemp == null) {
                // First row for a key starts a new list.
                gcTemp = new ArrayList<>(gcs.size());
            }
            gcTemp.add(gc);
            sumGcMap.put(creditorType + creditor, gcTemp);
        }
        // 按债权类型和债权人取用信金额
        Map<String, BigDecimal> bizAmountMap = GuaranteeUseHelper.getBankSyncMap("cfm_loanbill", loanBill);
        BigDecimal bizAmount = loanBill.getBigDecimal("drawamount");
        DynamicObject debtCurrency = loanBill.getDynamicObject("currency");
        for (Map.Entry<String, List<DynamicObject>> entry : sumGcMap.entrySet()) {

            List<DynamicObject> gcsList = entry.getValue();
            if (EmptyUtil.isEmpty(gcsList)) {
                continue;
            }
            // Uses the group's amount from the helper when it has the key; otherwise the current
            // bizAmount is kept, which starts as the draw amount.
            bizAmount = bizAmountMap.containsKey(entry.getKey()) ? bizAmountMap.get(entry.getKey()) : bizAmount;
            BigDecimal sumRatio = gcsList.stream().map(g -> g.getBigDecimal("gratio")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal sumAmount = BigDecimal.ZERO;
            for (int i = 0; i < gcsList.size(); i++) {
                DynamicObject guaranteeUseBill = gcsList.get(i);
                BigDecimal gAmount;
                // When the group's ratios total exactly 100, the last row takes the remainder so
                // the group adds up to bizAmount. Example: 10.00 split 33/33/34 at precision 2
                // gives 3.30, 3.30, then 10.00 - 6.60 = 3.40.
                if (Constants.ONE_HUNDRED.compareTo(sumRatio) == 0 && i == gcsList.size() - 1) {
                    // 最后一笔
                    gAmount = bizAmount.subtract(sumAmount);
                } else {
                    // Scale is the currency's amount precision, or 6 when the bill has no
                    // currency.
                    gAmount = bizAmount.multiply(guaranteeUseBill.getBigDecimal("gratio")).divide(Constants.ONE_HUNDRED, EmptyUtil.isEmpty(debtCurrency) ? 6 : debtCurrency.getInt("amtprecision"), RoundingMode.HALF_UP);
                    sumAmount = sumAmount.add(gAmount);
                }
                guaranteeUseBill.set("gamount", gAmount);
            }
        }
    }


    /**
     * Reserves credit limit for the full draw amount; does nothing when the bill has no credit
     * limit.
     */
    private static void createCreditUses(DynamicObject bill, DynamicObject loanapply) {
        if(EmptyUtil.isEmpty(bill.getDynamicObject("creditlimit"))){
            return;
        }
        // 默认占用
        CreditLimitUseBean useBean = new CreditLimitUseBean();
        useBean.setPkId(bill.getLong("id"));
        useBean.setEntityName(bill.getDataEntityType().getName());
        useBean.setOrgId(bill.getDynamicObject("org").getLong("id"));

        String loanType = bill.getString("loantype");
        // Financial-institution credit by default; entrusted and linked lending use organisation
        // credit instead.
        useBean.setCreditFinType(CreditFinTypeEnum.FINORG.getValue());
        if (LoanTypeEnum.ENTRUSTLOAN.getValue().equals(loanType) || LoanTypeEnum
                .LINKLEND.getValue().equals(loanType)) {
            useBean.setCreditFinType(CreditFinTypeEnum.ORG.getValue());
        }
        useBean.setFinOrgId(bill.getLong("creditor"));

        useBean.setCurrencyId(bill.getDynamicObject("currency").getLong("id"));
        DynamicObject finproduct =  bill.getDynamicObject("finproduct");
        DynamicObject creditType = finproduct!=null ? finproduct.getDynamicObject("credittype") : null;
        // Credit type id is 0 and variety is empty when the bill has no financial product or
        // credit type.
        useBean.setCreditTypeId(creditType!=null ? creditType.getLong("id") : 0L);
        useBean.setCreditVariety(finproduct!=null ? finproduct.getString("name") : "");
        useBean.setCreditRatio(Constants.ONE_HUNDRED);
        useBean.setCreditLimitNo(bill.getDynamicObject("creditlimit").getString("number"));

        // Business and maximum amounts are both the draw amount, at a 100 percent credit ratio.
        useBean.setBizAmt(bill.getBigDecimal("drawamount"));
        useBean.setMaxAmt(bill.getBigDecimal("drawamount"));
        useBean.setStartDate(bill.getDate("bizdate"));
        useBean.setEndDate(bill.getDate("expiredate"));
        // Links the use to the contract's loan application when there is one.
        if(EmptyUtil.isNoEmpty(loanapply)) {
            useBean.setSourceBillId(loanapply.getLong("id"));
            useBean.setSourceType("cfm_loan_apply");
        }
        CreditLimitServiceHelper.autoUseCreditLimit(useBean);
    }

    /**
     * Splits the draw across syndicate banks in proportion to each bank's undrawn amount; only for
     * syndicated loan types.
     */
    private void setShareAmount(DynamicObject loanBill) {

        if(!BizTypeEnum.isSL(loanBill.getString("loantype"))) {
            return;
        }

        DynamicObjectCollection loanBillEntrys = loanBill.getDynamicObjectCollection("banksyndicate_entry");
        BigDecimal notDrawAmount = loanBill.getBigDecimal("notdrawamount");

        // Returns on an empty undrawn amount, which also guards the division below.
        if(EmptyUtil.isEmpty(notDrawAmount)) {
            return;
        }

        // Undrawn amount per bank id, looked up from the bill's source bill.
        Map<Long, BigDecimal> slBankNotdrawamount = LoanBillHelper.getSlBankNotdrawamount(loanBill.getLong("sourcebillid"), 0L);

        BigDecimal drawAmount = loanBill.getBigDecimal("drawamount");
        // Rounding mode 4 is HALF_UP. Example: draw 300 against undrawn 1000 gives ratio 0.3, so a
        // bank with 600 undrawn is given 180.
        BigDecimal ratio = drawAmount.divide(notDrawAmount, 18, 4);

        DynamicObject currecny = loanBill.getDynamicObject("currency");
        // Amount precision falls back to 2 when the bill has no currency.
        int amtPrecision = currecny != null ? currecny.getInt("amtprecision") : 2;

        BigDecimal totalAmount = BigDecimal.ZERO;

        for(DynamicObject loanBillEntryRow : loanBillEntrys) {
            // Bank credit fields are cleared on every row; banks missing from the map count as 0
            // undrawn.
            loanBillEntryRow.set("e_bankcreditlimit", null);
            loanBillEntryRow.set("e_bankcreditcurrency", null);
            loanBillEntryRow.set("e_bankcreditamt", BigDecimal.ZERO);
            DynamicObject bank = loanBillEntryRow.getDynamicObject("e_bank");
            BigDecimal bankNotDrawamount= slBankNotdrawamount.getOrDefault(bank.getLong("id"),BigDecimal.ZERO);
            loanBillEntryRow.set("e_notdrawamount",bankNotDrawamount);
            // A bank holding the whole undrawn amount takes the entire draw, avoiding rounding.
            if(notDrawAmount.compareTo(bankNotDrawamount)==0){
                loanBillEntryRow.set("e_shareamount",drawAmount);
                totalAmount = totalAmount.add(drawAmount);
                continue;
            }
            BigDecimal shareAmount = ratio.multiply(bankNotDrawamount).setScale(amtPrecision, RoundingMode.HALF_UP);
            loanBillEntryRow.set("e_shareamount", shareAmount);
            totalAmount = totalAmount.add(shareAmount);
        }

        // 分摊金额差额
        BigDecimal subAmount = drawAmount.subtract(totalAmount);
        // The first row with role MB absorbs the remainder; with no MB row the remainder is left
        // unapplied.
        DynamicObject mbEntry = loanBillEntrys.stream().filter(o -> "MB".equals(o.getString("e_bankrole"))).findFirst().orElse(null);
        if(mbEntry != null) {
            BigDecimal mbAmount = mbEntry.getBigDecimal("e_notdrawamount");
            BigDecimal shareAmt = mbEntry.getBigDecimal("e_shareamount").add(subAmount);
            // MB keeps the remainder only while its undrawn amount is positive and above its
            // adjusted share; otherwise the remainder goes to the other banks.
            if(mbAmount.compareTo(BigDecimal.ZERO) > 0 && mbAmount.compareTo(shareAmt) > 0) {
                mbEntry.set("e_shareamount", shareAmt);
            }else {
                setScaleAmount(loanBillEntrys, subAmount);
            }
        }
    }

    /**
     * Spreads a remainder over non-MB rows in order, filling each row up to its undrawn amount and
     * carrying the rest on. Example: remainder 5 and first row headroom 3 give that row +3,
     * leaving 2 for the next row.
     */
    private void setScaleAmount(DynamicObjectCollection loanBillEntrys, BigDecimal subAmount) {
        for(DynamicObject loanBillEntry : loanBillEntrys) {
            if(EmptyUtil.isEmpty(subAmount)) break;
            if("MB".equals(loanBillEntry.getString("e_bankrole"))) {
                continue;
            }
            BigDecimal notAmount = loanBillEntry.getBigDecimal("e_notdrawamount");
            BigDecimal shareAmount = loanBillEntry.getBigDecimal("e_shareamount");
            BigDecimal eAmount = notAmount.subtract(shareAmount);
            // A non-positive remainder, or one that fits in this row's headroom, is added here in
            // full and the walk stops.
            if(subAmount.compareTo(BigDecimal.ZERO) <= 0 || eAmount.compareTo(subAmount) >= 0) {
                loanBillEntry.set("e_shareamount", shareAmount.add(subAmount));
                break;
            }
            subAmount = subAmount.subtract(eAmount);
            loanBillEntry.set("e_shareamount", shareAmount.add(eAmount));
        }
    }

    /**
     * After the default handling, deletes every loan bill whose draw application is one of the
     * entities being processed.
     */
    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        super.handlerException(dataEntities);
        Object[] applyids = Arrays.stream(dataEntities).map(o -> o.getLong("id")).toArray();
        DeleteServiceHelper.delete("cfm_loanbill", new QFilter[]{new QFilter("drawapplybill", "in", applyids)});
    }

}
