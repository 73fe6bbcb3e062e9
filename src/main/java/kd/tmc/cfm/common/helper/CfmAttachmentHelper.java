/*
 * Attachment helper of the financing bills: a bill takes over the attachments of the application
 * it was made from (draw application, loan application, repayment application), an inner-unit
 * bill passes its attachments on to its counterpart bill (same id, the other side's entity), and
 * a contract made by an initialization bill takes over that bill's attachments. Copies go through
 * TmcAttachmentHelper, which replaces earlier copies from the same source.
 */
package kd.tmc.cfm.common.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.TmcAttachmentHelper;

public class CfmAttachmentHelper {

    /** 单据上指向其来源申请单的字段：提款申请、借款申请、还款申请 */
    private static final List<String> APPLY_FIELDS = Arrays.asList("drawapplybill", "loanapply", "repayapplyf7");

    /** 内部单位业务的对方单据实体（放款单的对方实体由TmcAttachmentHelper给出） */
    private static final Map<String, String> COUNTERPARTS = new HashMap<>();

    /** 可生成合同的初始化单据实体 */
    private static final List<String> INIT_ENTITIES = Arrays.asList("cfm_initbill", "cfm_initbill_bond", "cfm_initbill_e",
            "ifm_initbill", "cim_invest_initbill");

    static {
        COUNTERPARTS.put("cfm_loancontractbill", "cim_invest_contract");
        COUNTERPARTS.put("cim_invest_contract", "cfm_loancontractbill");
        COUNTERPARTS.put("cfm_repaymentbill", "cim_invest_repaybill");
        COUNTERPARTS.put("cim_invest_repaybill", "cfm_repaymentbill");
    }

    /**
     * 来源申请单的附件同步到单据；内部单位业务的单据附件同步到对方单据
     */
    public static void dealAttachment(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            String entity = bill.getDataEntityType().getName();
            long billId = bill.getLong("id");
            for (String applyField : APPLY_FIELDS) {
                DynamicObject applyBill = bill.getDynamicObject(applyField);
                if (applyBill != null) {
                    TmcAttachmentHelper.setAttachments(applyBill, entity, billId);
                }
            }
            String opposite = TmcAttachmentHelper.getOppositeEntity(bill, entity);
            if (opposite == null && CreditorTypeEnum.isInnerUnit(bill.getString("creditortype"))) {
                opposite = COUNTERPARTS.get(entity);
            }
            if (opposite != null && !opposite.equals(entity)) {
                TmcAttachmentHelper.setAttachments(bill, opposite, billId);
            }
        }
    }

    /**
     * 初始化生成的合同取其初始化单据（initid）的附件
     */
    public static void dealInit2ContractBillAttach(DynamicObject[] contracts) {
        for (DynamicObject contract : contracts) {
            long initId = contract.getLong("initid");
            if (initId == 0L) {
                continue;
            }
            for (String initEntity : INIT_ENTITIES) {
                DynamicObject initBill = BusinessDataServiceHelper.loadSingleFromCache(initId, initEntity);
                if (initBill != null) {
                    TmcAttachmentHelper.setAttachments(initBill, contract.getDataEntityType().getName(), contract.getLong("id"));
                    break;
                }
            }
        }
    }
}
