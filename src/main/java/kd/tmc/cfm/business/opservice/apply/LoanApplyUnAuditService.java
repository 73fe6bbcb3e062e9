/*
 * Reverses approval of loan application bills. Each bill's business status goes back to the apply
 * value, and any linked credit limit is released. For bills that need a financing scheme, the
 * scheme ids on their entry rows are gathered and the bill's credit limit reference is cleared.
 * After all bills are handled, the gathered schemes are loaded in one batch, set back to the save
 * status and saved together.
 */
package kd.tmc.cfm.business.opservice.apply;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.ApplyBusinessStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 贷款申请单反审核服务
 */
public class LoanApplyUnAuditService extends AbstractTmcBizOppService {

    /**
     * Adds the business status and credit limit fields to the base selection, because process
     * writes the first and reads and clears the second.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("businessstatus");
        selector.add("creditlimit");
        return selector;
    }

    public void process(DynamicObject[] dataEntity) throws KDException {
        List<Object> schemeList = new ArrayList<>();
        for (DynamicObject data : dataEntity) {
            data.set("businessstatus", ApplyBusinessStatusEnum.APPLY.getValue());
            // The release is skipped when no credit limit is linked, so bills without one only get
            // their status reset.
            if (EmptyUtil.isNoEmpty(data.getDynamicObject("creditlimit"))) {
                CreditLimitServiceHelper.cancelCreditLimit(data, null, true);
            }
            //获取前置融资方案
            boolean isNeedScheme = data.getBoolean("isneedscheme");
            if (isNeedScheme) {
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entrys) {
                    //融资方案
                    DynamicObject scheme = entry.getDynamicObject("e_scheme");
                    if (scheme != null) {
                        // Ids from every bill share one list, so the schemes are loaded and saved
                        // in a single batch after the loop rather than once per bill.
                        schemeList.add(scheme.getPkValue());
                    }
                }
                // The credit limit reference is cleared only on scheme-backed bills, and only
                // after the release above has used it.
                data.set("creditlimit", null);
            }
        }
        //融资方案状态置为暂存
        if (!CollectionUtils.isEmpty(schemeList)) {
            DynamicObject[] schemes = TmcDataServiceHelper.load(schemeList.toArray(), EntityMetadataCache.getDataEntityType("cfm_financingscheme"));
            for (DynamicObject scheme : schemes) {
                scheme.set("status", BillStatusEnum.SAVE.getValue());
            }
            SaveServiceHelper.save(schemes);
        }
    }
}
