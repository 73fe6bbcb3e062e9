/*
 * Host platform stand-in: the bills that conversion links lead to (see kd.bos.host.Botp).
 */
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import kd.bos.host.Botp;

public class BFTrackerServiceHelper {

    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] ids) {
        return Botp.targets(entity, Arrays.asList(ids));
    }
}
