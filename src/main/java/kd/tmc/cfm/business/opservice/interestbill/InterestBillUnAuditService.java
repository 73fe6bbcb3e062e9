/*
 * Undoes an interest bill audit. Each bill has its confirmation info cleared, in one of two ways
 * depending on whether the "back" operation variable is set. Settlement-center bills then have
 * their settlement fields reset, and bills already written off are sent through a separate
 * unwriteoff operation. Before commit, bills that are out-group or of the pre-pay interest
 * category trigger one asynchronous interest write-back on their distinct source loan bills.
 */
package kd.tmc.cfm.business.opservice.interestbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.enums.SettleCenterStatusEnum;
import kd.tmc.cfm.common.enums.WriteOffStatusEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 借款计息单反审核服务
 */
public class InterestBillUnAuditService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(InterestBillUnAuditService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("sourcebillid");
        selector.add("billno");
        selector.add("billstatus");
        selector.add("repaymentid");
        selector.add("actualinstamt");
        selector.add("endinstdate");
        selector.add("instbillctg");
        selector.add("confirmstatus");
        selector.add("lendernature");
        selector.add("confirmer");
        selector.add("confirmtime");
        selector.add("creditortype");
        selector.add("datasource");
        selector.add("settlestatus");
        selector.add("datasource");
        selector.add("creditortype");
        selector.add("debtortype");
        selector.add("creditorg");
        selector.add("org");
        selector.add("writeoffstatus");
        selector.add("bankcheckflag");
        selector.add("bitbackinfo");
        selector.add("calcoverint");
        selector.add("isrelcash");
        selector.add("eassrcid");
        selector.add("loantype");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject interestEntity : dataEntities) {
            // 非退回时按反审核清空确认信息，退回时按退回处理确认信息
            if (EmptyUtil.isEmpty((String)this.getOperationVariable().get("back"))){
                BusinessHelper.clearConfirmInfoForUnAudit(interestEntity);
            } else {
                BusinessHelper.clearConfirmInfoForBack(interestEntity);
            }

            // 结算中心债权方：重置结算状态
            String creditorType = interestEntity.getString("creditortype");
            if (CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)){
                String entityName = interestEntity.getDataEntityType().getName();
                // Mirrors the audit step. A cfm_interestbill (audited to SUBMIT) gets an empty
                // settlement status and loses bitbackinfo. Other entity types (audited to ACCEPT)
                // go back to ADDNEW and lose bankcheckflag.
                if ("cfm_interestbill".equals(entityName)) {
                    interestEntity.set("settlestatus", "");
                    interestEntity.set("bitbackinfo", null);
                } else {
                    interestEntity.set("settlestatus", SettleCenterStatusEnum.ADDNEW.getValue());
                    interestEntity.set("bankcheckflag", null);
                }
            }

            // 如果已核销自动反核销
            autoUnWriteOff(interestEntity);
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // Uses a different rule from the audit's auto-confirm filter: out-group bills or pre-pay
        // interest bills.
        List<DynamicObject> interestBills = Arrays.stream(dataEntities).filter(d -> BusinessHelper.isOutGroup(d) || LoanBillHelper.isPrePayint(d.getString("instbillctg"))).collect(Collectors.toList());
        if(EmptyUtil.isNoEmpty(interestBills)){
            // A set, so each source loan bill is written back once.
            Set<Long> loanBillIds = interestBills.stream().map(d -> d.getLong("sourcebillid")).collect(Collectors.toSet());
            // The containsKey guard skips entity types without loantype. Any bond bill flags the
            // whole write-back.
            boolean isbond = interestBills.stream().anyMatch(o ->
                    o.getDynamicObjectType().getProperties().containsKey("loantype") && LoanTypeEnum.isBond(o.getString("loantype")));
            LoanWriteBackHelper.asyncWriteBack(LoanWriteParam.build(new ArrayList<>(loanBillIds), LoanWBTypeEnum.INTEREST).setBond(isbond));
        }
    }

    /**
     * 反核销
     */
    private void autoUnWriteOff(DynamicObject intBill) {
        String writeOffStatus = intBill.getString("writeoffstatus");
        // Only bills whose status is exactly WRITEOFF start an unwriteoff. Other statuses and
        // empty ones are left as they are.
        if (WriteOffStatusEnum.WRITEOFF.getValue().equals(writeOffStatus)) {
            String entityName = intBill.getDynamicObjectType().getName();
            OperateOption option = OperateOption.create();
            // Marks the unwriteoff as part of a bill return, so that operation can tell it apart
            // from a manual one.
            option.setVariableValue("back","back");//单据退回
            // Runs as a separate operation on this single bill, by its primary key and entity
            // name.
            TmcOperateServiceHelper.execOperate("unwriteoff", entityName, new Object[]{intBill.getPkValue()}, option);
            intBill.set("writeoffstatus", BusinessDataServiceHelper.loadSingle(intBill.getPkValue(), entityName, "writeoffstatus").getString("writeoffstatus"));
        }
    }
}
