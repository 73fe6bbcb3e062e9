/*
 * Checks the surety (deposit) offset on each repayment bill flagged issuretyrepay that has surety
 * entries. Each entry is checked in turn: its surety bill must be resolvable, must be in an
 * accepted status when it offsets a positive amount, and its amount must be non-negative and
 * within the bill's remaining amount. After the loop, at least one entry must carry an amount, and
 * the summed offset must not exceed the bill's pay amount. Errors are added to the entity rather
 * than thrown, so a single bill can collect several messages.
 */
package kd.tmc.cfm.business.validate.repaymentbill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.SuretyHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RepaymentBillSuretyRepayValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entry_surety");
        selector.add("suretyrepayamt");
        selector.add("suretybill");
        selector.add("totalamt");
        selector.add("amount");
        selector.add("datasource");
        selector.add("loans");
        selector.add("loancontractbill");
        // Dotted paths load fields of each loans entry alongside the head fields.
        selector.add(String.join(".", "loans", "e_ispayinst"));
        selector.add(String.join(".", "loans", "e_combineinst"));
        selector.add(String.join(".", "loans", "e_actintamt"));
        selector.add(String.join(".", "suretybill", "surplusamount"));
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] repayBills) throws KDBizException {
        for (ExtendedDataEntity dataEntity : repayBills) {
            DynamicObject repayBill = (DynamicObject) dataEntity.getDataEntity();
            checkSuretyRepay(dataEntity, repayBill);
        }
    }

    private void checkSuretyRepay(ExtendedDataEntity dataEntity, DynamicObject repayBill) {
        if (!repayBill.getBoolean("issuretyrepay")) {
            return;
        }
        DynamicObjectCollection sureties = repayBill.getDynamicObjectCollection("entry_surety");
        // The sum grows before any entry check, so rows that fail a check still count toward the
        // final total comparison.
        BigDecimal totalSuretyRepayAmt = BigDecimal.ZERO;

        if (EmptyUtil.isEmpty(sureties)) {
            return;
        }
        for (int i = 0; i < sureties.size(); i++) {
            DynamicObject suretyEntry = sureties.get(i);
            BigDecimal suretyRepayAmt = suretyEntry.getBigDecimal("suretyrepayamt");
            totalSuretyRepayAmt = totalSuretyRepayAmt.add(suretyRepayAmt);

            DynamicObject suretyBillF7 = suretyEntry.getDynamicObject("suretybill");

            // An entry with no surety bill is resolved through the loan contract. More than one
            // linked surety bill is ambiguous, so the row is rejected. Exactly one is used as the
            // row's bill. None leaves the row empty, so it fails the check below.
            if (EmptyUtil.isEmpty(suretyBillF7)
                    && EmptyUtil.isNoEmpty(repayBill.getDynamicObject("loancontractbill"))) {
                DynamicObject[] dbSuretyBills = SuretyHelper
                        .loadSuretyBillsByDebit(repayBill.getDynamicObject("loancontractbill").getLong("id"));
                if (EmptyUtil.isNoEmpty(dbSuretyBills) && dbSuretyBills.length > 1) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%d行保证金分录单据编号为空,且债务单据后台存在关联多个保证金不支持当前操作。", "RepaymentBillSuretyRepayValidator_4", "tmc-cfm-business", new Object[0]), i + 1));
                    continue;
                } else if (EmptyUtil.isNoEmpty(dbSuretyBills) && dbSuretyBills.length == 1) {
                    suretyBillF7 = dbSuretyBills[0];
                }
            }

            if (EmptyUtil.isEmpty(suretyBillF7)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%d行保证金分录单据编号不能为空。", "RepaymentBillSuretyRepayValidator_3", "tmc-cfm-business", new Object[0]), i + 1));
                continue;
            } else if (suretyRepayAmt.compareTo(BigDecimal.ZERO) > 0 && !Arrays.asList("surety_done", "surety_part").contains(suretyBillF7.getString("bizstatus"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%d行保证金存入单非“已存入”、“部分存出”状态，不能进行此操作。", "RepaymentBillSuretyRepayValidator_6", "tmc-cfm-business", new Object[0]), i + 1));
                continue;
            } else if (BigDecimal.ZERO.compareTo(suretyRepayAmt) > 0) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%d行保证金抵扣金额不能小于0。", "RepaymentBillSuretyRepayValidator_5", "tmc-cfm-business", new Object[0]), i + 1));
                continue;
            }
            BigDecimal surplusAmount = suretyBillF7.getBigDecimal("surplusamount");
            // The amount may equal the remaining amount; for example, remaining 100 with amount
            // 100 passes, while amount 120 is rejected.
            if (suretyRepayAmt.compareTo(surplusAmount) > 0) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%d行保证金抵扣金额必须小于等于保证金剩余金额。", "RepaymentBillSuretyRepayValidator_0", "tmc-cfm-business", new Object[0]), i + 1));
            }
        }
        // The bill is rejected when EmptyUtil treats every entry's amount as empty.
        boolean isAllZoreAmt = sureties.stream().allMatch(o -> EmptyUtil.isEmpty(o.getBigDecimal("suretyrepayamt")));
        if (repayBill.getBoolean("issuretyrepay") && isAllZoreAmt) {
            addErrorMessage(dataEntity, ResManager.loadKDString("保证金分录的抵扣保证金金额必须有一行大于0。", "RepaymentBillSuretyRepayValidator_2", "tmc-cfm-business", new Object[0]));
        }

        BizResourceFactory bizResourceFactory = new BizResourceFactory();
        // The resource chosen by datasource supplies the message for the total-amount check below.
        AbstractBizResource bizResource = bizResourceFactory.getBizResource(repayBill.getString("datasource"));

        // 校验抵债保证金金额不能超过还付款金额
        BigDecimal payAmt;
        // Rent pay bills compare against totalamt and all other bills against amount; for example,
        // entries of 200 and 100 against an amount of 250 give 300 > 250 and an error.
        if (repayBill.getDataEntityType().getName().equals("fl_rentpaybill")) {
            payAmt = repayBill.getBigDecimal("totalamt");
        } else {
            payAmt = repayBill.getBigDecimal("amount");
        }

        if (totalSuretyRepayAmt.compareTo(payAmt) > 0) {
            addErrorMessage(dataEntity, bizResource.getSuretyRepayAmtLessAndEqualsRepayAmt());
        }
    }
}
