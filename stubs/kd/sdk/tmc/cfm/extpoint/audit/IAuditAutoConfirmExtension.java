/*
 * SDK stand-in: the extension point that may block the automatic confirmation of audited bills.
 */
package kd.sdk.tmc.cfm.extpoint.audit;

public interface IAuditAutoConfirmExtension {

    boolean isBlockAutoConfirm();
}
