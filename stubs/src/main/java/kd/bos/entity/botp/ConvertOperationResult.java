package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform's conversion result: the target bills made, and a message for
 * each source bill that could not be converted.
 */
public class ConvertOperationResult {

    private final List<DynamicObject> targetObjects = new ArrayList<>();
    private final Map<Object, String> errors = new LinkedHashMap<>();

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<DynamicObject> getTargetObjects() {
        return targetObjects;
    }

    public Map<Object, String> getErrors() {
        return errors;
    }
}
