/*
 * Recomputes the latest executed interest rate on the selected contract bills with
 * UpdateContractLastRateService, then saves the same bill objects.
 */
package kd.tmc.cfm.business.opservice.loancontractbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.service.UpdateContractLastRateService;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @Description: 借款合同更新末次执行利率
 */
public class LoanContractLastRateUpdateService extends AbstractTmcBizOppService {
    /**
     * 服务的查询属性
     * @return 查询字段列表
     */
    @Override
    public List<String> getSelector() {
        // A fresh list instead of the parent selector, so only these status and rate fields are
        // loaded for the update.
        List<String> selector = new ArrayList<>(10);
        selector.add("billno");
        selector.add("billstatus");
        selector.add("loantype");
        selector.add("contractstatus");
        selector.add("datasource");
        selector.add("sourcebillid");
        selector.add("interesttype");
        selector.add("closeoffdate");
        selector.add("referencerate");
        selector.add("ratesign");
        selector.add("ratefloatpoint");
        selector.add("latestrate");
        selector.add("floorrate");
        return selector;
    }

    @Override
    public void process(DynamicObject[] contractBills) throws KDException {
        // 批量修改末次执行利率
        UpdateContractLastRateService updateContractLastRateService = new UpdateContractLastRateService();
        // All bills go to the service in one list, so the rate update runs as a single batch.
        updateContractLastRateService.batchUpdateContractLastRate(Arrays.stream(contractBills).collect(Collectors.toList()));
        // Saves the same array passed in, so rate changes the service made on these objects are
        // persisted.
        SaveServiceHelper.save(contractBills);
    }

}
