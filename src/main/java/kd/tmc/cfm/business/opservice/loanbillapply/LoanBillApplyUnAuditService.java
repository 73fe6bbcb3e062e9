/*
 * Reverses the approval of loan notification bills. During processing it first writes the reversal
 * back to the loan bills and then to the loan application bills, passing false to both helpers.
 * After the parent's after-processing has run, it removes the link between each bill and its image
 * attachments.
 */
package kd.tmc.cfm.business.opservice.loanbillapply;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cfm.business.helper.LoanBillApplyHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 放款通知单反审核操作
 */
public class LoanBillApplyUnAuditService extends AbstractTmcBizOppService {

	@Override
	public List<String> getSelector() {
		// Only these four fields are requested for the bills passed to process and afterProcess.
		List<String> selectors = new ArrayList<>(8);
		selectors.add("bizstatus");
		selectors.add("loanbill");
		selectors.add("creditortype");
		selectors.add("settlestatus");
		return selectors;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		// 放款通知单，放款单反写
		LoanBillApplyHelper.writeBackLoanBill(dataEntities, false);
		// 放款通知单反写放款申请单
		LoanBillApplyHelper.loanWriteBack(dataEntities, false);
	}

	@Override
	public void afterProcess(DynamicObject[] dataEntities) throws KDException {
		super.afterProcess(dataEntities);
		// 放款通知单反审核接口，取消放款通知单与影像附件的关系
		LoanBillApplyHelper.deleteAttachmentHelper(dataEntities);
	}
}
