/*
 * Replacement of the shared treasury base library: bill status lists for named scenes. Scene
 * "notInProcess": the statuses in which a bill of the entity is no longer being processed, i.e.
 * audited and any other final status its stored bills carry (anything but saved and submitted).
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public class BillStatusHelper {

    public static List<String> getCustomSceneStatusList(String scene, String entity) {
        if (!"notInProcess".equals(scene)) {
            throw new KDBizException("unknown bill status scene: " + scene);
        }
        List<String> statuses = new ArrayList<>();
        statuses.add(BillStatusEnum.AUDIT.getValue());
        QFilter filter = new QFilter("billstatus", "not in",
                new String[]{BillStatusEnum.SAVE.getValue(), BillStatusEnum.SUBMIT.getValue()}).and(QFilter.isNotNull("billstatus"));
        for (DynamicObject row : QueryServiceHelper.query(entity, "billstatus", filter.toArray())) {
            if (!statuses.contains(row.getString("billstatus"))) {
                statuses.add(row.getString("billstatus"));
            }
        }
        return statuses;
    }
}
