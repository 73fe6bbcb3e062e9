/*
 * Releases counter-guarantee surety for repayment bills not confirmed through the SDK. Those
 * confirmed through the SDK are released in the confirm service instead. Both process and
 * beforeCommit hand their bills to SuretyRepayForSdkService in bizdate order, earliest first.
 */
package kd.tmc.cfm.business.opservice.repaymentbill;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cfm.business.service.repay.SuretyRepayForSdkService;
import kd.tmc.cfm.common.helper.CfmBillSDKHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 还款单反担保解保
 */
public class RepaymentBillSuretyRepayService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        // The entry_surety amount and surety bill paths are read by SuretyRepayForSdkService.
        sic.add("id");
        sic.add("bizdate");
        sic.add("loantype");
        sic.add("entry_surety");
        sic.add("billno");
        sic.add("issuretyrepay");
        sic.add("loancontractbill");
        sic.add(String.join(".", "entry_surety", "suretyrepayamt"));
        sic.add(String.join(".", "entry_surety", "suretybill"));
        return sic;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {

        // Only bills flagged issuretyrepay are released here. Sorting by bizdate, earliest first,
        // releases earlier repayments first.
        List<DynamicObject> dedutionRepayBills = Arrays.stream(dataEntities)
                .filter(o -> o.getBoolean("issuretyrepay"))
                .filter(o -> !CfmBillSDKHelper.isUseSdkBlockConfirm(o)) // 使用sdk的单据在确认操作中处理
                .sorted(Comparator.comparing(d -> d.getDate("bizdate")))
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(dedutionRepayBills)) {
            return ;
        }
        SuretyRepayForSdkService service = new SuretyRepayForSdkService(dedutionRepayBills);
        service.doProcess();
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);
        // Unlike process, this does not check issuretyrepay, so every non-SDK bill in the batch
        // reaches doBeforeCommit.
        List<DynamicObject> repayBills = Arrays.stream(dataEntities)
                .filter(o -> !CfmBillSDKHelper.isUseSdkBlockConfirm(o)) // 使用sdk的单据在确认操作中处理
                .sorted(Comparator.comparing(d -> d.getDate("bizdate")))
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(repayBills)) {
            return ;
        }
        // A new service instance is built for this step, so no state is shared with the one used
        // in process.
        SuretyRepayForSdkService service = new SuretyRepayForSdkService(repayBills);
        service.doBeforeCommit();
    }
}
