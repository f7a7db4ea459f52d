/*
 * Holds a validation state for data objects, starting at UNKNOWN. A static check treats a non-null
 * object as valid when its state is NETWORK_VALID, CACHE_CHECKED or NETWORK_INVALID.
 */
package ru.zenrenix.taxophone.provider.sources;

/**
 * Базовый класс для данных, которые могут быть проверены
 */
public abstract class Validatable {
    private ValidationState state;

    public Validatable() {
        state = ValidationState.UNKNOWN;
    }

    /**
     * Null, UNKNOWN and CACHE_UNCHECKED all return false.
     */
    public static boolean isValid(Validatable object) {
        if(object == null) {
            return false;
        }

        switch (object.getState()) {
            case NETWORK_VALID:
            case CACHE_CHECKED:
            case NETWORK_INVALID:
                return true;
        }

        return false;
    }

    public ValidationState getState() {
        return state;
    }

    public void setState(ValidationState state) {
        this.state = state;
    }

    public enum ValidationState {
        UNKNOWN,
        CACHE_UNCHECKED,
        CACHE_CHECKED,
        NETWORK_VALID,
        NETWORK_INVALID
    }
}
