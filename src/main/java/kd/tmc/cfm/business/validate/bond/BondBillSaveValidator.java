/*
 * Validates a bond issuance bill on save. Each bill is checked in turn: investor entries must not
 * exceed the issue amount and must not repeat an investor. A perpetual bond's first redemption
 * date must not fall before its value date or issue date. When fee deduction is on, the deduction
 * amount must be present and below the issue amount. All failures are added as errors rather than
 * stopping at the first one.
 */
package kd.tmc.cfm.business.validate.bond;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 保存校验器
 */
public class BondBillSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // A fresh list is built, and it holds only the fields and entry fields read below.
        List<String> sic = new ArrayList<>(20);
        sic.add("investor_entry");
        sic.add("e_investamount");
        sic.add("e_investortype");
        sic.add("e_investorname");
        sic.add("e_investorid");
        sic.add("drawamount");
        sic.add("finproduct");
        sic.add("firstredeemdate");
        sic.add("startintdate");
        sic.add("bizdate");
        sic.add("feedeductamt");
        sic.add("isfeededuct");//是否费用抵扣
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        // 逐单校验
        for(ExtendedDataEntity dataEntity: dataEntitys) {
            DynamicObject bill = dataEntity.getDataEntity();
            BigDecimal amount = bill.getBigDecimal("drawamount");
            DynamicObjectCollection investEntrys = bill.getDynamicObjectCollection("investor_entry");
            if(EmptyUtil.isNoEmpty(investEntrys)) {
                // The non-empty check above guarantees reduce has a value before get is called.
                BigDecimal investTotalAmt = investEntrys.stream().map(o -> o.getBigDecimal("e_investamount")).reduce(BigDecimal::add).get();
                // Skipped when the option variable "byinit" parses as true. A missing variable
                // parses as false, so the check runs. Example: entries of 300 and 500 against an
                // issue amount of 700 give 800 > 700, which is an error.
                if (!Boolean.parseBoolean((String) getOption().getVariables().get("byinit")) && investTotalAmt.compareTo(amount) > 0) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("主要投资人的合计金额不能大于发行金额，请修改。", "BondBillSaveValidator_0", "tmc-cfm-business", new Object[]{}));
                }
                // 主要投资人校验
                Set<String> investSet = new HashSet<>(investEntrys.size());
                for (int i = 0; i < investEntrys.size(); i++) {
                    DynamicObject investEntry = (DynamicObject) investEntrys.get(i);
                    String investType = investEntry.getString("e_investortype");
                    // 其它类型取e_investorname，其余类型取e_investorid
                    String prop = CreditorTypeEnum.OTHER.getValue().equals(investType) ? "e_investorname" : "e_investorid";
                    String key = investType + investEntry.get(prop);
                    if (investSet.contains(key)) {
                        // Each repeat is reported at its own 1-based row. If rows 0 and 2 share a
                        // key, the message names row 3.
                        addErrorMessage(dataEntity, ResManager.loadKDString("第%s行投资人重复，请修改。", "BondBillSaveValidator_1", "tmc-cfm-business", new Object[]{i + 1}));
                    } else {
                        investSet.add(key);
                    }
                }
            }
            // 永续债 首次赎回日 < 起息日 或者 发行日，不允许保存
            DynamicObject finProduct = bill.getDynamicObject("finproduct");
            if(EmptyUtil.isNoEmpty(finProduct)) {
                boolean isPerpetual = finProduct.getBoolean("perpetualbond");
                Date firstRedeemDate = bill.getDate("firstredeemdate");
                Date startintdate = bill.getDate("startintdate");
                Date bizdate = bill.getDate("bizdate");
                // before is strict, so a redemption date equal to the value or issue date passes.
                // The check applies only to perpetual products with a redemption date filled in.
                if(isPerpetual && !EmptyUtil.isEmpty(firstRedeemDate) && (firstRedeemDate.before(startintdate) || firstRedeemDate.before(bizdate))) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("首次赎回日期需要大于起息日期和发行日期。", "BondBillSaveValidator_2", "tmc-cfm-business", new Object[]{}));
                }
            }
            //发行费用抵扣金额 不能大于等于发行金额
            Boolean isFeeDeduct = bill.getBoolean("isfeededuct");
            BigDecimal feeDeductAmt = bill.getBigDecimal("feedeductamt");
            // The amount must be present, not negative, and strictly below the issue amount. With
            // an issue amount of 1000, a deduction of 1000 fails and 999 passes.
            if (isFeeDeduct && (EmptyUtil.isEmpty(feeDeductAmt) || feeDeductAmt.compareTo(BigDecimal.ZERO) < 0 || feeDeductAmt.compareTo(amount) >= 0)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("费用抵扣金额必须大于0且小于发行金额。", "BondBillPlanValidator_7", "tmc-cfm-business", new Object[]{}));
            }
        }
    }

}
