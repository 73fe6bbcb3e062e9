/*
 * Host platform stand-in: a message an operation gives about one bill.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {

    String getMessage();

    Object getPkValue();

    ErrorLevel getLevel();
}
