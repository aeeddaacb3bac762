// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.List;

/** Outcome of an operation; getValidateResult() holds the validation errors (must input, status). */
public class OperationResult {
    private final String operateKey;
    private boolean success = true;
    private String message;
    private final ValidateResult validateResult = new ValidateResult();

    public OperationResult(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    /** Marks the operation failed with a message. */
    public OperationResult fail(String msg) {
        success = false;
        message = msg;
        return this;
    }

    /** Marks the operation failed by validation. */
    public OperationResult invalid(String msg) {
        validateResult.errors.add(msg);
        return fail(msg);
    }

    @Override
    public String toString() {
        return operateKey + (success ? " ok" : " failed: " + message);
    }

    public static class ValidateResult {
        private final List<String> errors = new ArrayList<>();

        public boolean isSuccess() {
            return errors.isEmpty();
        }
    }
}
