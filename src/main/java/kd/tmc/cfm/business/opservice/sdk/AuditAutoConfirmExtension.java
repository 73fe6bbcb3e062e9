/*
 * Implements the audit auto-confirm extension point and always reports that automatic confirmation
 * is blocked.
 */
package kd.tmc.cfm.business.opservice.sdk;

import kd.sdk.tmc.cfm.extpoint.audit.IAuditAutoConfirmExtension;

/**
 * 审核自动确认
 */
public class AuditAutoConfirmExtension implements IAuditAutoConfirmExtension {

	@Override
	public boolean isBlockAutoConfirm() {
		return true;
	}

}
