/*
 * Host platform stand-in: a data upgrade an app runs around its database scripts.
 */
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult beforeExecuteSqlWithResult(String cloudId, String appId, String dbKey, String sqlFileName);
}
