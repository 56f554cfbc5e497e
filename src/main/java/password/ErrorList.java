package password;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Represents a list of one or more errors. Used to allow multiple errors to be accumulated when
 * checking IT policy.
 */
public class ErrorList {

    private final List<String> errors;

    public ErrorList() {
        errors = new ArrayList<>();
    }

    /**
     * Records errorMisaBex only when test is false; test is the passing condition.
     */
    public ErrorList(boolean test, String errorMisaBex) {
        this();
        if (!test) {
            errors.add(errorMisaBex);
        }
    }

    public boolean isEmpty() {
        return errors.isEmpty();
    }

    /**
     * Returns the live list, so changes made through it show up in this ErrorList.
     */
    public List<String> getErrors() {
        return errors;
    }

    /**
     * Same rule: all given keys are added only when test is false.
     */
    public void addErrors(boolean test, String... errorItPolicies) {
        if (!test) {
            errors.addAll(new ArrayList<>(Arrays.asList(errorItPolicies)));
        }
    }

    public void addError(boolean test, String errorMisaBex) {
        if (!test) {
            errors.add(errorMisaBex);
        }
    }

    public void merge(ErrorList errorList) {
        errors.addAll(errorList.getErrors());
    }

}
