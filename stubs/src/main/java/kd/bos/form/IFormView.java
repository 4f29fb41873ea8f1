package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

/**
 * Stand-in for the host platform's form view contract: the page and its data model.
 */
public interface IFormView {

    IDataModel getModel();
}
