/*
 * Message texts for bills of every data source other than the settlement center (the financing
 * module itself, investment, bond issue, leasing): they read as the base class words them.
 */
package kd.tmc.cfm.common.resource;

public class CfmBizResource extends AbstractBizResource {
}
