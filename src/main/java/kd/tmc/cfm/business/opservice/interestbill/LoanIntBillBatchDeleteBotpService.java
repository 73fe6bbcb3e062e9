/*
 * Removes BOTP link records when batch interest bills are deleted. process does nothing, and all
 * work happens in beforeCommit. For each bill with a non-empty loantype, one link is deleted for
 * every entry whose loanbillid is non-zero. getBotpPair picks the helper pair by biztype and
 * datasource, and puts this bill's entity name on the side given by relateType.
 */
package kd.tmc.cfm.business.opservice.interestbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.tmc.cfm.common.helper.BatchIntBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class LoanIntBillBatchDeleteBotpService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entry");
        selector.add("loanbillid");
        selector.add("status");
        selector.add("intbillid");
        selector.add("biztype");
        selector.add("loantype");
        selector.add("datasource");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {

    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        deleteUpperBotp(dataEntities);
    }

    private void deleteUpperBotp(DynamicObject[] dataEntities) {
        for (DynamicObject data : dataEntities) {
            // Null when the bill has no loantype, and such bills are skipped.
            Pair<String, String> botpPair = this.getBotpPair(data, "upper");
            DynamicObjectCollection entries = data.getDynamicObjectCollection("entry");
            if (!EmptyUtil.isEmpty(entries) && botpPair != null) {
                for (DynamicObject entry : entries) {
                    long srcBillId = entry.getLong("loanbillid");
                    // Entries with a zero loan bill id are skipped.
                    if (EmptyUtil.isNoEmpty(srcBillId)) {
                        // With "upper", the right element is this bill's own entity name, so the
                        // link between the loan bill and this bill's id is deleted.
                        TmcBotpHelper.deleteRation(botpPair.getRight(), srcBillId, data.getLong("id"));
                    }
                }
            }
        }
    }

    public Pair<String, String> getBotpPair(DynamicObject data, String relateType) {
        String entityName = data.getDynamicObjectType().getName();
        String bizType = data.getString("biztype");
        String loanType = data.getString("loantype");
        // An empty loantype means no pair, and callers must handle null.
        if (EmptyUtil.isEmpty(loanType)) {
            return null;
        }
        String dataSource = data.getString("datasource");
        Pair<String, String> botpPair;
        // biztype "loan" picks the pair by datasource alone. Any other biztype, including null,
        // uses the pre-interest pair chosen by loantype and datasource.
        if (StringUtils.equals(bizType, "loan")) {
            botpPair = BatchIntBillHelper.getBatchIntBotpPair(dataSource);
        } else {
            botpPair = BatchIntBillHelper.getPreIntBotpPair(loanType, dataSource);
        }
        // For example, "upper" gives (helper left, this entity) and any other value gives (this
        // entity, helper right).
        if (StringUtils.equals(relateType, "upper")) {
            return Pair.of(botpPair.getLeft(), entityName);
        } else {
            return Pair.of(entityName, botpPair.getRight());
        }
    }
}
