/*
 * Checks loan, repayment and financing contracts on save, adding error messages to the entity
 * instead of throwing. validate runs five checks per entity in a fixed order: amount ceilings on
 * every amount property, party-type, date and apply-uniqueness rules, floating-rate fields,
 * financing-model rules (interest basis and credit limit), and the letter-of-guarantee message
 * from LoanContractHelper. Several rules apply only when getOpVatidateName returns "submit". This
 * class returns "save", so those branches stay inactive unless a subclass overrides that method.
 * The credit-limit check builds a CreditLimitUseBean and hands the amount test to
 * CreditLimitServiceHelper, but only while the contract has no credit use bill yet.
 */
package kd.tmc.cfm.business.validate.loancontractbill;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.AmountProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.business.helper.LoanContractHelper;
import kd.tmc.cfm.business.resource.CfmBusinessResourceEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.RateAdjustStyleEnum;
import kd.tmc.cfm.common.helper.CreditLimitHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.resource.TmcBizResource;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 保存时校验 适用于借款合同、还款合同、融资合同
 */
public class LoanContractBillSaveValidator extends AbstractTmcBizOppValidator {

	/**
	 * Declares the fields the validation methods read so they are loaded on the validated
	 * entities, including the syndicate, supply-chain, trade-finance and letter-of-guarantee
	 * entries.
	 */
	@Override
	public List<String> getSelector() {
		List<String> sic = super.getSelector();
		sic.add("loantype");
		sic.add("lendernature");
		sic.add("debtor");
		sic.add("debtortype");
		sic.add("textdebtor");
		sic.add("interesttype");
		sic.add("interestrate");
		sic.add("isclientloan");
		sic.add("clientorg");
		sic.add("repaymentway");
		sic.add("stageplan");
		sic.add("bizdate");
		sic.add("startdate");
		sic.add("enddate");
		sic.add("islimitclause");
		sic.add("limitclauseexplain");
		sic.add("rateadjuststyle");
		sic.add("ratesign");
		sic.add("ratefloatpoint");
		sic.add("rateadjuststyle");
		sic.add("rateadjustdate");
		sic.add("rateadjustcycle");
		sic.add("rateadjustcycletype");
		sic.add("datasource");
		sic.add("loantype");
		sic.add("loaneracctbank");
		sic.add("accountbank");
		sic.add("productfactory");
		sic.add("iscallint");
		sic.add("referencerate");
		sic.add("settleintmode");
		sic.add("workcalendar");
		sic.add("creditlimit");
		sic.add("creditorg");
		sic.add("creditor");
		sic.add("textcreditor");
		// 通用信息
		sic.add("debtortype");
		sic.add("debtor");
		sic.add("textdebtor");

		// 合同信息 - 银团类型
		sic.add("banksyndicate_entry");
		// 合同信息 - 供应链融资类型
		sic.add("supplychainfin_entry");
		// 合同信息 - 贸易融资类型
		sic.add("tradefin_entry");
		// 合同信息 - 关联合同号
		sic.add("e_tf_relatebillno");
		// 合同信息 - 核心企业
		sic.add("e_sc_coreenterprise");
		// 银团角色
		sic.add("e_bankrole");
		// 银团(名称)
		sic.add("e_bank");
		// 银团-合同的金额占总额
		sic.add("e_shareamount");
		//计息基准
		sic.add("basis");
		//存续期限
		sic.add("term");
		//融资产品
		sic.add("finproduct");
		// 保函信息
		sic.add("entry_letterofgua");
		sic.add("letterofguarantee");

		return sic;
	}

	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		for (ExtendedDataEntity dataEntity : dataEntities) {
			// None of the checks below stops the others; each only appends messages, so one entity
			// can collect errors from all five, in this order.
			checkAmountMaxValue(dataEntity);
			validate(dataEntity);
			validateFloatRate(dataEntity);
			validateWithProductFactory(dataEntity);// 校验计息基准和授信额度
			validateLetterOfGua(dataEntity);
		}
	}

	private void validateLetterOfGua(ExtendedDataEntity dataEntity) {
		// LoanContractHelper builds the whole message. A non-empty result means at least one
		// letter-of-guarantee problem was found.
		String validateMsg = LoanContractHelper.getValidateLetterOfGuaMsg(dataEntity);
		if(EmptyUtil.isNoEmpty(validateMsg))
			this.addErrorMessage(dataEntity, validateMsg);
	}

	/**
	 * Acts as the operation switch for the submit-only checks in this class. Returning "save"
	 * leaves the submit branches inactive.
	 */
	protected String getOpVatidateName() {
		return "save";
	}

	protected void validate(ExtendedDataEntity dataEntity) {
		DynamicObject contractBill = dataEntity.getDataEntity();
		String dataSource = contractBill.getString("datasource");
		AbstractBizResource bizResource = new BizResourceFactory().getBizResource(dataSource);
		String loanType = contractBill.getString("loantype");
		String creditorType = contractBill.getString("creditortype");
		// Ordinary and syndicated loans must not have an internal-unit or customer creditor, and
		// both cases give the same message. Entrusted loans and inter-company lending must not
		// have a bank, non-bank financial institution or settlement-centre creditor. Other loan
		// types pass this step unchecked.
		if (LoanTypeEnum.BANKLOAN.getValue().equals(loanType) || LoanTypeEnum.BANKSLOAN.getValue().equals(loanType)) {
			if (CreditorTypeEnum.INNERUNIT.getValue().equals(creditorType)) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("借款类型为普通贷款或银团贷款，债权人类型不能为内部单位、客商。", "LoanContractBillSaveValidator_25", "tmc-cfm-business", new Object[0]));
			} else if (CreditorTypeEnum.CUSTOM.getValue().equals(creditorType)) {// 债权人类型为：客商
				this.addErrorMessage(dataEntity, ResManager.loadKDString("借款类型为普通贷款或银团贷款，债权人类型不能为内部单位、客商。", "LoanContractBillSaveValidator_25", "tmc-cfm-business", new Object[0]));
			}
		} else if (LoanTypeEnum.ENTRUSTLOAN.getValue().equals(loanType) || LoanTypeEnum.LINKLEND.getValue().equals(loanType)) {
			if (CreditorTypeEnum.BANK.getValue().equals(creditorType)||CreditorTypeEnum.FINORG.getValue().equals(creditorType)||CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("借款类型为委托贷款或企业往来，债权人类型不能为银行、非银行金融机构或结算中心。", "LoanContractBillSaveValidator_26", "tmc-cfm-business", new Object[0]));
			}
		}
		// Contracts whose data source is INVEST must carry a creditor org.
		if (DataSourceEnum.INVEST.getValue().equals(dataSource)) {
			if (EmptyUtil.isEmpty(contractBill.getDynamicObject("creditorg"))) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("贷款合同对应的债权人必填。", "LoanContractBillSaveValidator_27", "tmc-cfm-business", new Object[0]));
			}
		}
		// A settlement-centre creditor is rejected only on the cfm_loancontractbill form. The
		// early return skips the amount, date and loan-apply checks that follow.
		if(CreditorTypeEnum.SETTLECENTER.getValue().equals(contractBill.getString("creditortype"))
				&& contractBill.getDataEntityType().getName().equals("cfm_loancontractbill")) {
			this.addErrorMessage(dataEntity, ResManager.loadKDString("不能直接创建债权人类型为结算中心的合同。", "LoanContractBillSaveValidator_23", "tmc-cfm-business", new Object[0]));
			return;
		}
		// 合同信息
		Date signDate = contractBill.getDate("bizdate");// 签订日期
		BigDecimal contractAmt = contractBill.getBigDecimal("amount");
		// A null amount passes, and only strictly negative values are rejected, so zero is
		// accepted.
		if (contractAmt != null && contractAmt.compareTo(BigDecimal.ZERO) < 0) {
			addErrorMessage(dataEntity, ResManager.loadKDString("合同金额不能小于0。", "LoanContractBillSaveValidator_02", "tmc-cfm-business", new Object[0]));
		}
		Date startDate = contractBill.getDate("startdate");
		Date endDate = contractBill.getDate("enddate");
		boolean isSubmit = "submit".equals(getOpVatidateName());
		if (isSubmit && startDate != null && endDate != null) {
			// The rule fails when getDiffDays returns 1 or less. For example, a result of 2 gives
			// 1 and passes, while a result of 1 gives 0 and fails.
			int diffDays = DateUtils.getDiffDays(startDate, endDate) - 1;
			if (diffDays < 1) {
				this.addErrorMessage(dataEntity, bizResource.getCbEnddateMin());
			}
		}
		if (isSubmit && startDate != null && signDate != null) {
			// Here a result of 1 gives 0 and passes, while a result of 0 or less fails. Both date
			// checks run only when both of their dates are present.
			int diffDays = DateUtils.getDiffDays(signDate, startDate) - 1;
			if (diffDays < 0) {
				this.addErrorMessage(dataEntity, bizResource.getCbSigndateMin());
			}
		}

		// 未开启参数 cfm010 时，同一申请单只能关联一个合同
		boolean isAllowManyPush = false;
		DynamicObject orgDy = contractBill.getDynamicObject("org");
		// The cfm010 parameter is read only for CFM data sources that have an org set. In every
		// other case isAllowManyPush stays false, so the one-contract-per-apply rule applies.
		if (DataSourceEnum.isCfm(dataSource) && EmptyUtil.isNoEmpty(orgDy)){
			isAllowManyPush = TmcParameterHelper.getAppBoolParameter(TmcAppEnum.CFM.getId(), orgDy.getLong("id"), "cfm010");
		}
		if(!isAllowManyPush){
			boolean isExist = this.checkLoanApplyHasContract(contractBill);
			if(isExist) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("申请单已存在下游合同。", "LoanContractBillSaveValidator_04", "tmc-cfm-business", new Object[0]));
			}
		}
	}

	protected void validateFloatRate(ExtendedDataEntity dataEntity) {
		// 利率信息
		DynamicObject contractBill = dataEntity.getDataEntity();
		AbstractBizResource bizResource = new BizResourceFactory()
			.getBizResource(contractBill.getString("datasource"));
		Date endDate = contractBill.getDate("enddate");
		// The end date and the rate adjust date both go through DateUtils.truncateDate before
		// after() is called, so the two are compared on the same basis.
		endDate = endDate == null ? null : DateUtils.truncateDate(endDate);
		// All rate checks apply only to floating-interest contracts; other interest types produce
		// no messages here.
		if (InterestTypeEnum.FLOAT.getValue().equals(contractBill.getString("interesttype"))) {
			BigDecimal rateFloatPoint = contractBill.getBigDecimal("ratefloatpoint");
			if ("submit".equals(getOpVatidateName())) {
				if (EmptyUtil.isEmpty(contractBill.getDynamicObject("referencerate"))) {
					this.addErrorMessage(dataEntity, bizResource.getReferenceRateNotNull());
				}
				if (EmptyUtil.isEmpty(contractBill.getString("rateadjuststyle"))) {
					this.addErrorMessage(dataEntity, bizResource.getRateAdjustStyleNotNull());
				}
			}
			// A negative float point is rejected on save and submit alike, while null and zero
			// pass.
			if (EmptyUtil.isNoEmpty(rateFloatPoint) && rateFloatPoint.compareTo(BigDecimal.ZERO) < 0) {
				this.addErrorMessage(dataEntity, bizResource.getRatefloatPointCanNotLessThanZero());
			}

			if (RateAdjustStyleEnum.CYCLE.getValue().equals(contractBill.getString("rateadjuststyle"))) {// 按周期调整
				Date rateAdjustDate = contractBill.getDate("rateadjustdate");// 利率调整日期首次利率调整日期
				if (EmptyUtil.isNoEmpty(rateAdjustDate) && endDate != null) {
					rateAdjustDate = DateUtils.truncateDate(rateAdjustDate);
					// The first adjustment date may equal the end date, and only a later date is
					// rejected. Nothing is checked when either date is missing.
					if (rateAdjustDate.after(endDate)) {
						this.addErrorMessage(dataEntity, bizResource.getRateadjustDateRange());
					}
				}
				BigDecimal rateAdjustCycle = contractBill.getBigDecimal("rateadjustcycle");
				if ("submit".equals(getOpVatidateName()) && EmptyUtil.isEmpty(contractBill.getString("rateadjustcycletype"))) {
					this.addErrorMessage(dataEntity, bizResource.getRateAdjustCycleTypeNotNull());
				}
				// A null or zero cycle is an error only on submit. The else branch sees only
				// non-zero values, so in effect it rejects negative cycles, on save as well.
				if (EmptyUtil.isEmpty(rateAdjustCycle) || rateAdjustCycle.compareTo(BigDecimal.ZERO) == 0) {
					if ("submit".equals(getOpVatidateName())) {
						this.addErrorMessage(dataEntity, bizResource.getRateAdjustCycleNotNull());
					}
				} else if (rateAdjustCycle.compareTo(BigDecimal.ZERO) <= 0) {
					this.addErrorMessage(dataEntity, bizResource.getRateAdjustCycleCanNotLessThanZero());
				}
			}
		}
	}
	
	
	/**
	 * 检查合同关联的申请单是否已存在其他合同
	 * @param contractBill 合同单
	 * @return 已存在其他合同时返回 true
	 */
	private boolean checkLoanApplyHasContract(DynamicObject contractBill){
		DynamicObject applyDO = contractBill.getDynamicObject("loanapply");
		if(applyDO == null) {
			return false;
		}
		
		// Excluding the contract's own id stops a re-save of an already linked contract from
		// matching itself.
		Object contractPK = contractBill.getPkValue();
		
		Object applyPK = applyDO.getPkValue();
		QFilter qFilter = new QFilter("loanapply", "=", applyPK);
		if(contractPK != null) {
			qFilter.and(new QFilter("id", "!=", contractPK));
		}
		
		// The lookup always targets cfm_loancontractbill, whatever form the validated contract
		// belongs to.
		boolean	exists = TmcDataServiceHelper.exists("cfm_loancontractbill", qFilter.toArray());
	
		return exists;
	}

	/**
	 * 融资模型相关校验：计息基准及关联授信额度
	 *
	 * @param dataEntity 当前实体数据
	 */
	private void validateWithProductFactory(ExtendedDataEntity dataEntity) {
		DynamicObject contractBill = dataEntity.getDataEntity();
		DynamicObject pfDO = contractBill.getDynamicObject("productfactory");
		// Without a financing model, neither the interest basis nor the credit-limit rule is
		// checked.
		if (EmptyUtil.isEmpty(pfDO)) {
			// 没有融资模型，直接跳出校验
			return;
		}
		validatePFBasis(dataEntity, contractBill);
		checkCreditlimitByProduct(dataEntity);
	}

	private void validatePFBasis(ExtendedDataEntity dataEntity, DynamicObject contractBill) {
		// 融资模型有配置计息引用的情况下计息基准必填
		DynamicObject pfDO = contractBill.getDynamicObject("productfactory");
		String contractBasis = contractBill.getString("basis");
		// The basis is required only when the model's iscallint flag is set, and then only on
		// submit.
		if (!pfDO.getBoolean("iscallint")) {
			return;
		}
		if (EmptyUtil.isEmpty(contractBasis) && "submit".equals(getOpVatidateName())) {
			this.addErrorMessage(dataEntity, ResManager.loadKDString("计息基准不能为空。", "LoanContractBillSaveValidator_19", "tmc-cfm-business", new Object[0]));
		}
	}

	private void checkAmountMaxValue(ExtendedDataEntity data) {
		DynamicObject bill = data.getDataEntity();

		// Walks every property of the entity type and tests each AmountProp against
		// Constants.MAX_AMOUNT. The message names the field by its localized display name.
		for(IDataEntityProperty prop : bill.getDataEntityType().getProperties()) {
			if(prop instanceof AmountProp) {
				BigDecimal value = bill.getBigDecimal(prop.getName());
				if(value.compareTo(Constants.MAX_AMOUNT) > 0) {
					this.addErrorMessage(data, new TmcBizResource().checkAmountMaxValue(prop.getDisplayName().getLocaleValue()));
				}
			}
		}
	}

	/**
	 * 按融资模型的【合同占用授信】标识校验合同关联的授信额度; 为否时不支持关联授信; 为是时进行额度校验
	 * @param data 当前实体数据
	 */
	private void checkCreditlimitByProduct(ExtendedDataEntity data) {

		DynamicObject contractBill = data.getDataEntity();
		// 关联额度信息
		DynamicObject creditLimit = contractBill.getDynamicObject("creditlimit");
		// A contract without a linked credit limit needs no credit checks.
		if (EmptyUtil.isEmpty(creditLimit)) {
			return;
		}

		DynamicObject proDuctory = contractBill.getDynamicObject("productfactory");
		if (EmptyUtil.isEmpty(proDuctory)) {
			this.addErrorMessage(data, ResManager.loadKDString("融资模型为空，不支持关联授信。", "LoanContractBillSaveValidator_28", "tmc-cfm-business", new Object[0]));
			return;
		}

		boolean isLoanComit = proDuctory.getBoolean("isloancommit");
		// When the model's isloancommit flag is false, linking any credit limit is an error.
		if (!isLoanComit) {
			this.addErrorMessage(data, ResManager.loadKDString("融资模型中的【合同占用授信】为否，不支持关联授信。", "LoanContractBillSaveValidator_29", "tmc-cfm-business", new Object[0]));
			return;
		}

		String creditorType = contractBill.getString("creditortype");

		if (CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)) {
			// 结算中心类型的合同，不进行校验
			return;
		}

		// Investment contracts (cim_invest_contract) take the counterparty type from debtortype
		// and reject the customer and other types. All other contracts reject only the OTHER
		// creditor type.
		boolean isInvest = "cim_invest_contract".equals(contractBill.getDynamicObjectType().getName());
		if (isInvest) {
			creditorType = contractBill.getString("debtortype");
			if (CreditorTypeEnum.CUSTOM.getValue().equals(creditorType)
				|| CreditorTypeEnum.OTHER.getValue().equals(creditorType)) {
				this.addErrorMessage(data,
					CfmBusinessResourceEnum.LoanContractBillSaveValidator_34.loadKDString());
				return;
			}
		} else {
			if (CreditorTypeEnum.OTHER.getValue().equals(creditorType)) {
				this.addErrorMessage(data,
					CfmBusinessResourceEnum.LoanContractBillSaveValidator_34.loadKDString());
				return;
			}
		}


		DynamicObject finProduct = contractBill.getDynamicObject("finproduct");
		// The existing use bill is looked up by contract id and form name. Once one exists, none
		// of the checks below run.
		DynamicObject creditUseBill = CreditLimitServiceHelper.getCreditUseBill(contractBill.getLong("id"), contractBill.getDataEntityType().getName());

		// 合同尚无授信占用单时进行校验
		if (EmptyUtil.isEmpty(creditUseBill)) {

			CreditLimitUseBean bean = new CreditLimitUseBean();
			bean.setPkId(contractBill.getLong("id"));

			DynamicObject credittype = null;
			if (finProduct != null) {
				credittype = finProduct.getDynamicObject("credittype");
			}

			DynamicObject org = contractBill.getDynamicObject("org");

			String billStatus = creditLimit.getString("status");
			// The status, closed and bank-category checks each return at their first failure, so
			// at most one of them is reported.
			if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
				this.addErrorMessage(data, ResManager.loadKDString("授信额度单非已审核状态。", "LoanContractBillSaveValidator_31", "tmc-cfm-business", new Object[0]));
				return;
			}

			boolean isClose = creditLimit.getBoolean("isclose");
			if (isClose) {
				this.addErrorMessage(data, ResManager.loadKDString("授信额度单已关闭。", "LoanContractBillSaveValidator_32", "tmc-cfm-business", new Object[0]));
				return;
			}

			// 判断债权人与授信机构对应银行类别是否一致
			DynamicObject creditOrg = contractBill.getDynamicObject("creditorg");
			// 投资贷款合同取债权人机构
			long creditorId = contractBill.getLong("creditor");
			// For investment contracts that have a creditor org, that org's id replaces the
			// creditor id when deriving the bank category.
			if (isInvest && EmptyUtil.isNoEmpty(creditOrg)) {
                creditorId = creditOrg.getLong("id");
			}
			Object useBankCateId = CreditLimitHelper.getBankCateIdByFinOrgId(creditorId);
			Object creditLimitBankCateId = CreditLimitHelper.getBankCateIdByFinOrgId((Long) creditLimit.getDynamicObject("bank").getPkValue());
			// Both sides are mapped to a bank category through CreditLimitHelper, so the
			// comparison is made by category, not by institution.
			if (!useBankCateId.equals(creditLimitBankCateId)) {
				this.addErrorMessage(data, ResManager.loadKDString("债权人和授信机构对应的银行类别不匹配。", "LoanContractBillSaveValidator_33", "tmc-cfm-business", new Object[0]));
				return;
			}

			// A missing financial product or credit type sends credit type id 0.
			bean.setCreditTypeId(credittype == null ? 0 : credittype.getLong("id"));
			// Investment contracts use the debtor as the org that uses the credit, while other
			// contracts use the contract org.
			bean.setOrgId(isInvest ? contractBill.getLong("debtor") : org.getLong("id"));
			bean.setCurrencyId(contractBill.getDynamicObject("currency").getLong("id"));
			bean.setCreditLimitId(creditLimit.getLong("id"));
			bean.setBizAmt(contractBill.getBigDecimal("amount"));
			bean.setSourceBillId(bean.getPkId());
			bean.setSourceType(contractBill.getDataEntityType().getName());
			// The full contract amount is checked at a ratio of Constants.ONE_HUNDRED, with the
			// contract itself as the source bill.
			bean.setCreditRatio(Constants.ONE_HUNDRED);
			CreditLimitF7ResBean result = CreditLimitServiceHelper.validataCreditLimitAmt(bean);
			// On failure, the service's own message is reported unchanged.
			if (!result.getSuccess()) {
				this.addErrorMessage(data, result.getMsg());
			}
		}
	}
}
