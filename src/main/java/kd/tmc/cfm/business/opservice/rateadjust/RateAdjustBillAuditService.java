/*
 * When a rate-adjustment bill is audited, the adjustment is written back and the repayment plans
 * of the adjusted draw bills are then refreshed. getSelector names the header and entry fields to
 * load on the bills. process hands the whole write-back to CfmRateAdjustWriteBackHelper.writeback.
 * beforeCommit then collects the draw bills of entries flagged lisadjust and requests a REPAYPLAN
 * write-back for them.
 */
package kd.tmc.cfm.business.opservice.rateadjust;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.helper.CfmRateAdjustWriteBackHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: RateAdjustBillAuditService-调息反写借款单
 */
public class RateAdjustBillAuditService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        // Only the header fields listed here and the entry.* sub-entry fields are requested for
        // the bills, so a field left out is not available to process or beforeCommit.
        List<String> sic = new ArrayList(10);
        sic.add("billstatus");
        sic.add("loancontractbill");
        sic.add("adjustele");
        sic.add("refrate");
        sic.add("rateadjustkey");
        sic.add("rateadjustval");
        sic.add("ratesign");
        sic.add("interestrate");
        sic.add("ratefloatpoint");
        sic.add("afterrefrate");
        sic.add("afterrateadjustkey");
        sic.add("afterrateadjustval");
        sic.add("afterratesign");
        sic.add("afterinterestrate");
        sic.add("afterratefloatpoint");
        sic.add("adjusteffectdate");
        sic.add("datasource");
        sic.add("isadjusttofloat");
        sic.add("rateadjuststyle");
        sic.add("rateadjustdate");
        sic.add("issofrrate");
        sic.add("rateresetdays");
        sic.add("settleintmode");
        sic.add("interestsettledplan");
        sic.add("floorrate");
        sic.add("afterfloorrate");
        sic.add("entry");
        sic.add("entry.lloanrate");
        sic.add("entry.lratesign");
        sic.add("entry.lratefloatpoint");
        sic.add("entry.afterlloanrate");
        sic.add("entry.afterlratesign");
        sic.add("entry.afterlratefloatpoint");
        sic.add("entry.ldrawbill");
        sic.add("entry.lisadjust");
        sic.add("entry.lsettleintmode");
        sic.add("entry.linterestsettledplan");
        sic.add("entry.lrateadjustdate");
        sic.add("entry.lissofrrate");
        sic.add("entry.loanrateadjuststyle");
        sic.add("entry.lrefrate");
        sic.add("entry.afterlrefrate");
        sic.add("entry.lrateadjustkey");
        sic.add("entry.lrateadjustval");
        sic.add("entry.afterlrateadjustkey");
        sic.add("entry.afterlrateadjustval");
        sic.add("entry.ladjusteffectdate");
        sic.add("entry.lfloorrate");
        sic.add("entry.afterlfloorrate");
        return sic;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // The operation variables are passed along with the bills, so the helper runs with the
        // options this operation was invoked with.
        CfmRateAdjustWriteBackHelper.writeback(dataEntities,getOperationVariable());
    }


    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // The superclass step runs before the repayment-plan write-back.
        super.beforeCommit(dataEntities);

        // Flattens every bill's entry rows, keeps only rows with lisadjust true and takes the
        // ldrawbill id. For example, bills with rows [true, false] and [true] yield two ids, and
        // two flagged rows that point to the same draw bill give that id twice.
        List<Long> loanIds = Arrays.stream(dataEntities)
                .map(o -> o.getDynamicObjectCollection("entry"))
                .flatMap(Collection::stream)
                .filter(o -> o.getBoolean("lisadjust"))
                .map(o -> o.getDynamicObject("ldrawbill").getLong("id"))
                .collect(Collectors.toList());

        // When no row was flagged, the helper is not called at all; otherwise one LoanWriteParam
        // carries every id with the REPAYPLAN type.
        if (EmptyUtil.isNoEmpty(loanIds)) {
            LoanWriteBackHelper.writeBack(LoanWriteParam.build(loanIds, LoanWBTypeEnum.REPAYPLAN));
        }
    }
}
