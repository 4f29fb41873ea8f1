package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

/**
 * Stand-in for the form view the host hands to a plug-in: a page showing one data model.
 */
public class FormView implements IFormView {

    private final IDataModel model;

    public FormView(IDataModel model) {
        this.model = model;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }
}
