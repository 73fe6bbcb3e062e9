/*
 * On submit, fills the repayment bills' computed amounts during process. Before commit, it
 * generates an interest bill for every loan entry that pays interest, going through the bills in
 * bizdate order. afterProcess then handles attachments.
 */
package kd.tmc.cfm.business.opservice.repaymentbill;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cfm.common.helper.CfmAttachmentHelper;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.InitBillHelper;
import kd.tmc.cfm.common.helper.RepaymentbillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 提交时为付息的还款分录生成付息单
 */
public class RepaymentBillSubmitService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(RepaymentBillSubmitService.class);

    @Override
    public List<String> getSelector() {
        // The loans.* paths give the entry amounts and flags that the interest bill generation and
        // amount helpers read.
        List<String> sic = super.getSelector();
        sic.add("loans");
        sic.add("loans.e_loanbill");
        sic.add("loans.e_ispayinst");
        sic.add("loans.e_actintamt");
        sic.add("loans.e_notrepayamount");
        sic.add("loans.e_repayamount");
        sic.add("loans.e_calintamt");
        sic.add("loans.e_combineinst");
        sic.add("bizdate");
        sic.add("amount");
        sic.add("datasource");
        sic.add("org");
        sic.add("creditorg");
        sic.add("registorg");
        sic.add("textdebtor");
        sic.add("textcreditor");
        sic.add("returnreason");
        sic.add("debtortype");
        sic.add("debtor");
        sic.add("creditor");
        sic.add("creditortype");
        sic.add("lendernature");
        sic.add("loantype");
        sic.add("loaneracctbank");
        sic.add("accountbank");
        sic.add("isrelcash");
        sic.add("needpayamt");
        sic.add("isinit");//是否初始化
        sic.add("issuretyrepay");
        sic.add(String.join(".", "entry_surety", "suretyrepayamt"));
        return sic;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Shared save-field values are set for the whole batch before each bill's needpayamt and
        // totalamt are worked out.
        CfmBillCommonHelper.setNeedSaveFieldValue(dataEntities);
        for (DynamicObject dataEntity : dataEntities) {
            CfmBillCommonHelper.setNeedPayAmt(dataEntity);
            // totalamt comes from RepaymentbillHelper after needpayamt has been set on the same
            // bill.
            dataEntity.set("totalamt", RepaymentbillHelper.getTotalAmt(dataEntity));
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        //1.关联支付利息的还款分录，生成利息单
        super.beforeCommit(dataEntities);
        // Sorting by bizdate, earliest first, makes interest bills for earlier repayments get
        // generated first.
        List<DynamicObject> repayBills = Arrays.stream(dataEntities)
                .sorted(Comparator.comparing(d -> d.getDate("bizdate")))
                .collect(Collectors.toList());
        for (DynamicObject repay : repayBills) {
            // Entries without e_ispayinst get no interest bill. The two trailing null arguments
            // are passed unchanged to the helper.
            repay.getDynamicObjectCollection("loans").stream()
                    .filter(entry -> entry.getBoolean("e_ispayinst"))
                    .forEach(entry ->  InitBillHelper.generateInterestBillForRepayment(repay,entry,null,null));
        }
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        //附件
        CfmAttachmentHelper.dealAttachment(dataEntities);
    }



}
