/*
 * Validates contract extension (renewal) apply bills when they are saved or submitted. A bill with
 * no contract gets only a missing-contract error. For any other bill, five checks run one after
 * another: whether an extension is allowed and within the count limit, the new term against the
 * contract's term, the floating-rate fields, the renewal rows of each loan, and the range of the
 * business date. The checks do not stop one another, so one bill can collect several errors. The
 * texts for rate-field errors come from a resource object chosen by the bill's datasource.
 */
package kd.tmc.cfm.business.validate.extapplybill;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.business.resource.CfmBusinessResourceEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.RateAdjustStyleEnum;
import kd.tmc.cfm.common.helper.DefaultProductFactoryHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ExtApplyBillSaveOrSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds the header fields and the e_ fields of the loans entry that the checks below read.
        List<String> selector = super.getSelector();
        selector.add("ratesign");
        selector.add("ratefloatpoint");
        selector.add("rateadjuststyle");
        selector.add("rateadjustcycle");
        selector.add("datasource");
        selector.add("productfactory");
        selector.add("renewalexpiredate");
        selector.add("referencerate");
        selector.add("rateadjustcycletype");
        selector.add("isadjustinterestrate");
        selector.add("loantype");
        selector.add("e_isrenewal");
        selector.add("e_lrenewalexpiredate");
        selector.add("e_prevrenewalexpiredate");
        selector.add("e_loanbill");
        selector.add("loans");
        selector.add("e_exrateadjustdate");
        selector.add("bizdate");
        selector.add("prevrenewalexpiredate");
        selector.add("loancontractbill");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject extApplyBill = dataEntity.getDataEntity();
            DynamicObject contractF7 = extApplyBill.getDynamicObject("loancontractbill");
            if (EmptyUtil.isEmpty(contractF7)) {
                this.addErrorMessage(dataEntity, CfmBusinessResourceEnum.ExtApplyBillSaveOrSubmitValidator_11.loadKDString());
            }else {
                // The resource chosen by datasource is used only for the interest-rate messages.
                AbstractBizResource bizResource = new BizResourceFactory().getBizResource(extApplyBill.getString("datasource"));
                this.validateIsAllowedExt(dataEntity, extApplyBill,contractF7);
                this.validateTerm(dataEntity, extApplyBill, contractF7);
                this.validateInterestRate(dataEntity, extApplyBill, contractF7, bizResource);
                this.validateLoanBill(dataEntity, extApplyBill);
                validateBizDateRange(dataEntity, extApplyBill,contractF7);
            }
        }
    }

    /**
     * Stops at the first failure: the bill's product factory forbids deferral, or another
     * extension bill on the contract is still in progress, or the number of other extension bills
     * has reached the limit. A missing product factory skips the first test.
     */
    private void validateIsAllowedExt(ExtendedDataEntity dataEntity, DynamicObject extApplyBill, DynamicObject contractF7) {
        DynamicObject productFactory = extApplyBill.getDynamicObject("productfactory");
        if(EmptyUtil.isNoEmpty(productFactory) && !productFactory.getBoolean("iscandefer")){
            this.addErrorMessage(dataEntity, CfmBusinessResourceEnum.ExtApplyBillSaveOrSubmitValidator_1.loadKDString());
            return;
        }
        long contractId = contractF7.getLong("id");
        //校验同一合同是否存在进行中的续期单
        QFilter conFilter = new QFilter("sourcebillid","=",contractId);
        QFilter extendBillQF = new QFilter("billstatus","in",new Object[]{BillStatusEnum.SAVE.getValue(), BillStatusEnum.SUBMIT.getValue()});
        QFilter unconfirmStatus = new QFilter("billstatus","=",BillStatusEnum.AUDIT.getValue());
        unconfirmStatus.and("confirmstatus","!=",ConfirmStatusEnum.YETCONFIRM.getValue());
        // Joins the in-progress states (saved, submitted, or audited but not confirmed) with the
        // same-contract test, then excludes this bill's own id so that saving a draft again does
        // not count the draft itself.
        extendBillQF = extendBillQF.or(unconfirmStatus);
        extendBillQF  = extendBillQF.and(conFilter);
        QFilter excludeQF = new QFilter("id","!=",extApplyBill.getLong("id"));
        extendBillQF = extendBillQF.and(excludeQF);
        int ongoningBillCount = TmcDataServiceHelper.count("cfm_contractextendbill",extendBillQF.toArray());
        if(ongoningBillCount > 0){
            this.addErrorMessage(dataEntity, CfmBusinessResourceEnum.ExtApplyBillSaveOrSubmitValidator_2.loadKDString());
            return;
        }
        //校验续期次数，默认上限99次
        int renewalLimit = 99;
        // The cap stays at 99 unless the product factory gives a non-empty defermaxcount.
        if(EmptyUtil.isNoEmpty(productFactory)){
            Integer renewalLimitObj = productFactory.getInt("defermaxcount");
            if(EmptyUtil.isNoEmpty(renewalLimitObj)){
                renewalLimit = renewalLimitObj;
            }
        }
        conFilter = conFilter.and(excludeQF);
        int count = TmcDataServiceHelper.count("cfm_contractextendbill",conFilter.toArray());
        // Counts the other extension bills of the contract. Example: with a limit of 3, two other
        // bills give 2 < 3 and pass; three give an error.
        if(count >= renewalLimit){
            this.addErrorMessage(dataEntity, CfmBusinessResourceEnum.ExtApplyBillSaveOrSubmitValidator_3.loadKDString());
        }
    }

    private void validateTerm(ExtendedDataEntity dataEntity, DynamicObject extApplyBill, DynamicObject contractF7) {
        // The product factory is read only when a renewal expiry date is set; without one, this
        // method adds no error.
        DynamicObject pfDO = DefaultProductFactoryHelper.getProductFactoryOrDefault(extApplyBill);
        Date renewalExpireDate = extApplyBill.getDate("renewalexpiredate");
        if(renewalExpireDate != null){
            boolean isCanOverTerm = pfDO.getBoolean("iscanoverterm");
            if(!isCanOverTerm){
                Date contractEndDate = contractF7.getDate("enddate");
                Date contractStartDate = contractF7.getDate("startdate");
                //合同总期限
                int contractDiffDays = DateUtils.getDiffDays(contractStartDate, contractEndDate);
                //续期期限
                int extendDiffDays = DateUtils.getDiffDays(contractEndDate,renewalExpireDate);
                // Unless the product allows it, the extension cannot be longer than the contract
                // itself. Example: a contract of 365 days with an extension of 400 days gives 400
                // > 365 and an error; an extension of exactly 365 days passes.
                if(extendDiffDays > contractDiffDays){
                    this.addErrorMessage(dataEntity, CfmBusinessResourceEnum.ExtApplyBillSaveOrSubmitValidator_4.loadKDString());
                }
            }
            //校验续期到期日
            Date prevRenewalExpireDate = extApplyBill.getDate("prevrenewalexpiredate");
            // Subtracting 1 makes a difference of zero fail, so by getDiffDays' count the new
            // expiry must be at least one day after the previous one.
            int renewalDateDiffDays = DateUtils.getDiffDays(prevRenewalExpireDate,renewalExpireDate) -1;
            if(renewalDateDiffDays < 0 ){
                this.addErrorMessage(dataEntity, CfmBusinessResourceEnum.ExtApplyBillSaveOrSubmitValidator_5.loadKDString());
            }
        }
    }

    private void validateInterestRate(ExtendedDataEntity dataEntity, DynamicObject extApplyBill, DynamicObject contractF7, AbstractBizResource bizResource) {
        // Runs only when the bill adjusts the rate and the contract's interest type is FLOAT.
        // Every missing field adds its own error, so all gaps are reported together.
        if(!extApplyBill.getBoolean("isadjustinterestrate")){
            return;
        }
        if(InterestTypeEnum.FLOAT.getValue().equals(contractF7.getString("interesttype"))){
            if(EmptyUtil.isEmpty(extApplyBill.getString("rateadjuststyle"))){
                this.addErrorMessage(dataEntity, bizResource.getRateAdjustStyleNotNull());
            }
            if(EmptyUtil.isEmpty(extApplyBill.getString("ratesign"))){
                this.addErrorMessage(dataEntity, bizResource.getRatesignNotNull());
            }
            if(EmptyUtil.isEmpty(extApplyBill.getDynamicObject("referencerate"))){
                this.addErrorMessage(dataEntity, bizResource.getReferenceRateNotNull());
            }
            // Cycle-style adjustment also needs a cycle type and a positive cycle. Example: a
            // cycle of 0 gives ZERO.compareTo(0) = 0, which is >= 0, so it is rejected; so is a
            // null cycle.
            if(RateAdjustStyleEnum.CYCLE.getValue().equals(extApplyBill.getString("rateadjuststyle"))){
                String rateAdjustCycleType = extApplyBill.getString("rateadjustcycletype");
                if(EmptyUtil.isEmpty(rateAdjustCycleType)){
                    this.addErrorMessage(dataEntity, bizResource.getRateAdjustCycleTypeNotNull());
                }
                BigDecimal rateAdjustCycle = extApplyBill.getBigDecimal("rateadjustcycle");
                if(EmptyUtil.isEmpty(rateAdjustCycle) || BigDecimal.ZERO.compareTo(rateAdjustCycle) >= 0){
                    this.addErrorMessage(dataEntity, bizResource.getRateAdjustCycleNotNull());
                }
            }
        }
    }

    /**
     * Checks only loan rows marked e_isrenewal. Each row's errors name the loan by its number, and
     * a row with no new expiry date gets the _8 error.
     */
    protected void validateLoanBill(ExtendedDataEntity dataEntity, DynamicObject extApplyBill) {
        DynamicObjectCollection entrys = extApplyBill.getDynamicObjectCollection("loans");
        for(DynamicObject entry : entrys){
            if(entry.getBoolean("e_isrenewal")){
                Date renewalExpireDate = entry.getDate("e_lrenewalexpiredate");
                Date prevRenewalExpireDate = entry.getDate("e_prevrenewalexpiredate");
                Date rateAdjustDate = entry.getDate("e_exrateadjustdate");
                DynamicObject loanBillF7 = entry.getDynamicObject("e_loanbill");
                String loanBillNo = loanBillF7.getString("number");
                if(renewalExpireDate != null){
                    int diffDays = DateUtils.getDiffDays(prevRenewalExpireDate, renewalExpireDate);
                    // A zero or negative difference is rejected, which is the same rule as the
                    // header check that subtracts 1.
                    if (diffDays  <= 0) {
                        this.addErrorMessage(dataEntity, CfmBusinessResourceEnum.ExtApplyBillSaveOrSubmitValidator_6.loadKDString(loanBillNo));
                    }
                    DynamicObject pfDO = DefaultProductFactoryHelper.getProductFactoryOrDefault(extApplyBill);
                    boolean isCanOverTerm = pfDO.getBoolean("iscanoverterm");
                    // When the product cannot exceed the term, the loan's extension in days may not exceed
                    // the loan's own span from bizdate to expiredate.
                    if(!isCanOverTerm){
                        Date loandate = loanBillF7.getDate("bizdate");
                        Date expiredate = loanBillF7.getDate("expiredate");
                        int loanDiffDate = DateUtils.getDiffDays(loandate, expiredate);
                        if(diffDays > loanDiffDate){
                            this.addErrorMessage(dataEntity, CfmBusinessResourceEnum.ExtApplyBillSaveOrSubmitValidator_7.loadKDString(loanBillNo));
                        }
                    }
                    // The rate adjustment date must lie between the previous and the new expiry
                    // date, both ends included; the test applies only when rate adjustment is on
                    // and a date is given.
                    if(extApplyBill.getBoolean("isadjustinterestrate") && EmptyUtil.isNoEmpty(rateAdjustDate)
                     && (rateAdjustDate.compareTo(prevRenewalExpireDate) < 0 || rateAdjustDate.compareTo(renewalExpireDate) > 0)){
                        this.addErrorMessage(dataEntity, CfmBusinessResourceEnum.ExtApplyBillSaveOrSubmitValidator_9.loadKDString(loanBillNo));
                    }
                }else{
                    this.addErrorMessage(dataEntity, CfmBusinessResourceEnum.ExtApplyBillSaveOrSubmitValidator_8.loadKDString(loanBillNo));
                }
            }
        }
    }

    private void validateBizDateRange(ExtendedDataEntity dataEntity, DynamicObject extApplyBill, DynamicObject contractF7){
        Date bizDate = extApplyBill.getDate("bizdate");
        Date startDate = contractF7.getDate("startdate");
        Date endDate = extApplyBill.getDate("prevrenewalexpiredate");
        // An empty bizdate skips the check. Otherwise bizdate must be at least one day after the
        // contract start and at most one day after the previous renewal expiry by getDiffDays. The
        // message shows both bounds in yyyy-MM-dd form.
        if(EmptyUtil.isNoEmpty(bizDate) && (DateUtils.getDiffDays(startDate, bizDate) < 1 || DateUtils.getDiffDays(endDate, bizDate) > 1) ){
            this.addErrorMessage(dataEntity, String.format(new BizResourceFactory().getBizResource("").getEbBizDateOut(), DateUtils.formatString(startDate,"yyyy-MM-dd"), DateUtils.formatString(endDate,"yyyy-MM-dd")));
        }
    }

}
