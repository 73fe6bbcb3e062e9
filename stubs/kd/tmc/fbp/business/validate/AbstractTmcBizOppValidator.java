/*
 * Replacement of the shared treasury base library: the base of the module's operation validators.
 * The host hands it the bills still valid and calls validate(); it passes them to
 * validate(ExtendedDataEntity[]). Its selector is added to the properties the host prepares.
 */
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

public abstract class AbstractTmcBizOppValidator extends AbstractValidator {

    public List<String> getSelector() {
        return new ArrayList<>();
    }

    @Override
    public void onPreparePropertys(List<String> fieldKeys) {
        fieldKeys.addAll(getSelector());
    }

    @Override
    public void validate() {
        validate(this.dataEntities);
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities) throws KDBizException;
}
