/*
 * Runs the save checks for a bond-type initial bill. For each entity it picks a message resource
 * from the bill's datasource and then runs five checks in a fixed order: header dates and stored
 * status, the issuance rows (loanentry) with their nested repayment plans, the underwriter rows,
 * the fee detail counterparties, and the guarantee data. Problems are collected as messages on the
 * entity rather than thrown, so one save can report many of them at once. Only the stored-status
 * check and some guarantee checks return early. getSelector lists the fields these checks read so
 * that the entity carries them.
 */
package kd.tmc.cfm.business.validate.initbill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.cfm.common.enums.InitStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.RateAdjustStyleEnum;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.GuaranteeWayEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.OppUnitTypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.BillMainOrgHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Validator whose results are raised through the base class's addErrorMessage, addWarningMessage
 * and addMessage. No check stops another check on the same entity.
 */
public class InitBondBillSaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Builds on the parent's field list. Child-entry fields use the path form "loanentry.x" or
        // "repaysubentry.x", so fields read from those rows below should be added here in that
        // form.
        List<String> sic = super.getSelector();
        sic.add("repaymentway");//还款方式
        sic.add("settleintmode");//结息方式
        sic.add("basis");//计息基础
        sic.add("stageplan");//还本付息周期
        sic.add("interestsettledplan");//结息日计划
        sic.add("floatingratio"); //浮动比例
        sic.add("islimitclause"); //是否有排他性条款
        sic.add("limitclauseexplain"); //排他性条款说明
        sic.add("initstatus");
        sic.add("lendernature");
        sic.add("creditorg");
        sic.add("interesttype");
        sic.add("interestrate");
        sic.add("isclientloan");
        sic.add("clientorg");
        sic.add("repaymentway");
        sic.add("stageplan");
        sic.add("startdate");
        sic.add("enddate");
        sic.add("interesttype");
        sic.add("rateadjuststyle");
        sic.add("ratefloatpoint");
        sic.add("rateadjuststyle");
        sic.add("rateadjustdate");
        sic.add("startdate");
        sic.add("enddate");
        sic.add("datasource");
        sic.add("rateadjustcycle");
        sic.add("renewalinteresttype");
        sic.add("isextend");
        sic.add("loantype");
        sic.add("loanentry");

        sic.add("loanentry.creditamount");
        sic.add("loanentry.creditlimit");
        sic.add("loanentry.loanratesign");
        sic.add("loanentry.loanratefloatpoint");
        sic.add("loanentry.loanrateadjuststyle");
        sic.add("loanentry.loanrateadjustdate");
        sic.add("loanentry.loaddate");
        sic.add("loanentry.expiredate");

        sic.add("loanentry.drawamount");
        sic.add("loanentry.repaydate");
        sic.add("loanentry.loanrate");
        sic.add("loanentry.payinterestamount");
        sic.add("loanentry.endinstdate");
        sic.add("loanentry.endpreinstdate");
        sic.add("loanentry.isloanextend");
        sic.add("loanentry.loanexpiredate");

        sic.add("loanentry.loanexpiredate");
        sic.add("loanentry.extrateajustdate");
        sic.add("loanentry.loanrateadjusttype");
        sic.add("loanentry.seq");

        sic.add("repaysubentry.exrepaymentdate");
        sic.add("repaysubentry.exdrawamount");
        sic.add("repaysubentry.repaymentscseq");
        sic.add("repaysubentry.seq");

        // 发行信息
        sic.add("loan_contractno");
        sic.add("loan_contractname");
        sic.add("loan_shortname");
        sic.add("loan_referencerate");
        sic.add("publishprice");
        sic.add("ticketamt");

        sic.add("loan_interesttype");
        sic.add("loan_repaymentway");
        sic.add("loan_settleintmode");
        sic.add("loan_basis");
        sic.add("loan_stageplan");
        sic.add("loan_interestsettledplan");
        sic.add("loan_ratingagency");
        sic.add("loan_ratingscale");
        sic.add("loan_debtratingscale");
        sic.add("loan_custodianfinorg");
        sic.add("loan_underwritemethod");
        sic.add("loan_use");
        sic.add("payinterestamount");
        sic.add("repayamount");
        sic.add("endinstdate");
        sic.add("endpreinstdate");
        sic.add("loanrateadjuststyle");

        //发行信息费用明细
        sic.add("feedetail");
        sic.add("feeoppunittype");
        sic.add("feeoppunit");
        sic.add("feeoppunittext");

        //发行刊登费
        sic.add("loan_feedetail");
        sic.add("lfeeoppunittype");
        sic.add("lfeeoppunit");
        sic.add("lfeeoppunittext");
        sic.add("lfeeoppunittext");

        // 承销信息
        sic.add("e_underwritertype");
        sic.add("e_isbookrunner");
        sic.add("e_underwriter");
        sic.add("e_underwriteratio");
        sic.add("e_underwriteamount");
        return sic;
    }

    /**
     * Each entity builds its own bizResource, because datasource can differ between the bills in
     * one save. The five checks run in sequence and all of them append messages to the same
     * dataEntity.
     */
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject initBill = dataEntity.getDataEntity();
            // The resource object supplies the message texts. Several of them hold %s placeholders
            // that are later filled with row numbers through String.format.
            AbstractBizResource bizResource = new BizResourceFactory().getBizResource(initBill.getString("datasource"));
            validtateContractInfo(dataEntity, initBill, bizResource);
            validateLoanEntry(dataEntity, initBill, bizResource);
            validateUnderwriter(dataEntity, initBill);
            validateFeeInfo(dataEntity, initBill, bizResource);
            validateGuaranteeEntry(dataEntity);
        }
    }

    /**
     * Checks header-level rules. A bill already stored with status INITED is rejected and the date
     * checks are skipped. Otherwise startdate and enddate must both be present and far enough
     * apart.
     */
    private void validtateContractInfo(ExtendedDataEntity dataEntity, DynamicObject initBill,
                                       AbstractBizResource bizResource) {
        // Only entities that already exist in the database are checked. A new bill has no stored
        // status to compare against.
        if (TmcDataServiceHelper.isFromDatabase(dataEntity)) {
            // 数据库中已初始化的单据，不允许保存
            Long pkId = (Long) initBill.getPkValue();
            // The status is read from the stored cfm_initbill record, not from the entity being
            // saved. An edited in-memory initstatus therefore does not change the outcome.
            DynamicObject initDb = TmcDataServiceHelper.loadSingle(pkId, "cfm_initbill", "initstatus");
            String initStatus = initDb.getString("initstatus");
            if (InitStatusEnum.INITED.getValue().equals(initStatus)) {
                addErrorMessage(dataEntity, bizResource.getInbSaveInited());
                return;
            }
        }

        Date startDate = initBill.getDate("startdate");
        Date endDate = initBill.getDate("enddate");
        // Each missing date gives its own message, so a bill with neither date gets two. The gap
        // check below runs only when both are present.
        if (startDate == null) {
            addErrorMessage(dataEntity, bizResource.getInbStartdateNotNull());
        }
        if (endDate == null) {
            addErrorMessage(dataEntity, bizResource.getInbEnddateNotNull());
        }
        if (startDate != null && endDate != null) {
            // 结束日期必须大于开始日期1天
            int diffDays = DateUtils.getDiffDays(startDate, endDate);
            // Gap rule as coded: if getDiffDays returns 1 or less, the save fails. A result of 2
            // passes.
            if (diffDays <= 1) {
                addErrorMessage(dataEntity, bizResource.getCbEnddateMin());
            }
        }
    }

    /**
     * For each issuance row pi, walks its underwriter_entry child rows and sums their ratios and
     * amounts, then checks the totals. Every message carries pi + 1, which is the 1-based issuance
     * row and not the underwriter row. With no underwriter rows both sums stay zero, so the totals
     * checks pass unless drawamount is below zero.
     */
    private void validateUnderwriter(ExtendedDataEntity dataEntity, DynamicObject info) {

        DynamicObjectCollection loanEntrys = info.getDynamicObjectCollection("loanentry");
        for (int pi = 0; pi < loanEntrys.size(); pi++) {
            DynamicObject loanEntry = loanEntrys.get(pi);
            DynamicObjectCollection underwriterEntrys = loanEntry.getDynamicObjectCollection("underwriter_entry");
            BigDecimal drawAmount = loanEntry.getBigDecimal("drawamount");
            BigDecimal uwAmtSum = BigDecimal.ZERO;
            BigDecimal uwRatioSum = BigDecimal.ZERO;
            for (int i = 0; i < underwriterEntrys.size(); i++){
                // 簿记管理人只能有一个
                long isbookrunnerCount = underwriterEntrys.stream().filter(v -> v.getBoolean("e_isbookrunner")).count();
                if (isbookrunnerCount > 1) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第【%s】行发行信息的承销信息中,簿记管理人只能有一个。", "InitBondBillSaveValidator_1", "tmc-cfm-business", new Object[0]), pi + 1));
                }
                DynamicObject underwriterEntry = underwriterEntrys.get(i);
                DynamicObject underwriter = underwriterEntry.getDynamicObject("e_underwriter");
                if (EmptyUtil.isEmpty(underwriter)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第【%s】行发行信息的承销信息中,承销商不能为空。", "InitBondBillSaveValidator_2", "tmc-cfm-business", new Object[0]), pi + 1));
                }
                BigDecimal uwRatio = underwriterEntry.getBigDecimal("e_underwriteratio");
                BigDecimal uwAmount = underwriterEntry.getBigDecimal("e_underwriteamount");
                // ZERO.compareTo(x) > 0 means x < 0, so zero amounts and ratios are allowed.
                if (BigDecimal.ZERO.compareTo(uwAmount) > 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第【%s】行发行信息的承销信息中,承销金额不能小于0。", "InitBondBillSaveValidator_3", "tmc-cfm-business", new Object[0]), pi + 1));
                }
                if (BigDecimal.ZERO.compareTo(uwRatio) > 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第【%s】行发行信息的承销信息中,承销比例不能小于0。", "InitBondBillSaveValidator_4", "tmc-cfm-business", new Object[0]), pi + 1));
                }
                // Values are summed even when they were just flagged as negative.
                uwAmtSum = uwAmtSum.add(uwAmount);
                uwRatioSum = uwRatioSum.add(uwRatio);
            }
            // Example: ratios 60 and 50 sum to 110, and 100.compareTo(110) < 0 gives an error. A
            // total of exactly 100 passes.
            if (Constants.ONE_HUNDRED.compareTo(uwRatioSum) < 0) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第【%s】行发行信息的承销信息中,承销总比例不能大于100%%。", "InitBondBillSaveValidator_7", "tmc-cfm-business", new Object[0]), pi + 1));
            }
            // Example: drawamount 1000 with underwriter amounts 600 and 500 (total 1100) gives an
            // error. A total equal to 1000 passes.
            if (drawAmount.compareTo(uwAmtSum) < 0) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第【%s】行发行信息的承销信息中,承销总金额不能大于合同金额。", "InitBondBillSaveValidator_8", "tmc-cfm-business", new Object[0]), pi + 1));
            }

        }

    }

    /**
     * Checks the counterparty of every fee row. Header fee rows come first (feedetail), then the
     * loan_feedetail rows of each issuance row. feeBillType names the fee table in the message:
     * the contract or issuance-plan label for header rows, and the drawing or issuance label for
     * row-level tables. Which label is used depends on whether loantype is BOND. The row index i
     * restarts for each table.
     */
    private void validateFeeInfo(ExtendedDataEntity dataEntity, DynamicObject info, AbstractBizResource bizResource) {
        MetadataServiceHelper.getDataEntityType(info.getDataEntityType().getName());
        // The main org scopes the supplier and customer lookups in volidateOppUnitInfo.
        DynamicObject mainOrg = info.getDynamicObject("org");
        DynamicObjectCollection contractFeeDetailEntrys = info.getDynamicObjectCollection("feedetail");
        String feeBillType = ResManager.loadKDString("合同", "BusinessInfoSaveValidator_5", "tmc-cfm-business", new Object[0]);
        String loanType = info.getString("loantype");
        if (LoanTypeEnum.BOND.getValue().equals(loanType)) {
            feeBillType = ResManager.loadKDString("发行计划", "InitBillSaveValidator_1", "tmc-cfm-business", new Object[0]);
        }
        for (int i = 0; i < contractFeeDetailEntrys.size(); i++) {
            DynamicObject feeEntry = contractFeeDetailEntrys.get(i);
            String oppType = feeEntry.getString("feeoppunittype");
            String oppName = feeEntry.getString("feeoppunittext");
            volidateOppUnitInfo(dataEntity, mainOrg, feeBillType, i, oppType, oppName);
        }
        DynamicObjectCollection loanEntrys = info.getDynamicObjectCollection("loanentry");
        for (DynamicObject loanEntry : loanEntrys) {

            DynamicObjectCollection loanFeeDetailEntrys = loanEntry.getDynamicObjectCollection("loan_feedetail");
            for (int i = 0; i < loanFeeDetailEntrys.size(); i++) {
                DynamicObject feeEntry = loanFeeDetailEntrys.get(i);
                String oppType = feeEntry.getString("lfeeoppunittype");
                String oppName = feeEntry.getString("lfeeoppunittext");
                // Recomputed for every fee row, but the value depends only on loantype.
                feeBillType = ResManager.loadKDString("提款", "InitBillSaveValidator_2", "tmc-cfm-business", new Object[0]);
                if (LoanTypeEnum.BOND.getValue().equals(loanType)) {
                    feeBillType = ResManager.loadKDString("发行", "BusinessInfoSaveValidator_4", "tmc-cfm-business", new Object[0]);
                }
                volidateOppUnitInfo(dataEntity, mainOrg, feeBillType, i, oppType, oppName);

            }
        }
    }

    /**
     * Confirms that a counterparty name exists as a record of the chosen counterparty type. The
     * check is skipped when the type or name is empty, or when the type is OTHER (free text). For
     * supplier and customer types, the base-data filter of the main org's id is added, so only
     * records visible to that org match. A miss is reported through addMessage, and its level is
     * left to the base class.
     */
    private void volidateOppUnitInfo(ExtendedDataEntity dataEntity, DynamicObject mainOrg, String feeBillType, int i, String oppType, String oppName) {
        if (EmptyUtil.isNoEmpty(oppType) && EmptyUtil.isNoEmpty(oppName) && !OppUnitTypeEnum.OTHER.getValue().equals(oppType)) {
            QFilter existFilter = new QFilter("name", "=", oppName);
            if (OppUnitTypeEnum.SUPPLIER.getValue().equals(oppType) || OppUnitTypeEnum.CUSTOMER.getValue().equals(oppType)) {
                existFilter.and(BaseDataServiceHelper.getBaseDataFilter(oppType, mainOrg.getLong("id")));
            }
            // The oppType value is passed directly as the entity to query. The lookup is a name
            // match on that entity.
            boolean exists = TmcDataServiceHelper.exists(oppType, existFilter.toArray());
            if (!exists) {
                addMessage(dataEntity, String.format(ResManager.loadKDString("%1$s 费用明细的第【%2$s】行对方单位类型和对方单位值不匹配,请重新点击对方单位选择。", "InitBondBillSaveValidator_9", "tmc-cfm-business", new Object[0]), feeBillType, i + 1));
            }
        }

    }

    /**
     * Validates every issuance row: rate settings, date order, repaid principal and paid interest,
     * extension dates, and the repayment plan. It also sums drawamount, and the sum may not exceed
     * the header amount. A bill with no issuance rows gets one error and no further row checks.
     * Rate messages number rows with i + 1, and the other messages use the row's seq field.
     */
    private void validateLoanEntry(ExtendedDataEntity dataEntity, DynamicObject initBill, AbstractBizResource bizResource) {
        DynamicObjectCollection loanEntrys = initBill.getDynamicObjectCollection("loanentry");
        if (EmptyUtil.isEmpty(loanEntrys)) {
            addErrorMessage(dataEntity, bizResource.getInbEndLoanNotNull());
            return;
        }

        BigDecimal loanTotalAmt = BigDecimal.ZERO; // 提款明细的提款金额合计
        for (int i = 0; i < loanEntrys.size(); i++) {
            DynamicObject loanEntry = loanEntrys.get(i);
            String interestType = loanEntry.getString("loan_interesttype"); // 利率类型
            // For fixed or agreed rates, only an explicit zero gives a warning. A null rate is not
            // reported here.
            if (InterestTypeEnum.FIXED.getValue().equals(interestType) || InterestTypeEnum.AGREE.getValue().equals(interestType)) { // 固定利率（年）,协议利率
                BigDecimal loanRate = loanEntry.getBigDecimal("loanrate"); // 利率
                if (null != loanRate && loanRate.compareTo(BigDecimal.ZERO) == 0) {
                    addWarningMessage(dataEntity, String.format(ResManager.loadKDString("“发行信息”第%s行利率为0。", "InitBondBillSaveValidator_01", "tmc-cfm-business", new Object[0]), i + 1));
                }
            }
            // Floating rates need an adjust style and a reference rate. Only the CYCLE style also
            // needs an adjust date, and the adjust type and cycle are required only when that date
            // is present.
            if (InterestTypeEnum.FLOAT.getValue().equals(interestType)) { // 浮动利率（年）
                // 浮动方式、基准利率，不能为空
                if (EmptyUtil.isEmpty(loanEntry.getString("loanrateadjuststyle"))) {
                    addErrorMessage(dataEntity, String.format(bizResource.getInitRateAdjustStyleNotNull(), (i + 1)));
                }
                if (EmptyUtil.isEmpty(loanEntry.getDynamicObject("loan_referencerate"))) {
                    addErrorMessage(dataEntity, String.format(bizResource.getInitReferenceRateNotNull(), (i + 1)));
                }
                if (RateAdjustStyleEnum.CYCLE.getValue().equals(loanEntry.getString("loanrateadjuststyle"))) { // 调整周期
                    Date rateAdjustDate = loanEntry.getDate("loanrateadjustdate");
                    if (EmptyUtil.isEmpty(rateAdjustDate)) { // 调整日
                        addErrorMessage(dataEntity, String.format(bizResource.getInitRateadjustDateNotNull(), (i + 1)));
                    } else {
                        Date endDate = loanEntry.getDate("expiredate");
                        // An adjust date on or after expiredate is rejected. The message has no
                        // row number.
                        if (endDate != null && rateAdjustDate.compareTo(endDate) >= 0) {
                            addErrorMessage(dataEntity, bizResource.getLoanRateadjustDateRange());
                        }
                        if (EmptyUtil.isEmpty(loanEntry.get("loanrateadjusttype"))) {
                            addErrorMessage(dataEntity, bizResource.getLoanRateAdjustCycleTypeNotNull());
                        }
                        if (EmptyUtil.isEmpty(loanEntry.get("loanrateadjustcycle"))) {
                            addErrorMessage(dataEntity, bizResource.getLoanRateAdjustCycleNotNull());
                        }
                    }
                }
            }
            Date loadDate = loanEntry.getDate("loaddate"); // 款项起息日
            Date receiveDate = loanEntry.getDate("receivedate"); // 款项到账日
            Date startInstDate = loanEntry.getDate("startinstdate"); // 计息起始日
            Date expireDate = loanEntry.getDate("expiredate"); // 到期日
            BigDecimal publishPrice = loanEntry.getBigDecimal("publishprice"); // 发行价格
            if (EmptyUtil.isEmpty(publishPrice)) {
                addErrorMessage(dataEntity, String.format(bizResource.getInterestPublishPriceNotNull(), loanEntry.getInt("seq")));
            }
            // Starting interest before the value date fails, and the same day is allowed. The two
            // thresholds below differ: receivedate needs getDiffDays of at least 1, while
            // expiredate needs more than 1.
            if (loadDate != null && startInstDate != null && startInstDate.before(loadDate)) {
                addErrorMessage(dataEntity, String.format(bizResource.getInbStartdateCheck(), loanEntry.getInt("seq")));
            }
            if (loadDate != null && receiveDate != null && DateUtils.getDiffDays(loadDate, receiveDate) < 1) {
                addErrorMessage(dataEntity, String.format(bizResource.getInbReceivedateCheck(), loanEntry.getInt("seq")));
            }
            if (loadDate != null && expireDate != null && DateUtils.getDiffDays(loadDate, expireDate) <= 1) {
                addErrorMessage(dataEntity, String.format(bizResource.getInbExpiredateCheck(), loanEntry.getInt("seq")));
            }

            // 提款金额
            BigDecimal drawAmount = loanEntry.getBigDecimal("drawamount");
            // 已还本金
            BigDecimal repayAmount = loanEntry.getBigDecimal("repayamount");
            // 已还本金不能超过提款金额
            if (repayAmount.compareTo(BigDecimal.ZERO) > 0 && repayAmount.compareTo(drawAmount) > 0){
                addErrorMessage(dataEntity, String.format(bizResource.getInbRepayamountCheck(), loanEntry.getInt("seq")));
            }
            // 已还本日期,大于款项起息日
            Date repayDate = loanEntry.getDate("repaydate");
            // 如果有 已还本操作 依次进行校验
            if (repayAmount.compareTo(BigDecimal.ZERO) > 0) {
                // 必录
                if (repayDate == null){
                    addErrorMessage(dataEntity, String.format(bizResource.getInbRepayadateNotNull(), loanEntry.getInt("seq")));
                }else if (loadDate != null && DateUtils.getDiffDays(loadDate, repayDate) <= 1){
                    // 大于款项起息日
                    addErrorMessage(dataEntity, String.format(bizResource.getInbRepayadateCheck(), loanEntry.getInt("seq")));
                }
            }

            // 还本金额和还本日期必须同时有值
            if (EmptyUtil.isEmpty(repayAmount) && EmptyUtil.isNoEmpty(repayDate)){
                addErrorMessage(dataEntity, String.format(bizResource.getRepayInfoCannotAllnull(), loanEntry.getInt("seq")));
            }
            // 已付利息金额，计息结束日 （已付利息大于0时，计息结束日大于款项起息日）
            BigDecimal payInterestAmount = loanEntry.getBigDecimal("payinterestamount");
            Date endInstDate = loanEntry.getDate("endinstdate");
            // Applies only when interest has been paid and both endinstdate and loaddate are set.
            // A getDiffDays result below 1 fails.
            if (payInterestAmount.compareTo(BigDecimal.ZERO) > 0 && null != endInstDate
                    && loadDate != null && DateUtils.getDiffDays(loadDate, endInstDate) < 1) {
                addErrorMessage(dataEntity, String.format(bizResource.getInbEndinstdateCheck(), loanEntry.getInt("seq")));
            }

            // 结息截止日，1、大于等于计息结束日 2、大于等于提款起息日
            Date endPreInstDate = loanEntry.getDate("endpreinstdate");
            if (endPreInstDate != null) {
                // 先校验与计息结束日的关系，通过后再校验与提款起息日的关系
                if (endInstDate != null && DateUtils.getDiffDays(endInstDate, endPreInstDate) < 1) {
                    addErrorMessage(dataEntity, String.format(bizResource.getInbEndpreinstdateCheck(), loanEntry.getInt("seq")));
                } else {
                    if (loadDate != null && DateUtils.getDiffDays(loadDate, endPreInstDate) < 1) {
                        addErrorMessage(dataEntity, String.format(bizResource.getInbEndpreinstdateLdcheck(), loanEntry.getInt("seq")));
                    }
                }
            }
            boolean isLoanExtend = loanEntry.getBoolean("isloanextend");
            Date loanExpireDate = loanEntry.getDate("loanexpiredate");
            // The header isextend flag and the row flag must both be true for the extension rules
            // to apply. The else-if reaches the date comparison only when loanExpireDate is
            // non-null. A getDiffDays result of 0 or less from expireDate fails.
            Boolean isExtend = initBill.getBoolean("isextend");
            // 续询与否和明细续询标记都为true时，明细续询到期日必录
            if (isExtend && isLoanExtend && loanExpireDate == null){
                addErrorMessage(dataEntity, String.format(bizResource.getInbLoanexpiredateNotnull(), loanEntry.getInt("seq")));
            }else if ( isExtend && isLoanExtend && expireDate != null && DateUtils.getDiffDays(expireDate, loanExpireDate) <= 0){
                // 明细续询到期日大于到期日（续询到期日）
                addErrorMessage(dataEntity, String.format(bizResource.getInbLoanexpiredateCheck(), loanEntry.getInt("seq")));
            }

            // Receives the header flag so that the plan window can use the extended expiry date in
            // place of expiredate.
            validateRepaySubEntry(dataEntity, loanEntry, isExtend);
            // Each row's drawamount is added to the total even when that row had errors.
            loanTotalAmt = loanTotalAmt.add(drawAmount);
        }

        BigDecimal amount = initBill.getBigDecimal("amount");
        // Example: rows of 600 and 500 against a header amount of 1000 total 1100 and fail. A
        // total of exactly 1000 passes.
        if (loanTotalAmt.compareTo(amount) > 0) {
            addErrorMessage(dataEntity, bizResource.getLbDrawamountChecksum());
        }
    }

    /**
     * Checks a row's repayment plan. It builds its own resource from the entity's datasource. An
     * empty plan is accepted without checks. Each planned date must fall inside the row's window,
     * after loaddate and not past expireDate. Each date must also be later than the previous row's
     * date, and the planned amounts must add up exactly to drawamount.
     */
    private void validateRepaySubEntry(ExtendedDataEntity dataEntity, DynamicObject loanEntry, Boolean isextend) {
        DynamicObjectCollection repaySubEntrys = loanEntry.getDynamicObjectCollection("repaysubentry");
        AbstractBizResource cfmBizResource = new BizResourceFactory()
                .getBizResource(dataEntity.getDataEntity().getString("datasource"));
        if (EmptyUtil.isEmpty(repaySubEntrys)) {
            return;
        }
        // 是否允许续询
        boolean isLoanExtend = loanEntry.getBoolean("isloanextend");
        // 续询到期日
        Date loanExpireDate = loanEntry.getDate("loanexpiredate");
        // 提款起息日
        Date loadDate = loanEntry.getDate("loaddate");
        // 提款到期日
        Date expireDate = loanEntry.getDate("expiredate");
        // 续询日期
        if (isextend && isLoanExtend && loanExpireDate != null){
            expireDate = loanExpireDate;
        }
        // 用于比较的日期
        Date compareDate = null;
        // 预还金额合计
        BigDecimal repayTotalAmt = BigDecimal.ZERO;
        for (DynamicObject repaySubEntry : repaySubEntrys) {
            Date exRepaymentDate = repaySubEntry.getDate("exrepaymentdate");
            BigDecimal exDrawAmount = repaySubEntry.getBigDecimal("exdrawamount");
            if (exRepaymentDate == null) {
                addErrorMessage(dataEntity,
                        String.format(cfmBizResource.getInbExrepaymentdateNotnull(), loanEntry.getInt("seq"), repaySubEntry.getInt("seq")));
            }
            // Only an amount of exactly zero is rejected here. Negative amounts still enter the
            // total.
            if (exDrawAmount.compareTo(BigDecimal.ZERO) == 0) {
                addErrorMessage(dataEntity,
                        String.format(cfmBizResource.getInbExdrawamountNotnull(), loanEntry.getInt("seq"), repaySubEntry.getInt("seq")));
            }
            if (loadDate != null && expireDate != null && exRepaymentDate != null
                    && (DateUtils.getDiffDays(loadDate, exRepaymentDate) <= 1
                    || DateUtils.getDiffDays(expireDate, exRepaymentDate) > 1)) {
                // The message shows both window bounds formatted as yyyy-MM-dd, so the user sees
                // the allowed range.
                addErrorMessage(dataEntity,
                        String.format(cfmBizResource.getInbExrepaymentdateCheck(), loanEntry.getInt("seq"),
                                repaySubEntry.getInt("seq"),DateUtils.formatString(loadDate, "yyyy-MM-dd"),DateUtils.formatString(expireDate, "yyyy-MM-dd")));
            }
            // 还款日期须晚于上一行的还款日期
            if (compareDate != null && exRepaymentDate != null
                    && DateUtils.getDiffDays(compareDate, exRepaymentDate) <= 1) {
                addErrorMessage(dataEntity,
                        String.format(cfmBizResource.getInbExrepaymentdateMax(), loanEntry.getInt("seq"),
                                repaySubEntry.getInt("seq"),DateUtils.formatString(compareDate, "yyyy-MM-dd")));
            }
            // A row with no date sets compareDate to null, so the next row is not compared with
            // anything.
            compareDate = exRepaymentDate;
            repayTotalAmt = repayTotalAmt.add(exDrawAmount);
        }
        // 校验合计是否等于提款明细的金额
        BigDecimal drawAmount = loanEntry.getBigDecimal("drawamount");
        // compareTo ignores scale, so 1000.00 equals 1000. Example: plan rows of 400 and 600
        // against a draw of 1000 pass, while 400 and 500 fail.
        if (repayTotalAmt.compareTo(drawAmount) != 0){
            addErrorMessage(dataEntity,
                    String.format(cfmBizResource.getInbExdrawamountCheck(), loanEntry.getInt("seq")));
        }

    }

    /**
     * Checks the guarantee field, a comma-separated list of codes, against the guarantee sub-rows
     * (gmsubentry) of each issuance row. Rows flagged gcreditguarantee are ignored throughout.
     * Without an ensure, mortgage or pledge code, any other sub-row is an error. With such a code,
     * each linked contract's guarantee ways must share a code with the header, and gamount may not
     * exceed the row's drawamount.
     */
    private void validateGuaranteeEntry(ExtendedDataEntity dataEntity) {
        DynamicObject initBill = dataEntity.getDataEntity();

        String guaWay = initBill.getString("guarantee");
        // 提款担保方式
        List<String> guaWayList = Arrays.stream(guaWay.split(",")).filter(r -> EmptyUtil.isNoEmpty(r)).collect(Collectors.toList());
        //提款担保方式为无担保时，不能选择其他类型
        if (guaWayList.contains(GuaranteeWayEnum.NONE.getNumberValue()) && guaWayList.size() > 1) {
            addErrorMessage(dataEntity,ResManager.loadKDString("无担保及其他担保方式不能同时存在。", "InitBillSaveValidator_07", "tmc-cfm-business", new Object[0]));
        }
        // 参数：关联担保合同
        boolean relateDebt = isRelateDebt(initBill);
        if (!guaWayList.contains(GuaranteeWayEnum.ENSURE.getNumberValue())
                && !guaWayList.contains(GuaranteeWayEnum.MORTGAGE.getNumberValue())
                && !guaWayList.contains(GuaranteeWayEnum.PLEDGE.getNumberValue())) {
            DynamicObjectCollection loanEntry = initBill.getDynamicObjectCollection("loanentry");
            for (DynamicObject parentRow : loanEntry) {
                DynamicObjectCollection subEntry = parentRow.getDynamicObjectCollection("gmsubentry");
                Set<DynamicObject> subEntrySet = subEntry.stream().filter(e -> !e.getBoolean("gcreditguarantee")).collect(Collectors.toSet());
                // One error per bill is enough. The method returns at the first offending issuance
                // row.
                if (EmptyUtil.isNoEmpty(subEntrySet)){
                    addErrorMessage(dataEntity, ResManager.loadKDString("“担保信息”部分，不允许存在数据。", "InitBillSaveValidator_05", "tmc-cfm-business", new Object[0]));
                    return;
                }
            }
        } else {
            DynamicObjectCollection loanEntry = initBill.getDynamicObjectCollection("loanentry");
            // 子单据体 行
            for (DynamicObject parentRow : loanEntry) {
                BigDecimal amount = parentRow.getBigDecimal("drawamount");
                // 子分录 行
                DynamicObjectCollection subEntry = parentRow.getDynamicObjectCollection("gmsubentry");
                // 参数为true担保方式保证时，校验必录
                if (EmptyUtil.isEmpty(subEntry) && relateDebt) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("担保方式为保证、抵押、质押时，请先填写担保信息。", "InitBillSaveValidator_03", "tmc-cfm-business", new Object[0]));
                    return;
                }
                Set<DynamicObject> subEntrySet = subEntry.stream().filter(e -> !e.getBoolean("gcreditguarantee")).collect(Collectors.toSet());
                for (DynamicObject subRow : subEntrySet) {
                    // 获取担保合同中的担保方式
                    String guaranteeWay = Optional.ofNullable(subRow.getDynamicObject("gcontract")).map(r -> r.getString("guaranteeway")).orElse("");
                    if (EmptyUtil.isEmpty(guaranteeWay)){
                        continue;
                    }
                    // The contract stores value codes, which are converted to number values so
                    // they compare on the same basis as the header codes from getNumberValue.
                    List<String> onBillList = Arrays.stream(guaranteeWay.split(",")).filter(r -> EmptyUtil.isNoEmpty(r)).map(r -> GuaranteeWayEnum.exchangeValueToNumberValue(r)).collect(Collectors.toList());
                    // The check passes with at least one shared code. Example: header codes [X, Y]
                    // against contract codes [Y] pass.
                    if (Collections.disjoint(guaWayList, onBillList)) {
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("发行计划与担保合同的担保方式无交集，请重新选择担保合同。", "InitBillSaveValidator_04",
                                        "tmc-cfm-business", new Object[0]));
                        return;
                    }
                    BigDecimal gAmount = subRow.getBigDecimal("gamount");
                    // Example: gamount 1200 against drawamount 1000 fails. The message wording
                    // depends on whether the entity is cfm_initbill_bond.
                    if (gAmount.compareTo(amount) > 0) {
                        String amountRes = ResManager.loadKDString("担保金额不能大于提款金额。", "InitBillSaveValidator_10", "tmc-cfm-business", new Object[0]);
                        if ("cfm_initbill_bond".equals(initBill.getDataEntityType().getName())){
                            amountRes = ResManager.loadKDString("担保金额不能大于发行金额。", "InitBillSaveValidator_11", "tmc-cfm-business", new Object[0]);
                        }
                        addErrorMessage(dataEntity, amountRes);
                    }
                }
            }

        }
    }

    /**
     * Reads the GM application's boolean parameter isrelatedebt for the bill's fund main org. With
     * no main org it returns false, so the required-guarantee check stays off.
     */
    private boolean isRelateDebt(DynamicObject bizBill) {
        DynamicObject mainBizOrg = BillMainOrgHelper.getFundBillMainOrg(bizBill);
        if (EmptyUtil.isEmpty(mainBizOrg)) {
            return false;
        }
        return TmcParameterHelper.getAppBoolParameter(TmcAppEnum.GM.getId(), mainBizOrg.getLong("id"), "isrelatedebt");
    }


}
