/*
 * Chooses a value check for a column data type and reports whether a string value may be
 * transferred. getValidator tries the constants in declaration order and returns the first whose
 * type predicate matches, so DECIMAL must stay ahead of DEFAULT, which accepts every type and
 * value.
 */
package com.amazon.sct.nosqlextractor.processor.terminal.s3conponent;

import com.amazon.sct.nosqlextractor.processor.origin.DataType;

import java.util.function.Predicate;

enum S3toDynamoDataTypeValidator {

    /**
     * null passes, and up to 38 characters passes. Exactly 39 passes only with a '.', so "1.23…"
     * of 39 characters is allowed, while 39 digits or any 40 characters fail.
     */
    DECIMAL(DataType::isBigDecimal, value -> {
        if (value == null) {
            return true;
        }
        int length = value.length();
        if (length <= 38) {
            return true;
        } else return length == 39 && value.contains(".");
    }),

    DEFAULT(dataType -> true, s -> true);

    private final Predicate<DataType> typePredicate;
    private final Predicate<String> valuePredicate;

    S3toDynamoDataTypeValidator(Predicate<DataType> typePredicate,
                                Predicate<String> valuePredicate) {
        this.typePredicate = typePredicate;
        this.valuePredicate = valuePredicate;
    }

    static S3toDynamoDataTypeValidator getValidator(DataType dataType) {
        for (S3toDynamoDataTypeValidator processor : S3toDynamoDataTypeValidator.values()) {
            if (processor.typePredicate.test(dataType)) {
                return processor;
            }
        }

        throw new UnsupportedOperationException("Can`t find a filter for: " + dataType);
    }

    boolean isValidToTransfer(String value) {
        return valuePredicate.test(value);
    }
}
