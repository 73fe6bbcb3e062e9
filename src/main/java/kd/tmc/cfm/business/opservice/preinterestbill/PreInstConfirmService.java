/*
 * Confirms pre-interest bills. Each bill first goes through LoanBillHelper.autoRedWriteOffOneSelf,
 * then BusinessHelper.fillConfirmInfo fills the confirmation information for the whole batch, and
 * the bills are saved directly with SaveServiceHelper. getSelector adds number, confirmation,
 * loan, organisation and type fields to the base fields.
 */
package kd.tmc.cfm.business.opservice.preinterestbill;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @Description 预提单确认处理类
 */
public class PreInstConfirmService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // 单据编号，确认信息
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("confirmstatus");
        selector.add("confirmer");
        selector.add("confirmtime");
        selector.add("loanbillno");
        selector.add("batchnoid");
        selector.add("creditortype");
        selector.add("org");
        selector.add("creditorg");
        selector.add("datasource");
        selector.add("bizdate");
        selector.add("operatetype");
        selector.add("lendernature");
        selector.add("sourcebillid");
        selector.add("debtortype");
        selector.add("loantype");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for(DynamicObject preInstBill : dataEntities){
            // The red write-off runs on every bill before any confirmation information is filled.
            LoanBillHelper.autoRedWriteOffOneSelf(preInstBill);
        }
        BusinessHelper.fillConfirmInfo(Arrays.asList(dataEntities));
        // Saves the bills here, as part of this operation's own processing.
        SaveServiceHelper.save(dataEntities);
    }
}
