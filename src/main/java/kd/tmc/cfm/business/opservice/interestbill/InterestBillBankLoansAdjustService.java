/*
 * Applies bank-loan adjustments, passed in the "adjustbankloans" operation variable, to interest
 * bills. For pay-principal-and-interest bills, the same adjustments also go to the linked
 * repayment bill. The repayment bills are loaded up front by repaymentid, and the adjustments are
 * grouped by interest bill id. Each bill's slentryentity is adjusted with the flag true for the
 * interest bill and false for its repayment bill. The service then saves both sets itself.
 */
package kd.tmc.cfm.business.opservice.interestbill;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.bean.BankLoansBean;
import kd.tmc.cfm.common.helper.InitBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 借款计息单银行借款调整服务
 */
public class InterestBillBankLoansAdjustService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("actualinstamt");
        selector.add("instbillctg");
        selector.add("repaymentid");
        selector.add("slentryentity");
        selector.add("s_convertintamt");
        selector.add("s_loanbillno");
        selector.add("s_bank");
        selector.add("s_repayinst");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        String bankLoanStr = (String) this.getOperationVariable().get("adjustbankloans");
        // Keyed by interest bill id, so each bill picks up only its own adjustment beans.
        Map<Long, List<BankLoansBean>> bankLoanMap = BankLoansBean.getBankLoanMapByInstId(bankLoanStr);
        Map<Object, DynamicObject> paymentBillMap = this.loadPaymentBills(dataEntities);
        // A set, so a repayment bill linked to several interest bills is adjusted for each of them
        // but saved once.
        Set<DynamicObject> waiteSavePaymentBills = new HashSet<>(paymentBillMap.size());
        for (DynamicObject interestBill : dataEntities) {
            List<BankLoansBean> bankLoansBeanList = bankLoanMap.get(interestBill.getLong("id"));
            if (EmptyUtil.isEmpty(bankLoansBeanList))
                continue;
            DynamicObjectCollection slEntry = interestBill.getDynamicObjectCollection("slentryentity");
            InitBillHelper.adjustBankLoans(slEntry, bankLoansBeanList, true);
            long repaymentBillId = interestBill.getLong("repaymentid");
            // The map holds only repayment bills of pay-principal-and-interest bills with a
            // non-empty repaymentid; any other bill gets null and only its own entries are
            // adjusted.
            DynamicObject repaymentBill = paymentBillMap.get(repaymentBillId);
            if (EmptyUtil.isNoEmpty(repaymentBill)) {
                slEntry = repaymentBill.getDynamicObjectCollection("slentryentity");
                InitBillHelper.adjustBankLoans(slEntry, bankLoansBeanList, false);
                waiteSavePaymentBills.add(repaymentBill);
            }
        }
        // Saves the whole batch, including bills that were not adjusted.
        SaveServiceHelper.save(dataEntities);
        if (!waiteSavePaymentBills.isEmpty())
            SaveServiceHelper.save(waiteSavePaymentBills.toArray(new DynamicObject[0]));
    }

    public Map<Object, DynamicObject> loadPaymentBills(DynamicObject[] dataEntities) {
        // Keeps repayment ids only from pay-principal-and-interest bills and drops empty ids.
        Object[] idArr = Arrays.stream(dataEntities).filter(v -> InterestbillctgEnum.isPayprinandinte(v.getString("instbillctg"))).map(v -> v.get("repaymentid"))
                .filter(EmptyUtil::isNoEmpty).toArray();
        // Returns early so no query with an empty "in" list is issued.
        if (EmptyUtil.isEmpty(idArr)) return Collections.emptyMap();
        // Loads only the slentryentity fields that adjustBankLoans works on.
        DynamicObject[] repaymentBillColl = TmcDataServiceHelper.load("cfm_repaymentbill", "slentryentity," +
                "s_loanbillno,s_bank,s_repayinst", new QFilter[]{new QFilter("id", "in", idArr)});
        return Arrays.stream(repaymentBillColl).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
    }
}
