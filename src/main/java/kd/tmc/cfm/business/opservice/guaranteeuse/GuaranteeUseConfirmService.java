/*
 * Confirms guarantee-item use for business bills. A call from the edit form first saves the use
 * under the given formId. Contract forms stop after that step. Loan bills confirm by id after
 * leaving out settlement-center loans, and all other forms confirm by the entities themselves.
 */
package kd.tmc.cfm.business.opservice.guaranteeuse;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 保存担保品按业务单据确认占用数量
 */
public class GuaranteeUseConfirmService extends AbstractTmcBizOppService {

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		// 来自编辑页的操作先保存担保品占用
		boolean fromEdit = getOperationVariable().containsKey("op_from_edit_form");
		// If formId is absent, it falls back to the entity type name of the first bill. That
		// fallback is not used for the edit-form save above.
		String formId = (String) getOperationVariable().get("formId");
		if (fromEdit) {
			GuaranteeUseHelper.saveGuaranteeUse(dataEntities, new String[] { formId });
		}
		if (EmptyUtil.isEmpty(formId) && EmptyUtil.isNoEmpty(dataEntities)) {
			formId = dataEntities[0].getDynamicObjectType().getName();
		}
		// For these contract and receipt forms no confirmation happens here, though the edit-form
		// save above has already run.
		if ("cfm_loancontract_bl_l".equals(formId) || "ifm_loancontractbill".equals(formId)
				|| "cfm_loancontractbill".equals(formId) || "cim_invest_contract".equals(formId)
				|| "cfm_loancontract_ic_l".equals(formId) || "fl_receiptbill".equals(formId)) {
			return;// 合同按业务单据的确认占用
		} else if ("cfm_loanbill_b_l".equals(formId)) {
			// 借款单确认占用，结算中心借款不处理
			List<Long> ids = Arrays.stream(dataEntities)
					.filter(bill -> !CreditorTypeEnum.SETTLECENTER.getValue().equals(bill.getString("creditortype")))
					.map(bill -> bill.getLong("id")).collect(Collectors.toList());
			// When every loan bill is a settlement-center loan there is nothing to confirm.
			if (EmptyUtil.isEmpty(ids)) {
				return;
			}
			GuaranteeUseHelper.confirmGuaranteeUse(ids);
		} else {
			// Every form not matched above confirms with the full bill objects, with no
			// creditor-type filter.
			GuaranteeUseHelper.confirmGuaranteeUse(dataEntities);
		}
	}

}
