/*
 * Scheduled task that loads an upgrade service class named in its parameters and runs it inside a
 * new transaction. execute first validates mserviceClass: it must be present, a non-blank string
 * and under the allowed package prefix. Only then does it call doUpgrade, which loads the class,
 * checks that it implements IUpgradeService, creates it through its no-arg constructor and calls
 * beforeExecuteSqlWithResult. A null or unsuccessful result, or any exception, marks the
 * transaction for rollback and surfaces as an exception from the task.
 */
package kd.tmc.cfm.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 Cfm M 服务升级任务，通过反射动态调用 IUpgradeService 升级服务。

 <p>调度任务参数示例：</p>
 <pre>{@code
 {
 "mserviceClass": "kd.tmc.cfm.mservice.upgrade.XxxUpgradeService"
 }
 }</pre>

 */
public class CfmMServiceUpgradeTask extends AbstractTask {

    /** 日志记录器 */
    private static final Log logger = LogFactory.getLog(CfmMServiceUpgradeTask.class);

    /** 参数 key：mserviceClass */
    private static final String PARAM_KEY_MSERVICE_CLASS = "mserviceClass";

    /** 允许加载的包前缀（防止反射跨包加载类） */
    private static final String ALLOWED_PACKAGE_PREFIX = "kd.tmc.cfm.mservice.upgrade.";

    @Override
    public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {
        String className = validateAndGetClassName(paramMap);
        doUpgrade(className);
    }

    /**
     * 校验参数是否完整，返回配置的升级服务类全限定名。
     */
    private String validateAndGetClassName(Map<String, Object> param) {
        // A missing map or key fails before any class is loaded.
        if (param == null || !param.containsKey(PARAM_KEY_MSERVICE_CLASS)) {
            throw new KDBizException(ResManager.loadKDString(
                    "调度任务未配置 mserviceClass 参数。", "CfmMServiceUpgradeTask_0", "tmc-cfm-business"));
        }
        Object value = param.get(PARAM_KEY_MSERVICE_CLASS);
        // Non-string values, such as a list of names, and blank strings are rejected.
        if (!(value instanceof String) || ((String) value).trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString(
                    "mserviceClass 参数必须为单个全限定类名字符串。", "CfmMServiceUpgradeTask_1", "tmc-cfm-business"));
        }

        // Surrounding whitespace is trimmed, so a padded name is accepted and loaded in its
        // trimmed form.
        String className = ((String) value).trim();
        // The check is a plain prefix match, so a class in a sub-package such as
        // kd.tmc.cfm.mservice.upgrade.sub.Foo also passes.
        if (!className.startsWith(ALLOWED_PACKAGE_PREFIX)) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("mserviceClass 必须配置在包 %1$s 下：%2$s。",
                            "CfmMServiceUpgradeTask_2", "tmc-cfm-business"),
                    ALLOWED_PACKAGE_PREFIX, className));
        }

        return className;
    }

    /**
     * 实际执行升级逻辑。
     */
    private void doUpgrade(String className) {
        logger.info("[CfmMServiceUpgradeTask] 开始执行升级服务：{}", className);

        // try-with-resources closes the handle on every path; calling markRollback before the
        // close decides that the work is rolled back.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // Class.forName initializes the class, so its static initializers run before the
                // interface check below.
                Class<?> clazz = Class.forName(className);

                if (!IUpgradeService.class.isAssignableFrom(clazz)) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("%s 必须实现 IUpgradeService 接口。",
                                    "CfmMServiceUpgradeTask_3", "tmc-cfm-business"),
                            className));
                }

                // A class without an accessible no-arg constructor throws here; the generic catch
                // below wraps that error.
                IUpgradeService service = (IUpgradeService) clazz.getDeclaredConstructor().newInstance();

                // 调用升级服务，参数均传空字符串
                UpgradeResult result = service.beforeExecuteSqlWithResult("","","","");

                // Both a null result and a failed result abort the task, using the result's error
                // info when a result is present.
                if (result == null || !result.isSuccess()) {
                    String err = result == null ?
                            ResManager.loadKDString("返回结果为空。", "CfmMServiceUpgradeTask_4", "tmc-cfm-business") :
                            result.getErrorInfo();
                    logger.error("[CfmMServiceUpgradeTask] 升级失败：{}, 错误：{}", className, err);
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("升级服务执行失败：%s。",
                                    "CfmMServiceUpgradeTask_5", "tmc-cfm-business"),
                            err));
                }

                logger.info("[CfmMServiceUpgradeTask] 升级服务执行成功：{}", className);
            }
            catch (KDException ke) {
                // KDExceptions are rethrown unchanged after marking rollback, so their messages
                // reach the scheduler as they are.
                txHandle.markRollback();
                throw ke;
            }
            catch (Exception e) {
                // Any other failure, such as a class not found or an instantiation error, is
                // logged with its stack trace and wrapped with only its message.
                logger.error("[CfmMServiceUpgradeTask] 反射调用升级服务异常：" + className, e);
                txHandle.markRollback();
                throw new KDBizException(String.format(
                        ResManager.loadKDString("反射调用升级服务异常：%s。",
                                "CfmMServiceUpgradeTask_6", "tmc-cfm-business"),
                        e.getMessage()));
            }
        }
    }
}
