/*
 * Runs the submit-time checks on contract bills, after the save-time checks inherited from the
 * parent validator. The single-bill validate method runs the parent's checks and the float-rate
 * check, then a fixed sequence of private checks. Each check reads the bill's DynamicObject and
 * records problems through addErrorMessage or addWarningMessage instead of throwing, so one bill
 * can collect many messages. Several checks branch on the entity type name (loan, investment,
 * lease or ifm contracts) and on the loan type (syndicated, finance lease, entrust). Guarantee
 * relations are read from the bill's entry_gcontract rows, or from gm_guaranteeuse rows queried by
 * bill id when that entry is empty.
 */
package kd.tmc.cfm.business.validate.loancontractbill;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.business.helper.LoanContractHelper;
import kd.tmc.cfm.common.enums.BizTypeEnum;
import kd.tmc.cfm.common.enums.GuaranteeEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.CfmContractBillHelper;
import kd.tmc.cfm.common.helper.DefaultProductFactoryHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.BillMainOrgHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 合同提交校验器
 *
 */
public class LoanContractBillSubmitValidator extends LoanContractBillSaveValidator {

    /**
     * Used only to log exceptions from the creditor and debtor name lookups; those exceptions are
     * swallowed so that a failed lookup never blocks the submit.
     */
    private static final Log logger = LogFactory.getLog(LoanContractBillSubmitValidator.class);

    /**
     * Takes the parent's field list and appends the fields that the submit checks below read from
     * the bill, such as credit limit, syndicate, guarantee, repayment and sync-draw fields.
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
        //委托相关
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
        //银团贷款信息
        sic.add("loantype");
        sic.add("loaneracctbank");
        sic.add("accountbank");
        sic.add("productfactory");
        sic.add("iscallint");
        sic.add("referencerate");
        sic.add("settleintmode");
        sic.add("workcalendar");
        //债权人信息
        sic.add("creditor");
        sic.add("creditortype");
        sic.add("creditorg");
        sic.add("textcreditor");
        sic.add("creditlimit");
        //还款信息
        sic.add("repaymentway");
        sic.add("interestsettledplan");
        sic.add("basis");
        sic.add("interestsettledplan");
        sic.add("guarantee");
        sic.add("entry_gcontract");
        sic.add("gcontract");
        //同步主合同放款
        sic.add("issyncdraw");
        sic.add("amount");
        sic.add("syncdrawamount");
        sic.add("expiredate");
        sic.add("syncdrawdate");
        sic.add("startintdate");
        sic.add("fixedrepayamount");

        sic.add("e_loanamount");
        //保函信息
        sic.add("entry_letterofgua");
        sic.add("letterofguarantee");
        return sic;
    }

    /**
     * Hands each entity to the single-bill overload, so messages attach to their own bill and a
     * failing bill does not stop the checks on the others.
     */
    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            validate(dataEntity);
        }
    }

    /**
     * Steps run in a fixed order and none returns early from here, so every check runs and all
     * their messages pile up on the same bill.
     */
    @Override
    protected void validate(ExtendedDataEntity dataEntity) {
        super.validate(dataEntity);
        //浮动利率信息校验
        super.validateFloatRate(dataEntity);
        // 对必录字段及字段联动前后端校验
        validateMustInput(dataEntity);
        //对合同条款的校验
        DynamicObject contractBill = (DynamicObject) dataEntity.getDataEntity();
        // The resource chosen by the bill's datasource supplies the message text for this source;
        // the same lookup is repeated in the other checks that need messages.
        AbstractBizResource bizResource = new BizResourceFactory().getBizResource(contractBill.getString("datasource"));
        Boolean isLimitClause = contractBill.getBoolean("islimitclause");
        String limitClauseExplain = contractBill.getString("limitclauseexplain");
        // A limit clause flagged on with a blank explanation fails; a blank explanation with the
        // flag off passes.
        if (isLimitClause && StringUtils.isBlank(limitClauseExplain)) {
            addErrorMessage(dataEntity, bizResource.getCbIslimitCheck());
        }

        //校验授信合同是否为空（banksyndicate_entry分录中e_creditlimit 也就是占用授信）
        checkLimitValidate(dataEntity);
        checkLimitGuaranteeUseValidate(dataEntity);

        //校验债权人、借款人信息
        validateCreditorDebtor(dataEntity, contractBill, bizResource);
        //委托业务合同需要填写委托方
        if (BizTypeEnum.ENTRUST.getValue().equals(contractBill.getString("loantype"))
                && EmptyUtil.isEmpty(contractBill.getDynamicObject("clientorg"))) {
            addErrorMessage(dataEntity, bizResource.getCbClientorgNotNull());
        }
        //非同步主合同放款时，校验担保信息
        DynamicObject loanContract = dataEntity.getDataEntity();
        // The containsProperty guard lets entity types without an issyncdraw field through,
        // treating them as not sync-draw, so the guarantee tip still runs for them.
        if (!loanContract.containsProperty("issyncdraw") || !loanContract.getBoolean("issyncdraw")) {
            loanContractGuaranteeTip(dataEntity);
        }
        //校验放款信息的录入
        validateSyncDrawInfo(dataEntity);
        //校验保函信息
        validateLetterOfGua(dataEntity);

    }

    /**
     * 校验保函信息
     */
    private void validateLetterOfGua(ExtendedDataEntity dataEntity) {
        // The helper returns the message text directly; an empty result means the letters of
        // guarantee passed.
        String validateMsg = LoanContractHelper.getValidateLetterOfGuaMsg(dataEntity);
        if (EmptyUtil.isNoEmpty(validateMsg)) {
            this.addErrorMessage(dataEntity, validateMsg);
        }

    }

    /**
     * Confirms that every guarantee contract tied to the bill's credit limits, for the bill's org
     * as guaranteed org, still appears among the bill's guarantee relations. Credit limit ids come
     * from the syndicate rows for syndicated loans, or else from the single creditlimit field.
     * Example: the limit is tied to guarantee contracts 11 and 12 and the bill lists only 11, so
     * 12 is missing and one error is added.
     */
    private void checkLimitGuaranteeUseValidate(ExtendedDataEntity dataEntity) {
        DynamicObject contractBill = (DynamicObject) dataEntity.getDataEntity();
        String loanType = contractBill.getString("loantype");

        //获取授信额度
        Set<Long> creditLimitIdSet = new HashSet<>(10);
        if (LoanTypeEnum.isBanksLoan(loanType)) {
            // 银团信息中授信额度
            creditLimitIdSet.addAll(contractBill.getDynamicObjectCollection("banksyndicate_entry").stream()
                    .filter(f -> EmptyUtil.isNoEmpty(f.getDynamicObject("e_creditlimit")))
                    .map(o -> o.getDynamicObject("e_creditlimit").getLong("id")).collect(Collectors.toSet()));
        } else if (EmptyUtil.isNoEmpty(contractBill.getDynamicObject("creditlimit"))) {
            //合同信息的授信额度
            creditLimitIdSet.add(contractBill.getDynamicObject("creditlimit").getLong("id"));
        }

        DynamicObject org = contractBill.getDynamicObject("org");
        //按照授信申请单查找关联的担保信息
        DynamicObjectCollection guaranteeUseBills = GuaranteeUseHelper.getGuaranteeUseBills(creditLimitIdSet);
        //不存在关联的担保合同，直接返回
        guaranteeUseBills = GuaranteeUseHelper.getConBillsByGuaranteedorg(guaranteeUseBills, org != null ? org.getLong("id") : null);
        // With no related guarantee contracts there is nothing the bill has to keep, so no message
        // is added.
        if (EmptyUtil.isEmpty(guaranteeUseBills)) {
            return;
        }
        //合同中的担保关系
        DynamicObjectCollection gcUseEntry = contractBill.getDynamicObjectCollection("entry_gcontract");
        Set<Long> contractIdSet = new HashSet<>(16);
        if (EmptyUtil.isNoEmpty(gcUseEntry)) {
            // Rows on the bill hold gcontract as a referenced object, so its id is read from that
            // object.
            contractIdSet.addAll(gcUseEntry.stream().map(o -> o.getDynamicObject("gcontract").getLong("id")).collect(Collectors.toSet()));
        } else {
            gcUseEntry = getGuaranteeUseFromDb(contractBill.getLong("id"));
            // Rows queried from gm_guaranteeuse hold gcontract as a plain id column, so it is read
            // straight as a long.
            contractIdSet.addAll(gcUseEntry.stream().map(o -> o.getLong("gcontract")).collect(Collectors.toSet()));
        }
        // An empty relation set while related contracts exist is reported with the same message as
        // a single missing contract.
        if (contractIdSet.isEmpty()) {
            addErrorMessage(dataEntity, ResManager.loadKDString("授信单关联的额度担保信息已被清空，请重新选择授信单。", "LoanContractBillSubmitValidator_17", "tmc-cfm-business"));
            return;
        }
        //检查授信关联的担保合同是否都仍在合同的担保关系中
        for (DynamicObject entity : guaranteeUseBills) {
            if (!contractIdSet.contains(entity.getLong("gcontract"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("授信单关联的额度担保信息已被清空，请重新选择授信单。", "LoanContractBillSubmitValidator_17", "tmc-cfm-business"));
                // Stops after the first missing contract so the message is added once, not once
                // per missing contract.
                break;
            }
        }

    }

    /**
     * Two independent parts. First, when the helper says a credit limit is required, syndicated
     * loans need e_creditlimit on every syndicate row and other loans need the creditlimit field.
     * Second, for non-finance-lease bills whose financing model is missing or has isloancommit
     * off, no credit limit may be filled: the creditlimit field must be empty, and unless the bill
     * is sync-draw, no syndicate row may carry one either.
     */
    private void checkLimitValidate(ExtendedDataEntity dataEntity) {
        DynamicObject contractBill = (DynamicObject) dataEntity.getDataEntity();
        String loanType = contractBill.getString("loantype");
        if (CfmContractBillHelper.mustUseCreditLimit(contractBill)) {
            if (LoanTypeEnum.isBanksLoan(loanType)) {
                // 银团信息中授信额度必填
                DynamicObjectCollection entrys = contractBill.getDynamicObjectCollection("banksyndicate_entry");
                for (DynamicObject entry : entrys) {
                    DynamicObject creditlimit = entry.getDynamicObject("e_creditlimit");
                    // One error per empty row, so three syndicate rows without a credit limit give
                    // three identical messages.
                    if (EmptyUtil.isEmpty(creditlimit)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("银团信息中的占用授信不能为空。", "LoanContractBillSubmitValidator_14", "tmc-cfm-business"));
                    }
                }
            } else {
                //合同信息的授信额度
                DynamicObject creditLimitDO = contractBill.getDynamicObject("creditlimit");
                if (EmptyUtil.isEmpty(creditLimitDO)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("授信合同不能为空。", "LoanContractBillSubmitValidator_02", "tmc-cfm-business"));
                }
            }
        }
        //存在授信、无需授信
        DynamicObject productFactory = contractBill.getDynamicObject("productfactory");
        // The empty test on productFactory comes first, so getBoolean is never called on a missing
        // financing model.
        if (!LoanTypeEnum.isFinLease(loanType) && (EmptyUtil.isEmpty(productFactory)
                || !productFactory.getBoolean("isloancommit"))) {
            DynamicObject creditLimit = contractBill.getDynamicObject("creditlimit");
            if (EmptyUtil.isNoEmpty(creditLimit)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("融资模型为“空”或融资模型中的合同占用授信为“否”，合同授信字段不能有值。",
                        "LoanContractBillSubmitValidator_15", "tmc-cfm-business"));
            }

            // 如果是同步主合同放款单据，则不用校验
            boolean isSynDraw = contractBill.getBoolean("issyncdraw");
            if (!isSynDraw) {
                // 不占用授信的情况，融资模型中判断银团面板不显示，则需要在校验的时候过滤下，是否带有占用授信信息
                DynamicObjectCollection bankCateEntrys = contractBill.getDynamicObjectCollection("banksyndicate_entry");
                // Only rows that actually hold a credit limit are kept; any one of them is enough
                // to add the error.
                Set<DynamicObject> entry = bankCateEntrys.stream().filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("e_creditlimit"))).collect(Collectors.toSet());
                if (EmptyUtil.isNoEmpty(entry)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("融资模型为空或融资模型中的合同占用授信为否，银团信息中的占用授信字段不能有值。",
                            "LoanContractBillSubmitValidator_16", "tmc-cfm-business"));
                }
            }
        }
    }

    /**
     * Runs only when the guarantee string contains the ensure, mortgage or pledge value, tested by
     * substring. Relations with zero gratio are ignored. No message is added if the GM
     * isrelatedebt parameter is off for the bill's fund main org, or if any relation has a nonzero
     * ratio. Otherwise lease contracts get a blocking error, and loan, investment and ifm
     * contracts get a warning only when their own entry_gcontract is empty.
     */
    private void loanContractGuaranteeTip(ExtendedDataEntity dataEntity) {
        DynamicObject loanContract = dataEntity.getDataEntity();
        String guarantee = loanContract.getString("guarantee");
        //担保方式为保证、抵押、质押时校验担保信息
        if (guarantee.contains(GuaranteeEnum.ENSURE.getValue())
                || guarantee.contains(GuaranteeEnum.MORTGAGE.getValue())
                || guarantee.contains(GuaranteeEnum.PLEDGE.getValue())) {
            DynamicObjectCollection gcUseEntry = loanContract.getDynamicObjectCollection("entry_gcontract");
            // An empty entry on the bill falls back to the relations already stored for this bill
            // id.
            gcUseEntry = EmptyUtil.isEmpty(gcUseEntry) ? getGuaranteeUseFromDb(loanContract.getLong("id")) : gcUseEntry;
            List<DynamicObject> gcUseEntryList = gcUseEntry.stream().
                    filter(o -> BigDecimal.ZERO.compareTo(o.getBigDecimal("gratio")) != 0).collect(Collectors.toList());
            String entityName = loanContract.getDynamicObjectType().getName();

            //未启用关联债务参数时不校验
            if (!isRelateDebt(loanContract)) {
                return;
            }
            //存在担保比例不为0的担保关系时不校验
            if (EmptyUtil.isNoEmpty(gcUseEntryList)) {
                return;
            }
            //前端消息控制
            if (StringUtils.equals(entityName, "fl_leasecontractbill") && EmptyUtil.isEmpty(gcUseEntryList)) {
                //融资租赁是阻断提交
                addErrorMessage(dataEntity, ResManager.loadKDString("担保方式为保证、抵押、质押时，请先填写担保信息。",
                        "LoanContractBillSubmitValidator_12", "tmc-cfm-business"));
            } else if ((StringUtils.equals(entityName, "cfm_loancontractbill")
                    || StringUtils.equals(entityName, "cim_invest_contract")
                    || StringUtils.equals(entityName, "ifm_loancontractbill"))
                    && EmptyUtil.isEmpty(loanContract.getDynamicObjectCollection("entry_gcontract"))) {
                //参数值为“是”，担保信息为空的话，提示
                addWarningMessage(dataEntity, ResManager.loadKDString("参数债务必须关联担保为是，目前合同的担保信息为空，后续的提款环节需要选择带有担保合同的授信额度，请问是否继续？",
                        "LoanContractBillSubmitValidator_08", "tmc-cfm-business"));
            }
        }
    }

    //从数据库里获取担保关系
    private DynamicObjectCollection getGuaranteeUseFromDb(Long loanContractId) {
        // A bill with an empty id returns an empty collection without running a query, so callers
        // always get a collection they can stream.
        if (EmptyUtil.isEmpty(loanContractId)) {
            return new DynamicObjectCollection();
        }
        // Matches gm_guaranteeuse rows whose gsrcbillid equals the bill id and returns only the
        // gcontract, gsrcbillid and gratio columns, which is all that callers read.
        QFilter idFilter = new QFilter("gsrcbillid", "=", loanContractId);
        return QueryServiceHelper.query("gm_guaranteeuse",
                String.join(",", "gcontract", "gsrcbillid", "gratio"),
                new QFilter[]{idFilter});
    }

    /**
     * Reads the boolean isrelatedebt parameter of the GM app for the bill's fund main org, found
     * through BillMainOrgHelper.
     */
    private boolean isRelateDebt(DynamicObject bizBill) {
        //按单据资金主组织读取担保参数：关联债务
        return TmcParameterHelper.getAppBoolParameter(TmcAppEnum.GM.getId(),
                BillMainOrgHelper.getFundBillMainOrg(bizBill).getLong("id"), "isrelatedebt");
    }

    /**
     * The financing model comes from the helper, which may return a default one. When that model
     * has iscallint on, both the settlement mode and the interest type are required. The
     * repayment-way checks then run whatever the model says.
     */
    private void validateMustInput(ExtendedDataEntity dataEntity) {
        DynamicObject contractBill = (DynamicObject) dataEntity.getDataEntity();
        DynamicObject pfDO = DefaultProductFactoryHelper.getProductFactoryOrDefault(contractBill);
        if (pfDO.getBoolean("iscallint")) {
            //校验结息方式
            if (EmptyUtil.isEmpty(contractBill.getString("settleintmode"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("结息方式不能为空。", "LoanContractBillSubmitValidator_05", "tmc-cfm-business"));
            }
            String interestType = contractBill.getString("interesttype");
            if (EmptyUtil.isEmpty(interestType)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("利率类型不能为空。", "LoanContractBillSubmitValidator_7", "tmc-cfm-business"));
            }
        }

        //按还款方式校验结息方案、分期计划
        validateByRepaymentWay(dataEntity, pfDO);
    }

    //还款方式为自定义还款且利率有值时，按结息方式校验结息方案必填；等额类还款方式校验分期计划必填
    private void validateByRepaymentWay(ExtendedDataEntity dataEntity, DynamicObject pfDO) {
        DynamicObject contractBill = (DynamicObject) dataEntity.getDataEntity();
        AbstractBizResource bizResource = new BizResourceFactory().getBizResource(contractBill.getString("datasource"));
        String repaymentWay = contractBill.getString("repaymentway");
        // The empty test comes first, so a missing model is treated like one with iscallint on
        // instead of failing on getBoolean.
        if (EmptyUtil.isEmpty(pfDO) || pfDO.getBoolean("iscallint")) {
            BigDecimal interestRate = contractBill.getBigDecimal("interestrate");
            // Only bills with an interest rate and the custom repayment way reach the plan check;
            // a bill with no rate skips it.
            if (EmptyUtil.isNoEmpty(interestRate) && RepaymentWayEnum.isZdyhk(repaymentWay)) {
                DynamicObject settleIntPlan = contractBill.getDynamicObject("interestsettledplan");
                String settleMode = contractBill.getString("settleintmode");
                // The plan is required only in the gdpljx settlement mode; other modes pass with
                // no plan.
                if (SettleIntModeEnum.gdpljx.getValue().equals(settleMode) && EmptyUtil.isEmpty(settleIntPlan)) {
                    addErrorMessage(dataEntity, bizResource.getInterestSettledPlanNotNull());
                }
            }
        }
        //还款方式为等额本息、等额本金、等比递增，放款计划字段为必录字段，
        List<String> repayWays = Lists.newArrayList(RepaymentWayEnum.debx.getValue(),
                RepaymentWayEnum.debj.getValue(), RepaymentWayEnum.dbdx.getValue());
        // The three listed repayment ways need a stage plan; any other way passes without one.
        if (repayWays.contains(repaymentWay) && EmptyUtil.isEmpty(contractBill.getDynamicObject("stageplan"))) {
            addErrorMessage(dataEntity, bizResource.getStagePlanNotNull());
        }
    }

    /**
     * Investment contracts check the debtor, loan contracts check the creditor, and any other
     * entity type gets neither check.
     */
    private void validateCreditorDebtor(ExtendedDataEntity dataEntity, DynamicObject contractBill, AbstractBizResource bizResource) {
        String entityName = contractBill.getDynamicObjectType().getName();
        if ("cim_invest_contract".equals(entityName)) {
            validateDebtor(dataEntity, contractBill, bizResource);
        } else if ("cfm_loancontractbill".equals(entityName)) {
            validateCreditor(dataEntity, contractBill, bizResource);
        }
    }

    /**
     * A blank textdebtor is an error. Otherwise, unless debtortype is OTHER, the name of the
     * referenced base record is loaded, using the form id mapped from the type, and must match the
     * text exactly. Example: text "North" against a record named "North Branch" fails. A missing
     * record returns quietly, and lookup exceptions are only logged.
     */
    private void validateDebtor(ExtendedDataEntity dataEntity, DynamicObject contractBill, AbstractBizResource bizResource) {
        String debtorName = contractBill.getString("textdebtor");
        if (EmptyUtil.isEmpty(debtorName)) {
            addErrorMessage(dataEntity, bizResource.getLoanFundOrgNotNull());
        } else {
            String debtorType = contractBill.getString("debtortype");
            if (!CreditorTypeEnum.OTHER.getValue().equals(debtorType)) {
                Long debtorId = contractBill.getLong("debtor");
                // The form id depends on the debtor type, so the same id is looked up in a
                // different base-data form per type.
                String bdTypeEntity = CreditorTypeEnum.getFormIdByValue(debtorType);
                try {
                    // Only the name field is loaded, since that is all the comparison reads.
                    DynamicObject baseDO = TmcDataServiceHelper.loadSingleFromCache(debtorId, bdTypeEntity, "name");
                    if (EmptyUtil.isEmpty(baseDO)) {
                        return;
                    }
                    String bdName = baseDO.getString("name");
                    if (!debtorName.equals(bdName)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("借款人数据有误，请重新填写借款人。",
                                "LoanContractBillSubmitValidator_04", "tmc-cfm-business"));
                    }
                } catch (Exception e) {
                    //不阻断，记录日志
                    logger.error(e);
                }
            }
        }
    }

    /**
     * Mirrors the debtor check for the creditor fields, using textcreditor, creditortype and
     * creditor, except that syndicated loans return at once with no creditor check.
     */
    private void validateCreditor(ExtendedDataEntity dataEntity, DynamicObject contractBill, AbstractBizResource bizResource) {
        String loanType = contractBill.getString("loantype");
        //对银团贷款不做校验
        if (LoanTypeEnum.isBanksLoan(loanType)) {
            return;
        }
        String creditorName = contractBill.getString("textcreditor");
        if (EmptyUtil.isEmpty(creditorName)) {
            addErrorMessage(dataEntity, bizResource.getCreditorCanNotNull());
        } else {
            String creditorType = contractBill.getString("creditortype");
            if (!CreditorTypeEnum.OTHER.getValue().equals(creditorType)) {
                Long creditorId = contractBill.getLong("creditor");
                String bdTypeEntity = CreditorTypeEnum.getFormIdByValue(creditorType);
                try {
                    // A lookup failure is caught below and only logged, so a failed lookup never
                    // adds an error.
                    DynamicObject baseDO = TmcDataServiceHelper.loadSingleFromCache(creditorId, bdTypeEntity, "name");
                    if (EmptyUtil.isEmpty(baseDO)) {
                        return;
                    }

                    String bdName = baseDO.getString("name");
                    // The comparison is exact and case-sensitive; "north" against "North" gives
                    // the error.
                    if (!creditorName.equals(bdName)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("债权人数据有误，请重新填写债权人。",
                                "LoanContractBillSubmitValidator_03", "tmc-cfm-business"));
                    }
                } catch (Exception e) {
                    //不阻断，记录日志
                    logger.error(e);
                }
            }
        }

    }

    /**
     * Names this validator's operation as submit.
     */
    @Override
    protected String getOpVatidateName() {
        return "submit";
    }


    /**
     * Applies only to sync-draw bills of the loan, investment or lease contract types. Checks run
     * in this order: draw amount positive and not above the contract amount; under prepaid
     * interest, a paid interest amount that is set and below the draw amount; for syndicated
     * loans, row totals and shares; expiry date against the interest start date; fixed repayment
     * not above the draw amount; and guarantee relations when a sync credit limit is set.
     */
    private void validateSyncDrawInfo(ExtendedDataEntity dataEntity) {
        DynamicObject loanContract = dataEntity.getDataEntity();
        boolean isSyncDraw = loanContract.getBoolean("issyncdraw");
        if (!isSyncDraw) {
            return;
        }
        AbstractBizResource bizResource = new BizResourceFactory().getBizResource(loanContract.getString("datasource"));
        String entityName = loanContract.getDynamicObjectType().getName();
        if (!"cfm_loancontractbill".equals(entityName) && !"cim_invest_contract".equals(entityName)
                && !"fl_leasecontractbill".equals(entityName)) {
            return;
        }
        //合同金额
        BigDecimal amount = loanContract.getBigDecimal("amount");
        //放贷金额
        BigDecimal syncDrawAmount = loanContract.getBigDecimal("syncdrawamount");
        // A draw amount of zero fails here; a negative one fails too.
        if (syncDrawAmount.compareTo(BigDecimal.ZERO) <= 0) {
            addErrorMessage(dataEntity, bizResource.getDrawAmtLessThanZero());
        }
        // Equal amounts pass; only a draw above the contract amount is an error.
        if (syncDrawAmount.compareTo(amount) > 0) {
            addErrorMessage(dataEntity, bizResource.getDrawAmtLargeThanAmt());
        }
        if (SettleIntModeEnum.isYkx(loanContract.getString("settleintmode"))) {
            //预扣息下的实付利息
            BigDecimal payIntAmt = loanContract.getBigDecimal("payedintamount");
            if (EmptyUtil.isEmpty(payIntAmt)) {
                addErrorMessage(dataEntity, bizResource.checkYkxActIntAmt());
                // Returns at once, so the syndicate, date, fixed-repayment and guarantee checks
                // are skipped for this bill.
                return;
            }
            // Example: a draw of 1000 with paid interest of 1000 fails, while 999 passes; this
            // failure also returns early.
            if (payIntAmt.compareTo(syncDrawAmount) >= 0) {
                addErrorMessage(dataEntity, bizResource.checkYkxActIntAmtLessDrawAmt());
                return;
            }
        }
        String loanType = loanContract.getString("loantype");
        if (LoanTypeEnum.isBanksLoan(loanType)) {
            DynamicObjectCollection bankCateEntrys = loanContract.getDynamicObjectCollection("banksyndicate_entry");
            // Example: rows of 300 and 200 sum to 500, so a draw of 500 passes and 450 fails. With
            // no rows the sum is zero, so any positive draw fails.
            BigDecimal totalLoanAmount = bankCateEntrys.stream().map(o -> o.getBigDecimal("e_loanamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            //放款金额须等于银团分录贷款金额合计
            if (syncDrawAmount.compareTo(totalLoanAmount) != 0) {
                addErrorMessage(dataEntity, bizResource.getDrawAmtNotEqLoanAmt());
            }
            for (int i = 0; i < bankCateEntrys.size(); i++) {
                DynamicObject bankCateEntry = bankCateEntrys.get(i);
                BigDecimal shareAmount = bankCateEntry.getBigDecimal("e_shareamount");
                BigDecimal loanAmount = bankCateEntry.getBigDecimal("e_loanamount");
                // 分录贷款金额不能大于承担金额
                if (loanAmount.compareTo(shareAmount) > 0) {
                    // The row index is shifted by one so the message shows row numbers starting at
                    // 1.
                    addErrorMessage(dataEntity, String.format(bizResource.getDrawAmtNotlargeConamt(), i + 1));
                }
            }
        }
        Date expireDate = loanContract.getDate("expiredate");
        Date startIntDate = loanContract.getDate("startintdate");
        // 【到期日期】不能早于【startintdate】
        if (EmptyUtil.isNoEmpty(expireDate) && EmptyUtil.isNoEmpty(startIntDate)
                && expireDate.before(startIntDate)) {
            addErrorMessage(dataEntity, bizResource.getStartInstDateLessThanEndDate());
        }

        /*
            【约束】放款金额≥固定还款金额
            【提示】【固定还款金额】不能大于【放款金额】
         */
        BigDecimal fixedRepayAmount = loanContract.getBigDecimal("fixedrepayamount");
        // An empty fixed repayment amount skips the check; equal to the draw amount passes.
        if (EmptyUtil.isNoEmpty(fixedRepayAmount)
                && fixedRepayAmount.compareTo(syncDrawAmount) > 0) {
            addErrorMessage(dataEntity, bizResource.getPayAmtLargeThanDrawAmt());
        }
        DynamicObject creditLimit = loanContract.getDynamicObject("synccreditlimit");
        if (EmptyUtil.isNoEmpty(creditLimit)) {
            DynamicObject org = loanContract.getDynamicObject("org");
            // Looks up the guarantee contracts tied to the sync credit limit for the bill's org; a
            // bill with no org passes null.
            DynamicObjectCollection guaranteeUseBills = GuaranteeUseHelper.getGuaconBills(creditLimit.getLong("id"), org != null ? org.getLong("id") : null);
            DynamicObjectCollection gcUseEntry = loanContract.getDynamicObjectCollection("entry_gcontract");
            // As elsewhere, an empty entry on the bill falls back to the relations stored for this
            // bill id before deciding.
            gcUseEntry = EmptyUtil.isEmpty(gcUseEntry) ? getGuaranteeUseFromDb(loanContract.getLong("id")) : gcUseEntry;
            // Fails only when the limit has related guarantee contracts and the bill has no
            // guarantee relations at all; which contracts are listed is not compared here.
            if (EmptyUtil.isNoEmpty(guaranteeUseBills)
                    && EmptyUtil.isEmpty(gcUseEntry)) {
                addErrorMessage(dataEntity, bizResource.checkGuaranteeEntry());
            }
        }
    }

}
